package io.nekohasekai.sagernet.ui

import android.content.ComponentName
import android.view.View
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.declineRoomInvalidationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** The launcher screen starts on its home page, and its main button starts the VPN service. */
    @Test
    fun homeScreenShowsAndMainButtonStartsTheService() {
        val app = RuntimeEnvironment.getApplication()
        // Neither Room's invalidation service nor the VPN service's binder is the subject here.
        declineRoomInvalidationService()
        shadowOf(app).declareComponentUnbindable(ComponentName(app, VpnService::class.java))
        // The app's start may have bound Room's service already; Robolectric answers that bind with no
        // component name, which only its own callback trips over.
        runCatching { ShadowLooper.idleMainLooper() }
        ShadowVpnService.setPrepareResult(null)
        // The glass style's blur redraws on every frame, which an idle of Robolectric's looper never gets past.
        DataStore.appTheme = 23
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertNotNull(activity.supportFragmentManager.findFragmentById(R.id.fragment_holder))
        val fab = activity.findViewById<View>(R.id.fab)
        assertEquals(View.VISIBLE, fab.visibility)

        fab.performClick()
        ShadowLooper.idleMainLooper()
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(started.toString(), VpnService::class.java.name in started)
    }
}
