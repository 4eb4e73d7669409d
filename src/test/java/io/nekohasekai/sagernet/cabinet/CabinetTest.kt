package io.nekohasekai.sagernet.cabinet

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.core.app.RemoteInput
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.CabinetNotifyActionReceiver
import io.nekohasekai.sagernet.bg.CabinetNotifyWorker
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.ui.CabinetWebActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandInCabinet
import java.net.InetSocketAddress
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CabinetTest {

    private val server = StandInCabinet(0)
    private val app = SagerNet.application
    private val store = CabinetTokenStore(app)

    @After
    fun stop() = server.close()

    @Before
    fun setUp() {
        declineRoomInvalidationService()
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!check()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    /** A stored refresh token brings in the account's subscriptions as subscription groups filled from their links. */
    @Test
    fun subscriptionsImportedFromRefreshToken() = runBlocking {
        val refresh = server.issueRefreshToken()
        val created = CabinetSubscriptionSync.syncNowFromRefreshToken(server.apiBase(), refresh, server.siteUrl(), CabinetProject.FREENET)
        assertEquals(2, created.getOrThrow())
        // The rotated token and the server's addresses are kept for the project.
        assertNotEquals(refresh, store.getRefreshToken(CabinetProject.FREENET))
        assertEquals(server.apiBase(), store.getApiBaseUrl(CabinetProject.FREENET))
        val groups = SagerDatabase.groupDao.allGroups().filter { it.type == 1 }
        assertEquals(listOf("FreeNet · Basic", "FreeNet · Family"), groups.map { it.name.orEmpty() }.sorted())
        assertEquals(setOf("${server.siteUrl()}/sub/11", "${server.siteUrl()}/sub/12"), groups.map { it.subscription!!.link }.toSet())
        // Each link serves two servers (the group may also get its auto-balancer entry).
        for (group in groups) {
            val id = group.subscription!!.link.substringAfterLast('/')
            waitFor("servers of ${group.name}") {
                SagerDatabase.proxyDao.getByGroup(group.id).map { it.displayName() }.containsAll(listOf("Sub$id-A", "Sub$id-B"))
            }
        }
    }

    /** The web screen refreshes the stored session before it opens the cabinet page it was sent to. */
    @Test
    fun webScreenRefreshesSessionAndOpensPage() {
        val refresh = server.issueRefreshToken()
        store.setApiBaseUrl(CabinetProject.FREENET, server.apiBase())
        store.setCabinetSiteUrl(CabinetProject.FREENET, server.siteUrl())
        store.setRefreshToken(CabinetProject.FREENET, refresh)
        val intent = CabinetWebActivity.intent(app, CabinetProject.FREENET, "/support?ticket=7")
        val activity = Robolectric.buildActivity(CabinetWebActivity::class.java, intent).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.cabinet_web_view))
        waitFor("page load") { web.lastLoadedUrl != null }
        assertEquals("${server.siteUrl()}/support?ticket=7", web.lastLoadedUrl)
        assertNotEquals(refresh, store.getRefreshToken(CabinetProject.FREENET))
    }

    /**
     * A failed sync is tried again on the next return to home; the home's sync and notice poll, then the web screen
     * and a forced poll, refresh the one stored token at once: the subscriptions come in and the session stays. A token
     * that the server does not rotate is refreshed again.
     */
    @Test
    fun concurrentRefreshesShareOneRotation() = runBlocking {
        store.setApiBaseUrl(CabinetProject.FREENET, server.apiBase())
        store.setCabinetSiteUrl(CabinetProject.FREENET, server.siteUrl())
        store.setRefreshToken(CabinetProject.FREENET, "sr.unknown.token")
        DataStore.configurationStore.putLong("cabinetLastSyncAtMs", 0L)
        CabinetSubscriptionSync.syncIfNeeded()
        assertEquals(0L, DataStore.configurationStore.getLong("cabinetLastSyncAtMs", 0L))

        val first = server.issueRefreshToken()
        store.setRefreshToken(CabinetProject.FREENET, first)
        listOf(
            async(Dispatchers.IO) { CabinetSubscriptionSync.syncIfNeeded() },
            async(Dispatchers.IO) { CabinetNotifyWorker.pollOnAppEnter(app) },
        ).awaitAll()
        assertEquals(2, SagerDatabase.groupDao.allGroups().count { it.subscription?.link?.startsWith(server.siteUrl()) == true })
        assertNotEquals(0L, DataStore.configurationStore.getLong("cabinetLastSyncAtMs", 0L))

        val poll = async(Dispatchers.IO) { CabinetNotifyWorker.pollIfDue(app, true) }
        val activity = Robolectric.buildActivity(
            CabinetWebActivity::class.java, CabinetWebActivity.intent(app, CabinetProject.FREENET),
        ).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.cabinet_web_view))
        waitFor("page load") { web.lastLoadedUrl != null }
        poll.await()
        val kept = store.getRefreshToken(CabinetProject.FREENET)
        assertNotNull(kept)
        // A spent token stands for the latest one of its rotations.
        assertEquals(kept, CabinetApi.refreshToken(server.apiBase(), first, server.siteUrl()).refreshToken)

        // A server that keeps the refresh token (no rotation) is asked again, for a fresh access token.
        var issued = 0
        val keeping = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/cabinet/auth/refresh") { exchange ->
                val bytes = """{"access_token":"a${++issued}","refresh_token":"kept.token"}""".toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val base = "http://127.0.0.1:${keeping.address.port}"
        val twice = Executors.newSingleThreadExecutor().submit(Callable {
            runBlocking { List(2) { CabinetApi.refreshToken(base, "kept.token").accessToken } }
        })
        assertEquals(listOf("a1", "a2"), twice.get(30, TimeUnit.SECONDS))
        keeping.stop(0)
    }

    /** A new support reply becomes a notification; its inline reply reaches the server and marks it read. */
    @Test
    fun ticketReplyFromNotification() = runBlocking {
        store.setApiBaseUrl(CabinetProject.SLASH, server.apiBase())
        store.setCabinetSiteUrl(CabinetProject.SLASH, server.siteUrl())
        store.setRefreshToken(CabinetProject.SLASH, server.issueRefreshToken())
        val notificationId = server.supportReply(7, "Try another server")
        CabinetNotifyWorker.pollAll(app)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = shadowOf(nm).allNotifications.single()
        assertEquals("Try another server", shown.extras.getString("android.text"))
        assertTrue(store.hasAnyUnreadBadge())
        // The reply action as the system sends it, with the typed text.
        val reply = shown.actions.single { it.remoteInputs != null }
        val intent = Intent(app, CabinetNotifyActionReceiver::class.java).setAction(CabinetNotifyActionReceiver.ACTION_REPLY)
            .putExtras(shadowOf(reply.actionIntent).savedIntent)
        RemoteInput.addResultsToIntent(
            arrayOf(RemoteInput.Builder(CabinetNotifyActionReceiver.KEY_REPLY_TEXT).build()), intent,
            Bundle().apply { putCharSequence(CabinetNotifyActionReceiver.KEY_REPLY_TEXT, "Thanks, it works") },
        )
        app.sendBroadcast(intent)
        waitFor("read mark") { server.isRead(notificationId) }
        assertEquals("user: Thanks, it works", server.ticketMessages(7).last())
        waitFor("badge cleared") { !store.hasAnyUnreadBadge() }
    }
}
