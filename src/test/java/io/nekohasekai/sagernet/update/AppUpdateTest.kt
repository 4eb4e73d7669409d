/*
 * Covers the app update flow in three parts. AppUpdateChecker.checkForUpdate is run against a
 * StandInUpdateSite whose manifest URL is stored in DataStore.appUpdateSiteUrl.
 * AppUpdateDownloadActivity downloads the found build and hands it to the system installer.
 * AppUpdateNotifier.syncOngoing posts the ongoing notification or removes it. The download test
 * first sees a request for the right to install apps, grants it through the package manager
 * shadow, and pauses and resumes the activity so it tries again.
 */
package io.nekohasekai.sagernet.update

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.ui.MainActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandInUpdateSite

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {

    /** A newer version on the site is found, downloaded and handed to the system installer once installing is allowed; the installed one is no update. */
    @Test
    fun newerVersionIsDownloadedAndOfferedForInstall() {
        val app = RuntimeEnvironment.getApplication()
        declineRoomInvalidationService()
        // A site offering 0.2.4 with code 16 offers nothing newer than the installed build, so the
        // check must return null.
        StandInUpdateSite("0.2.4", 16, 0).use { same ->
            DataStore.appUpdateSiteUrl = same.manifestUrl()
            // checkForUpdate is a suspend call, so runBlocking waits for it.
            assertNull(runBlocking { AppUpdateChecker.checkForUpdate() })
        }
        // Code 17 is above the installed 16, so this site's build counts as an update.
        StandInUpdateSite("0.3.0", 17, 0).use { site ->
            DataStore.appUpdateSiteUrl = site.manifestUrl()
            val result = runBlocking { AppUpdateChecker.checkForUpdate() }!!
            assertEquals(17, result.versionCode)
            // The activity is started with the intent built from the check's result, as the app
            // would start it.
            val controller = Robolectric.buildActivity(
                AppUpdateDownloadActivity::class.java,
                AppUpdateDownloadActivity.intent(app, result),
            ).setup()
            val activity = controller.get()
            // One 30-second deadline is shared by both waits below.
            val end = System.currentTimeMillis() + 30_000
            // Polls the activity's started intents, idling the looper and sleeping 50 ms between
            // tries, and returns null once the deadline passes.
            fun nextStarted(): Intent? {
                var started: Intent? = null
                while (started == null && System.currentTimeMillis() < end) {
                    ShadowLooper.idleMainLooper()
                    Thread.sleep(50)
                    started = shadowOf(activity).nextStartedActivity
                }
                return started
            }
            // Installing from this app is not allowed yet: the user allows it and comes back.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted()!!.action)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // Pausing and resuming lets the activity see the granted install right and go on to
            // the installer.
            controller.pause().resume()
            val started = nextStarted()
            assertEquals(Intent.ACTION_VIEW, started!!.action)
            assertEquals("application/vnd.android.package-archive", started.type)
            // The installer is given the APK file named Vendor-update.apk, with the package
            // archive MIME type.
            assertTrue(started.data.toString(), started.data!!.toString().endsWith("/Vendor-update.apk"))
            // The downloaded file's size must equal the size the site serves.
            assertEquals(site.apkSize().toLong(), File(activity.cacheDir, "updates/Vendor-update.apk").length())
        }
    }

    /** A newer version posts the ongoing notification, whose tap asks MainActivity for the update dialog; turning updates off removes it. */
    @Test
    fun newerVersionIsNotifiedUntilUpdatesAreTurnedOff() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        // The result is built by hand, so this test needs no site.
        val result = AppUpdateChecker.Result("0.3.0", 17, "", "", null, AppUpdateChecker.Source.SITE)
        AppUpdateNotifier.syncOngoing(result)
        // syncOngoing is expected to post under id 10, and its channel must exist.
        val posted = notifications.getNotification(10)
        assertNotNull(manager.getNotificationChannel(posted.channelId))
        // savedIntent is the intent wrapped in the notification's PendingIntent.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra(AppUpdateNotifier.EXTRA_SHOW_APP_UPDATE, false))
        // With updates off, the same call must remove the notification instead of posting it.
        DataStore.disableUpdates = true
        AppUpdateNotifier.syncOngoing(result)
        assertNull(notifications.getNotification(10))
    }
}
