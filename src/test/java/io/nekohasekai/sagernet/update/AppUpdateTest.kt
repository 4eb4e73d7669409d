package io.nekohasekai.sagernet.update

import android.content.ComponentName
import android.content.Intent
import io.nekohasekai.sagernet.database.DataStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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

    /** A newer version on the site is found, downloaded and handed to the system installer; the installed one is no update. */
    @Test
    fun newerVersionIsDownloadedAndOfferedForInstall() {
        val app = RuntimeEnvironment.getApplication()
        // Room's invalidation service of the settings database is not the subject here.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, "androidx.room.MultiInstanceInvalidationService"))
        StandInUpdateSite("0.2.4", 16, 0).use { same ->
            DataStore.appUpdateSiteUrl = same.manifestUrl()
            assertNull(runBlocking { AppUpdateChecker.checkForUpdate() })
        }
        StandInUpdateSite("0.3.0", 17, 0).use { site ->
            DataStore.appUpdateSiteUrl = site.manifestUrl()
            val result = runBlocking { AppUpdateChecker.checkForUpdate() }!!
            assertEquals(17, result.versionCode)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            val activity = Robolectric.buildActivity(
                AppUpdateDownloadActivity::class.java,
                AppUpdateDownloadActivity.intent(app, result),
            ).setup().get()
            val end = System.currentTimeMillis() + 30_000
            var started: Intent? = null
            while (started == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(50)
                started = shadowOf(activity).nextStartedActivity
            }
            assertEquals(Intent.ACTION_VIEW, started!!.action)
            assertEquals("application/vnd.android.package-archive", started.type)
            assertTrue(started.data.toString(), started.data!!.toString().endsWith("/Vendor-update.apk"))
            assertEquals(site.apkSize().toLong(), File(activity.cacheDir, "updates/Vendor-update.apk").length())
        }
    }
}
