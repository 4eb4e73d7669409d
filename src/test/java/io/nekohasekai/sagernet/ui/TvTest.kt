package io.nekohasekai.sagernet.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.toUniversalLink
import io.nekohasekai.sagernet.tv.TvReceiveServer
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
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class TvTest {

    @Before
    fun setUp() {
        shadowOf(SagerNet.application).declareComponentUnbindable(
            ComponentName(SagerNet.application, "androidx.room.MultiInstanceInvalidationService")
        )
        shadowOf(SagerNet.application).declareComponentUnbindable(
            ComponentName(SagerNet.application, io.nekohasekai.sagernet.bg.VpnService::class.java)
        )
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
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
