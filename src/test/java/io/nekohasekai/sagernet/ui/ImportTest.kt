package io.nekohasekai.sagernet.ui

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.fmt.toUniversalLink
import io.nekohasekai.sagernet.tv.TvReceiveServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ImportTest {

    @Before
    fun setUp() {
        declineRoomInvalidationService()
        // The VPN service is not the subject here either: the home screen stays unbound.
        shadowOf(SagerNet.application).declareComponentUnbindable(
            ComponentName(SagerNet.application, io.nekohasekai.sagernet.bg.VpnService::class.java)
        )
        // The app's start may have bound Room's service already; Robolectric answers that bind with no component name.
        runCatching { org.robolectric.shadows.ShadowLooper.idleMainLooper() }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Links pasted from the clipboard become profiles; a subscription link, once confirmed, a subscription group. */
    @Test
    fun clipboardImport() {
        DataStore.appTheme = 23 // the glass style's blur redraws on every frame, which an idle never gets past
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val groupId = DataStore.selectedGroupForImport()
        SagerNet.trySetPrimaryClip("socks5://10.0.0.1:1080#A\nsocks5://10.0.0.2:1080#B")
        dispatchModernHomeAddMenuItem(activity, RoboMenuItem(R.id.action_import_clipboard)) {}
        waitFor { SagerDatabase.proxyDao.getByGroup(groupId).size == 2 }
        assertEquals(setOf("A", "B"), SagerDatabase.proxyDao.getByGroup(groupId).map { it.displayName() }.toSet())

        SagerNet.trySetPrimaryClip("sn://subscription?url=http%3A%2F%2F127.0.0.1%3A9%2Fsub&name=Sub")
        dispatchModernHomeAddMenuItem(activity, RoboMenuItem(R.id.action_import_clipboard)) {}
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { SagerDatabase.groupDao.subscriptions().any { it.name == "Sub" } }
        assertEquals("http://127.0.0.1:9/sub", SagerDatabase.groupDao.subscriptions().single().subscription!!.link)
    }

    /** A link that a phone posts to the TV's receive server becomes a profile; the connection is left as it was. */
    @Test
    fun receiveFromPhone() {
        DataStore.appTheme = 23
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val port = URL(activity.startTvReceiveServer()!!).port
        val post = URL("http://127.0.0.1:$port/").openConnection() as HttpURLConnection
        post.doOutput = true
        post.outputStream.use { it.write("socks5://10.0.0.3:1080#Tv".toByteArray()) }
        assertEquals(200, post.responseCode)
        waitFor { SagerDatabase.proxyDao.getAll().any { it.displayName() == "Tv" } }
        assertFalse(DataStore.serviceState.canStop)
        activity.onTvReceiveDialogDismissed()
    }

    /** With the TV's receive address, the only group is posted to it as its link. */
    @Test
    fun sendGroupToTv() {
        val group = runBlocking { GroupManager.createGroup(ProxyGroup(name = "Living room")) }
        var received: String? = null
        val server = TvReceiveServer { received = it }
        val port = server.start()
        Robolectric.buildActivity(
            SelectGroupForTvActivity::class.java,
            Intent().putExtra(SelectGroupForTvActivity.EXTRA_RECEIVE_URL, "http://127.0.0.1:$port/"),
        ).setup()
        waitFor { received != null }
        server.stop()
        assertEquals(group.toUniversalLink(), received)
    }
}
