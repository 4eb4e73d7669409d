package io.nekohasekai.sagernet.ui

import android.content.ComponentName
import android.view.View
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.group.GroupInterfaceAdapter
import io.nekohasekai.sagernet.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The app's start schedules the periodic subscription update; its launcher screen starts on its home page, and
     * its main button starts the VPN service. The service stores each state before its clients hear of it: a
     * connection that drops with the kill switch on shows the banner until the next start. A restart (a new style) creates the new
     * screen before the old one is destroyed: the new one keeps answering the group updates.
     */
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
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        ShadowLooper.idleMainLooper()
        // Its default settings keep the background subscription update on.
        waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork("SubscriptionUpdater").get().isNotEmpty() }
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("SubscriptionUpdater").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(TimeUnit.HOURS.toMillis(DataStore.subscriptionAutoUpdateIntervalHours.toLong()), work.periodicityInfo!!.repeatIntervalMillis)
        assertNotNull(activity.supportFragmentManager.findFragmentById(R.id.fragment_holder))
        val fab = activity.findViewById<View>(R.id.fab)
        assertEquals(View.VISIBLE, fab.visibility)

        fab.performClick()
        ShadowLooper.idleMainLooper()
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(started.toString(), VpnService::class.java.name in started)

        DataStore.killSwitchEnabled = true
        val header = activity.findViewById<TextView>(R.id.modern_header_title)
        fun pass(vararg states: BaseService.State) = states.forEach {
            DataStore.serviceState = it
            activity.stateChanged(it, null, null)
        }
        pass(BaseService.State.Connecting, BaseService.State.Connected, BaseService.State.Stopping, BaseService.State.Stopped)
        assertEquals(activity.getString(R.string.kill_switch_triggered_banner), header.text.toString())
        // The next start takes it away, and a start that fails does not bring it back.
        pass(BaseService.State.Connecting, BaseService.State.Stopping, BaseService.State.Stopped)
        assertEquals(activity.getString(R.string.not_connected), header.text.toString())

        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        controller.destroy()
        assertSame(restarted, (GroupManager.userInterface as GroupInterfaceAdapter).context)
    }
}
