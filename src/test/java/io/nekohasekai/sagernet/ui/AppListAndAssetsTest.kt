/*
 * Drives two screens under Robolectric: the legacy settings' per-app proxy switch through to the
 * app list, and the assets screen's geo file import. Each test installs or writes its inputs
 * first, then builds the activity. It polls with waitFor because lists and file copies finish off
 * the main thread, and reads the result back from DataStore or from the file on disk. The settings
 * activity from the first test stays open while the app list runs, so its toolbar can still be
 * tapped at the end.
 */
package io.nekohasekai.sagernet.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.fmt.XrayLib
import io.nekohasekai.sagernet.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppListAndAssetsTest {

    /**
     * Read on each access, so every test sees the application object of its own Robolectric run.
     */
    private val app get() = SagerNet.application

    @Before
    fun setUp() {
        // Runs before every test, ahead of any activity being built.
        declineRoomInvalidationService()
    }

    /**
     * Per-app proxy turned on in the legacy settings opens the app list; a ticked app is stored for the VPN.
     * The legacy settings' back button closes them.
     */
    @Test
    fun perAppProxyList() {
        // Registers one fake package that requests INTERNET; the test then expects exactly one row
        // in the app list.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.app"
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.app" }
        })
        val settings = Robolectric.buildActivity(SettingsLegacyActivity::class.java).setup().get()
        // Drains posted work so the preference fragment is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = settings.supportFragmentManager.findFragmentById(R.id.settings) as SettingsPreferenceFragment
        // The click both stores proxyApps and asks to start the app list; the shadow only records
        // that intent, it does not launch it.
        screen.findPreference<SwitchPreference>("proxyApps")!!.performClick()
        assertTrue(DataStore.proxyApps)
        val started = shadowOf(settings).nextStartedActivity
        assertEquals(AppListActivity::class.java.name, started.component!!.className)

        // Built with the captured intent so it sees the same extras the settings screen sent.
        val apps = Robolectric.buildActivity(AppListActivity::class.java, started).setup().get()
        val appRows = apps.findViewById<RecyclerView>(R.id.list)
        // Both counts matter: the adapter may report the row before the RecyclerView has laid out
        // a child to click.
        waitFor { appRows.adapter!!.itemCount == 1 && appRows.childCount == 1 }
        appRows.getChildAt(0).performClick()
        // With one app ticked, DataStore.individual equals that single package name.
        assertEquals("com.example.app", DataStore.individual)

        // The toolbar's back button closes the legacy settings.
        val toolbar = settings.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).single { it is ImageButton }.performClick()
        // isFinishing is set by finish() itself, so it holds right after the click without idling
        // the looper.
        assertTrue(settings.isFinishing)
    }

    /** A picked file replaces a geo rule file where the core reads it, and starting the core keeps it. */
    @Test
    fun assetImport() {
        val activity = Robolectric.buildActivity(AssetsActivity::class.java).setup().get()
        val rows = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The assets rows load asynchronously; the test waits for exactly two.
        waitFor { rows.childCount == 2 }
        // Row index 1 is taken as the geosite entry, matching the target file name below.
        rows.getChildAt(1).findViewById<View>(R.id.rules_update).performClick()
        // The update button launches a picker for result; the shadow captures that request so its
        // intent can be answered.
        val request = shadowOf(activity).nextStartedActivityForResult
        val source = File.createTempFile("geosite", ".dat").apply { writeText("new rules") }
        // Answers the picker with RESULT_OK and a file URI, as a file chooser would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        // Mirrors where the app keeps assets: the external files dir when there is one, otherwise
        // the internal files dir.
        val target = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "geosite.dat")
        waitFor { target.isFile && target.readText() == "new rules" }
        // An empty JSON config is enough to start and stop the sidecar and check that it does not
        // overwrite the imported file.
        XrayLib.startSidecar("{}")
        XrayLib.stopSidecar()
        assertEquals("new rules", target.readText())
    }
}
