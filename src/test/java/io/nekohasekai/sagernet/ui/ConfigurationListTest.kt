/*
 * Exercises ConfigurationFragment's flat profile list, both in the picker activity and in the
 * classic home. Profiles are created through GroupManager and ProfileManager. awaitProfiles polls
 * the adapter's flatList until the expected ids appear, then lays the RecyclerView out so view
 * holders exist for every row. Tests then click or read rows by adapter position and check the
 * activity result, DataStore, the clipboard, open fragments and windows.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.ManualServersGroup
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.fmt.trsl.TrslBean
import io.nekohasekai.sagernet.widget.QRCodeDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConfigurationListTest {

    @Before
    fun setUp() {
        // Runs before each test, ahead of any activity being built.
        declineRoomInvalidationService()
    }

    /**
     * Builds a bean with only a name; rows display that name and tests find them by it.
     */
    private fun trsl(name: String) = TrslBean().apply { this.name = name }

    /** The list is built off the main thread; waits until its profile ids pass [done], then lays the rows out. */
    private fun awaitProfiles(list: RecyclerView, done: (List<Long>) -> Boolean): List<Long> {
        // Keeps the last ids seen so the error shows what the list stalled at.
        var ids = emptyList<Long>()
        repeat(200) {
            ShadowLooper.idleMainLooper()
            // Headers and other items are dropped; only profile items contribute ids, in list
            // order.
            ids = (list.adapter as ConfigurationFragment.FlatListAdapter).flatList
                .filterIsInstance<ConfigurationFragment.FlatItem.ProfileItem>().map { it.entity.id }
            if (done(ids)) {
                // A tall 1080 by 20000 layout binds every row, so lookups by position do not
                // return null for rows that would be off screen.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
                list.layout(0, 0, 1080, 20000)
                return ids
            }
            Thread.sleep(20)
        }
        // error throws IllegalStateException after 200 rounds, about four seconds, and fails the
        // test.
        error("list stayed at $ids")
    }

    /** In select mode a tap hands the profile's id back to the caller and leaves the active selection alone. */
    @Test
    fun selectModeReturnsTheTappedProfile() {
        // Two profiles, so that tapping second differs from the selected first.
        val (first, second) = runBlocking {
            val groupId = GroupManager.createGroup(ProxyGroup(name = "picks")).id
            ProfileManager.createProfile(groupId, trsl("first")) to ProfileManager.createProfile(groupId, trsl("second"))
        }
        DataStore.selectedProxy = first.id
        val activity = Robolectric.buildActivity(ProfileSelectActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.flat_configuration_list)
        awaitProfiles(list) { second.id in it }
        // The flat list mixes in items that are not profiles, so the position is looked up rather
        // than assumed.
        val position = (list.adapter as ConfigurationFragment.FlatListAdapter).flatList
            .indexOfFirst { it is ConfigurationFragment.FlatItem.ProfileItem && it.entity.id == second.id }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // A missing extra reads as the default 0 and fails the comparison.
        assertEquals(second.id, shadowOf(activity).resultIntent.getLongExtra(ProfileSelectActivity.EXTRA_PROFILE_ID, 0L))
        // The selection stays on first, so select mode leaves the active proxy alone.
        assertEquals(first.id, DataStore.selectedProxy)
    }

    /** Profiles added, updated or removed through ProfileManager show up in, change in, and leave, the open list. */
    @Test
    fun listFollowsProfileChanges() {
        // Both profiles in this test go to the manual servers group.
        val groupId = ManualServersGroup.ensureId()
        val kept = runBlocking { ProfileManager.createProfile(groupId, trsl("kept")) }
        val activity = Robolectric.buildActivity(ProfileSelectActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.flat_configuration_list)
        // Waits again and finds the row anew on each call, so the text comes from the row as bound
        // after the latest change.
        val traffic = {
            awaitProfiles(list) { kept.id in it }
            val position = (list.adapter as ConfigurationFragment.FlatListAdapter).flatList
                .indexOfFirst { it is ConfigurationFragment.FlatItem.ProfileItem && it.entity.id == kept.id }
            list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.traffic_text).text.toString()
        }
        // 2048 bytes sent and none received: 2048 / 1024 gives the 2.00 KB below, and zero shows
        // as 0 B.
        kept.tx = 2048
        runBlocking { ProfileManager.updateProfile(kept) }
        // The expected text depends on the English strings.
        assertEquals("Sent 2.00 KB, received 0 B", traffic())
        val added = runBlocking { ProfileManager.createProfile(groupId, trsl("added")) }
        awaitProfiles(list) { added.id in it }
        runBlocking { ProfileManager.deleteProfile(kept) }
        // After kept is deleted, the wait is for its id to leave; the added profile must still be
        // listed.
        assertTrue(added.id in awaitProfiles(list) { kept.id !in it })
    }

    /**
     * In the classic home, under its header, the server list has room and shows the added server; its row shares
     * the server's link and QR code, and the add popup shows a phone's entries only; the modern header and server
     * card stay hidden, and the main button shows again after the side menu.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun classicHomeShowsTheServerList() {
        // Created before the activity so the list loads it on the first build.
        val profile = runBlocking { ProfileManager.createProfile(ManualServersGroup.ensureId(), trsl("classic")) }
        // Theme 0 is the classic home under test.
        DataStore.appTheme = 0
        // The VPN service's binder is not the subject here.
        shadowOf(SagerNet.application).declareComponentUnbindable(ComponentName(SagerNet.application, VpnService::class.java))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.flat_configuration_list)
        // Names of the rows laid out now; a row with no profile_name reads as the string null.
        val shown = { (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.profile_name)?.text.toString() } }
        // The list is built off the main thread, then laid out on the next frames.
        repeat(100) {
            // Up to 100 rounds, each advancing the looper 20 ms and sleeping 20 ms of real time,
            // until the row appears.
            if ("classic" !in shown()) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS).also { Thread.sleep(20) }
        }
        // The message lists the shown names if the row never arrived.
        assertTrue(shown().toString(), "classic" in shown())

        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.profile_name)?.text.toString() == "classic" }
        // The share control copies the link and opens a QR dialog.
        row.findViewById<View>(R.id.share_layer).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(profile.toStdLink(), SagerNet.clipboardText)
        assertTrue(activity.supportFragmentManager.fragments.any { it is QRCodeDialog })

        activity.findViewById<View>(R.id.add_config_button).performClick()
        // Gives the popup about one second, in looper time and real time, to inflate and show.
        repeat(50) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS).also { Thread.sleep(20) } }
        // Collects the text of shown TextViews only, depth first, so hidden entries do not count.
        fun texts(v: View): List<String> = when {
            !v.isShown -> emptyList()
            v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        // The popup has its own window, so every root view registered with WindowManagerGlobal is
        // searched, not just the activity's.
        val popup = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.flatMap { texts(g.getRootView(it)) } }
        assertTrue(popup.toString(), "Import from clipboard" in popup)
        // Entries for the TV side must not appear on a phone.
        assertTrue(popup.toString(), popup.none { it in listOf("Send to TV", "Paste from clipboard", "Receive from phone") })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.modern_header_bar).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.modern_server_card).visibility)

        activity.openMenu()
        ShadowLooper.idleMainLooper()
        activity.findViewById<View>(R.id.nav_configuration).performClick()
        // Advances the looper 500 ms so the side menu can finish closing before the FAB is
        // checked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(activity.findViewById<View>(R.id.fab).isShown)
    }
}
