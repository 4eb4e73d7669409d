/*
 * Checks the connection settings bottom sheet, the extras list and the URL commands screen by
 * finding rows through their visible text and clicking them. Each test then reads DataStore or the
 * clipboard to see the effect. find walks a view tree depth first. rowTitled climbs from the
 * matching TextView to its ancestor that sits directly inside one of the settings cards, and that
 * ancestor is the clickable row. Steps that open a dialog idle the main looper after each click so
 * the dialog and its callbacks have run.
 */
package io.nekohasekai.sagernet.ui.settings

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.ui.SettingsExtrasActivity
import io.nekohasekai.sagernet.ui.UrlCommandsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsSheetsTest {

    @Before
    fun setUp() {
        declineRoomInvalidationService()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pre-order search: the view itself is tested first, then each child subtree in order, and the
     * first match wins; returns null if none matches.
     */
    private fun View.find(predicate: (View) -> Boolean): View? {
        if (predicate(this)) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(predicate)?.let { return it }
        return null
    }

    /** The row (a direct child of a settings card) holding the given title. */
    private fun View.rowTitled(title: String): View {
        // The !! throws if no TextView shows exactly this title.
        var view = find { it is TextView && it.text.toString() == title }!!
        // The climb stops at the view whose parent is a card. The title must lie inside one,
        // because above the root the parent is not a View and the cast throws.
        while ((view.parent as View).id == View.NO_ID || (view.parent as View).id !in cards) view = view.parent as View
        return view
    }

    /**
     * Only these two containers count as cards when rowTitled looks for a row.
     */
    private val cards = setOf(R.id.connection_card_connection, R.id.extras_toggles_container)

    private fun connectionSheet(): View {
        val activity = Robolectric.buildActivity(SettingsExtrasActivity::class.java).setup().get()
        // The sheet is shown over the extras activity under the tag sheet; idling runs the
        // transaction so its view exists.
        SettingsConnectionBottomSheet().show(activity.supportFragmentManager, "sheet")
        idle()
        return activity.supportFragmentManager.findFragmentByTag("sheet")!!.requireView()
    }

    /** Tapping a row of the connection sheet flips its switch and stores the new value. */
    @Test
    fun connectionToggleWritesTheStore() {
        // A fresh store has the kill switch on, so one tap must turn it off.
        assertTrue(DataStore.killSwitchEnabled)
        connectionSheet().rowTitled(SagerNet.application.getString(R.string.kill_switch_enabled)).performClick()
        assertFalse(DataStore.killSwitchEnabled)
    }

    /** The ping address dialog stores what is typed, and the default URL in place of an empty value. */
    @Test
    fun pingAddressRefusesAnEmptyValue() {
        val row = connectionSheet().rowTitled(SagerNet.application.getString(R.string.connection_ping_address_title))
        // Each call reopens the dialog from the row, types into its first EditText and confirms.
        fun enter(text: String) {
            row.performClick()
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (dialog.window!!.decorView.find { it is EditText } as EditText).setText(text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        enter("https://probe.example/204")
        assertEquals("https://probe.example/204", DataStore.connectionTestURL)
        // A blank value of two spaces stores the default URL, and the row's value text shows it as
        // well.
        enter("  ")
        assertEquals("https://www.gstatic.com/generate_204", DataStore.connectionTestURL)
        assertEquals("https://www.gstatic.com/generate_204", row.findViewById<TextView>(R.id.nav_row_value).text)
    }

    /** Safe host mode, turned on in the extras list, forces the options it covers off. */
    @Test
    fun safeHostModeTurnsOptionsOff() {
        // Both options start on, so the checks afterwards show safe host mode switching them off.
        DataStore.allowAccess = true
        DataStore.configurationStore.putBoolean("isAutoConnect", true)
        val activity = Robolectric.buildActivity(SettingsExtrasActivity::class.java).setup().get()
        activity.window.decorView.rowTitled(activity.getString(R.string.safe_host_mode)).performClick()
        idle()
        assertTrue(DataStore.configurationStore.getBoolean("safeHostMode", false))
        assertFalse(DataStore.allowAccess)
        assertFalse(DataStore.persistAcrossReboot)
    }

    /** Each deep link's copy button puts the command on the clipboard. */
    @Test
    fun deepLinkCopy() {
        val activity = Robolectric.buildActivity(UrlCommandsActivity::class.java).setup().get()
        // Copy buttons are found by a content description ending in a space and the command.
        activity.window.decorView.find { it.contentDescription?.endsWith(" trsl://disconnect") == true }!!.performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("trsl://disconnect", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
