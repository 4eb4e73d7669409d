/*
 * Runs the profile, chain, config and group editors as a user would. Each editor's
 * PreferenceFragmentCompat under R.id.settings is filled through its preferences, and Apply is
 * tapped from the menu. The test then waits for the activity to finish before reading the saved
 * rows from SagerDatabase. DataStore.editingId and editingGroup are set before an editor is built,
 * with editingId 0 for a new profile, and profile.settingIntent reopens a saved one. Saved values
 * are read by reflection on the bean, so each key in the editor table must also be a public field
 * of that bean.
 */
package io.nekohasekai.sagernet.ui.profile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import androidx.recyclerview.widget.RecyclerView
import com.blacksquircle.ui.editorkit.widget.TextProcessor
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ManualServersGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.fmt.internal.ChainBean
import io.nekohasekai.sagernet.fmt.olcrtc.OlcRtcSettingsActivity
import io.nekohasekai.sagernet.ui.GroupSettingsActivity
import io.nekohasekai.sagernet.ui.ProfileSelectActivity
import moe.matsuri.nb4a.proxy.anytls.AnyTLSSettingsActivity
import moe.matsuri.nb4a.proxy.config.ConfigBean
import moe.matsuri.nb4a.proxy.config.ConfigSettingActivity
import moe.matsuri.nb4a.proxy.shadowtls.ShadowTLSSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileEditorsTest {

    @Before
    fun setUp() {
        declineRoomInvalidationService()
    }

    /**
     * The editor must be a FragmentActivity whose R.id.settings holds a PreferenceFragmentCompat;
     * otherwise a cast throws.
     */
    private fun settings(activity: Activity) =
        (activity as FragmentActivity).supportFragmentManager
            .findFragmentById(R.id.settings) as PreferenceFragmentCompat

    /** Types into a preference as the user would; the preference writes to the editor's store. */
    private fun PreferenceFragmentCompat.enter(key: String, value: String) {
        // A missing key throws at the !!; a preference of any other type is left untouched.
        // toBoolean gives true only for "true", in any case.
        when (val preference = findPreference<Preference>(key)!!) {
            is EditTextPreference -> preference.text = value
            is ListPreference -> preference.value = value
            is TwoStatePreference -> preference.isChecked = value.toBoolean()
        }
    }

    /** Taps Apply and waits for the save on the default dispatcher to close the editor. */
    private fun apply(activity: Activity) {
        // clickMenuItem sends the Apply item to the activity's menu handling.
        shadowOf(activity).clickMenuItem(R.id.action_apply)
        // Up to 500 checks 10 ms apart, about 5 seconds, each idling the main looper so the save
        // can post its finish.
        repeat(500) {
            if (activity.isFinishing) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        error("${activity.javaClass.simpleName} did not save")
    }

    /**
     * Each editor, opened as the add menu opens it, adds a profile with the name typed into it to
     * the manual group; opened again through settingIntent, it saves a change of one of the type's
     * own fields into the same profile.
     */
    @Test
    fun everyEditorAddsAndEditsItsProfile() {
        // Each entry is an editor class, a preference key to change when the profile is reopened,
        // and the value to enter. The value is compared with the saved field's toString, so "true"
        // matches Boolean true and "1300" matches Int 1300.
        val editors = listOf(
            Triple(HttpSettingsActivity::class.java, "tls", "true"),
            Triple(SocksSettingsActivity::class.java, "protocol", "0"),
            Triple(ShadowsocksSettingsActivity::class.java, "method", "aes-256-gcm"),
            Triple(VMessSettingsActivity::class.java, "uuid", "1b2c3d4e-0000-4000-8000-000000000001"),
            Triple(VMessSettingsActivity::class.java, "security", "tls"),
            Triple(TrojanSettingsActivity::class.java, "password", "secret"),
            Triple(TrojanGoSettingsActivity::class.java, "type", "ws"),
            Triple(MieruSettingsActivity::class.java, "mtu", "1300"),
            Triple(NaiveSettingsActivity::class.java, "proto", "quic"),
            Triple(HysteriaSettingsActivity::class.java, "protocolVersion", "1"),
            Triple(TuicSettingsActivity::class.java, "congestionController", "bbr"),
            Triple(SSHSettingsActivity::class.java, "authType", "2"),
            Triple(WireGuardSettingsActivity::class.java, "localAddress", "10.0.0.2/32"),
            Triple(ShadowTLSSettingsActivity::class.java, "protocolVersion", "2"),
            Triple(AnyTLSSettingsActivity::class.java, "allowInsecure", "true"),
            Triple(OlcRtcSettingsActivity::class.java, "roomId", "room-1"),
            Triple(ConfigSettingActivity::class.java, "type", "1"),
            Triple(ChainSettingsActivity::class.java, "name", "renamed chain"),
        )
        // Every profile added below goes to this manual group.
        val groupId = ManualServersGroup.ensureId()
        val app = SagerNet.application
        editors.forEachIndexed { index, (editor, key, value) ->
            val name = "node $index"
            // The add menu: editingId 0 and the manual group, then the editor; VLESS is the
            // VMess editor with the "vless" extra.
            DataStore.editingId = 0L
            DataStore.editingGroup = groupId
            // Only index 4, the second VMess entry, runs with vless true; index 3 runs the same
            // editor as VMess.
            val vless = index == 4
            val added = Robolectric.buildActivity(editor, Intent(app, editor).putExtra("vless", vless)).setup().get()
            settings(added).enter("name", name)
            apply(added)
            // Names run from "node 0" to "node 17", so single finds exactly one row unless a save
            // added none or two.
            val profile = SagerDatabase.proxyDao.getByGroup(groupId).single { it.displayName() == name }

            // The second editor opens the saved profile, so the key's change must update it rather
            // than add a row.
            val edited = Robolectric.buildActivity(editor, profile.settingIntent(app, false)).setup().get()
            settings(edited).enter(key, value)
            apply(edited)
            val bean = SagerDatabase.proxyDao.getById(profile.id)!!.requireBean()
            // getField reads a public field from the bean's runtime class and throws if the key
            // names none.
            val field = bean.javaClass.getField(key).get(bean)
            assertEquals(editor.simpleName, value, field.toString())
            // The name typed on the first pass must survive the edit, except for the chain entry,
            // whose key is name itself.
            assertEquals(if (key == "name") value else name, bean.name)
            // profile was read before the edit, so this checks the type the add pass saved: VLESS
            // only at index 4.
            if (editor == VMessSettingsActivity::class.java) assertEquals(vless, profile.displayType() == "VLESS")
        }
    }

    /** The chain editor lists the profiles picked for it; the config editor takes JSON in its text editor. */
    @Test
    fun chainAndConfigEditorsSaveWhatIsNotOnTheirScreen() {
        val groupId = ManualServersGroup.ensureId()
        val app = SagerNet.application
        DataStore.editingId = 0L
        DataStore.editingGroup = groupId
        // Built without an intent and with editingId 0, the chain editor starts a new profile in
        // the manual group.
        val chain = Robolectric.buildActivity(ChainSettingsActivity::class.java).setup().get()
        settings(chain).enter("name", "via two")
        val list = chain.findViewById<RecyclerView>(R.id.configuration_list)
        // Position 0 of the configuration list is expected to open ProfileSelectActivity for a
        // result.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val pick = shadowOf(chain).nextStartedActivityForResult
        assertEquals(ProfileSelectActivity::class.java.name, pick.intent.component!!.className)
        shadowOf(chain).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().putExtra(ProfileSelectActivity.EXTRA_PROFILE_ID, 42L))
        apply(chain)
        val saved = SagerDatabase.proxyDao.getByGroup(groupId).single { it.displayName() == "via two" }
        assertEquals(listOf(42L), (saved.requireBean() as ChainBean).proxies)

        // editingId is set to 0 again so the config editor also starts a new profile; editingGroup
        // stays the manual group.
        DataStore.editingId = 0L
        val config = Robolectric.buildActivity(ConfigSettingActivity::class.java).setup().get()
        settings(config).enter("name", "custom")
        // The config preference opens an AlertDialog holding a TextProcessor; its positive button
        // stores the text, and idling runs that before Apply.
        settings(config).findPreference<Preference>("config")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextProcessor>(R.id.editor)!!.setText("{\"outbounds\":[]}")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        apply(config)
        val stored = SagerDatabase.proxyDao.getByGroup(groupId).single { it.displayName() == "custom" }
        assertEquals("{\"outbounds\":[]}", (stored.requireBean() as ConfigBean).config)
    }

    /** The group editor makes a subscription group with its link, and a basic group that takes the next import. */
    @Test
    fun groupEditorCreatesASubscription() {
        val activity = Robolectric.buildActivity(GroupSettingsActivity::class.java).setup().get()
        settings(activity).enter("groupName", "Provider")
        // Type "1" is expected to be saved as group type 1, a subscription group that keeps its
        // link.
        settings(activity).enter("groupType", "1")
        settings(activity).enter("subscriptionLink", "https://sub.example/list")
        apply(activity)
        val group = SagerDatabase.groupDao.allGroups().single { it.name == "Provider" }
        assertEquals(1, group.type)
        assertEquals("https://sub.example/list", group.subscription!!.link)

        val basic = Robolectric.buildActivity(GroupSettingsActivity::class.java).setup().get()
        settings(basic).enter("groupName", "Mine")
        settings(basic).enter("groupType", "0")
        apply(basic)
        // A new basic group of type "0" becomes the group selected for the next import.
        assertEquals(SagerDatabase.groupDao.allGroups().single { it.name == "Mine" }.id, DataStore.selectedGroupForImport())
    }
}
