/*
 * Drives the route studio form at the top of RouteActivity's rule list: fill in the name and
 * addresses, pick apps in a dialog, save, then check the stored rule and the generated configs.
 * studioForm builds the activity and waits until the form has children. views() drops plain View
 * spacers, so the first five remaining children can be destructured by position as name,
 * addresses, apps, direction and save. A second test covers the refusal path, where an unreadable
 * address puts an error on the field and nothing is stored.
 */
package io.nekohasekai.sagernet.ui

import android.Manifest
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.ManualServersGroup
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.fmt.buildConfig
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RouteStudioTest {

    /**
     * Looked up on each access since Robolectric makes a new application per test.
     */
    private val app get() = SagerNet.application

    @Before
    fun setUp() {
        // Runs before each test, ahead of any activity being built.
        declineRoomInvalidationService()
    }

    /** The studio form in the rule list's header: name, addresses, apps, direction and save. */
    private fun studioForm(): LinearLayout {
        val activity = Robolectric.buildActivity(RouteActivity::class.java).setup().get()
        // The form is filled in after the activity starts, so this polls until it exists and has
        // children; ?: 0 covers the id not being found yet.
        waitFor { activity.findViewById<LinearLayout>(R.id.route_studio_form)?.childCount ?: 0 > 0 }
        return activity.findViewById(R.id.route_studio_form)
    }

    /**
     * An exact class check: only plain View instances are removed, while subclasses such as
     * EditText stay.
     */
    private fun LinearLayout.views() = (0 until childCount).map { getChildAt(it) }.filter { it.javaClass != View::class.java }

    /** A rule made in the studio with two addresses and one app is stored and routed by the service's config. */
    @Test
    fun studioRuleReachesTheConfig() {
        // One INTERNET app, so the picker list has a single entry to tick.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.app"
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.app" }
        })
        val (name, addresses, apps, _, save) = studioForm().views()
        (name as EditText).setText("Example")
        (addresses as EditText).setText("Example.com, 10.0.0.0/8")
        apps.performClick()
        // Waits until the latest dialog is an AlertDialog holding the picker list with exactly one
        // row.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.window?.decorView?.let { findList(it) }?.count == 1 }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = findList(dialog.window!!.decorView)!!
        // performItemClick on a freshly made view for position 0 ticks that app as a tap would.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The apps button reports the count of picked apps, here 1.
        assertEquals(app.getString(R.string.route_studio_apps, 1), (apps as android.widget.TextView).text.toString())
        save.performClick()
        waitFor { SagerDatabase.rulesDao.allRules().isNotEmpty() }

        val rule = SagerDatabase.rulesDao.allRules().single()
        assertEquals("Example", rule.name)
        assertEquals("domain:example.com", rule.domains)
        assertEquals("10.0.0.0/8", rule.ip)
        assertEquals(setOf("com.example.app"), rule.packages)
        // -1 is the outbound stored with the form's direction left as it was; the config below
        // routes the app as direct.
        assertEquals(-1L, rule.outbound)

        // buildConfig works from a profile, so a SOCKS profile is created to build one.
        val profile = runBlocking {
            ProfileManager.createProfile(ManualServersGroup.ensureId(), SOCKSBean().apply {
                serverAddress = "proxy.example"
                serverPort = 1080
            })
        }
        // In VPN mode the core routes the app and the Xray sidecar the addresses.
        val built = profile.buildConfig()
        // Matches an exact JSON fragment, so key order and compact formatting matter.
        assertTrue(built.config, "\"package_name\":[\"com.example.app\"],\"outbound\":\"direct\"" in built.config)
        val xray = built.xraySidecarJson!!
        assertTrue(xray, "example.com" in xray && "10.0.0.0/8" in xray)
    }

    /** An address the editor can't read stops the save with its message. */
    @Test
    fun invalidAddressIsRefused() {
        val (_, addresses, _, _, save) = studioForm().views()
        (addresses as EditText).setText("good.example bad..host")
        save.performClick()
        // No idle comes before this check, so the error must be set during the click itself.
        assertEquals(app.getString(R.string.route_studio_invalid_address, "bad..host"), addresses.error.toString())
        assertTrue(SagerDatabase.rulesDao.allRules().isEmpty())
    }

    /**
     * Depth-first search for the picker's ListView, told apart from other list views by its
     * AppPickerAdapter.
     */
    private fun findList(view: View): ListView? {
        if (view is ListView && view.adapter is AppPickerAdapter) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findList(view.getChildAt(i))?.let { return it }
        return null
    }
}
