/*
 * Drives the whole app through AppTest: it logs in against the local AccountServer, connects
 * through the fake TUN to NodeServer, and reads back the screen text, the notification, the VpnBus
 * counters and the frames the node received. Each start of GarvaFenVpnService has to be delivered
 * by hand through serve(), both on connect and on disconnect. The order of clicks and waits in
 * each test follows the order in which the app reacts.
 */
package com.garvafen.vpn

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.garvafen.vpn.data.ClientConfig
import com.garvafen.vpn.net.FrameType
import com.garvafen.vpn.vpn.VpnBus
import android.os.Looper
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TunnelJobsTest : AppTest() {
    private val echoRequest = byteArrayOf(0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0, 0, 10, 8, 0, 2, 1, 1, 1, 1, 8, 0, 0, 0, 0, 1, 0, 1)
    /**
     * The node labels exactly as the home screen lists them. Clicks find the nodes by this text.
     */
    private val nodeA = "本地节点 A（localhost:19443）"
    private val nodeB = "本地节点 B（localhost:19443）"

    @Test
    fun connectCarriesPacketsAndDisconnectTellsTheServer() {
        login("alice", "alice-pass")
        val tun = connect()
        waitFor("已连接 · 10.8.0.2")
        // single() also asserts that there is exactly one notification, and its text must match
        // the on-screen status.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("已连接 · 10.8.0.2", notification.extras.getString(Notification.EXTRA_TEXT))
        // One 28-byte packet goes up through the tunnel and one reply comes back. Both byte
        // counters read 28, so the reply is the same length.
        tun.write(echoRequest)
        assertEquals(0, tun.read()[20].toInt())
        assertEquals(28L, VpnBus.stats!!.upBytes)
        assertEquals(28L, VpnBus.stats!!.downBytes)

        click("断开")
        // The disconnect also reaches the service as a startService, so it has to be delivered
        // here, or the tunnel would keep running.
        serve()
        waitInactive()
        // Drains the node's frames, waiting up to 5 s for each, until none arrives. The very last
        // frame must be DISCONNECT.
        assertEquals(FrameType.DISCONNECT, generateSequence { node.received.poll(5, TimeUnit.SECONDS) }.last())
        assertNull(VpnBus.state.value.error)
    }

    @Test
    fun connectChecksMembershipThenNodeFirst() {
        // Port 70000 makes the node invalid while the membership is still valid, so the node
        // message shows first. Once the membership expires as well, its message wins, which shows
        // that membership is checked before the node.
        accounts.nodes[0] = accounts.nodes[0].copy(port = 70000)
        login("bob", "bob-pass1")
        click("连接")
        waitFor("端口 70000 不合法")
        accounts.users.getValue("bob").expiresAt = System.currentTimeMillis() - 1000
        click("连接")
        waitFor("会员已过期，无法连接")
        // Neither refusal may have started the service with the CONNECT action.
        assertFalse(generateSequence { shadowOf(app).nextStartedService }.any { it.action == "com.garvafen.vpn.CONNECT" })
    }

    @Test
    fun chosenNodeIsUsedRememberedAndLocked() {
        // Node A's token is refused, so the connect can only succeed through node B.
        node.tokens.remove("node-token-a")
        login("alice", "alice-pass")
        click(nodeA)
        click(nodeB)
        // A relaunch that keeps the saved token acts like an app restart. Node B must still be the
        // one chosen.
        launch(name = "alice", token = ClientConfig.load(app).accountToken)
        waitFor(nodeB)
        connect()
        waitFor("已连接")
        // While connected, the node list cannot be changed.
        compose.onNodeWithText(nodeB).assertIsNotEnabled()
    }

    @Test
    fun noNodesShowsTheNoticeAndLeavesConnectOff() {
        accounts.nodes.clear()
        login("alice", "alice-pass")
        waitFor("当前账号没有可用节点")
        compose.onNodeWithText("连接").assertIsNotEnabled()
    }

    @Test
    fun refusedTokenShowsTheReason() {
        node.tokens.clear()
        login("alice", "alice-pass")
        connect()
        waitFor("服务端拒绝接入：接入令牌无效")
    }

    @Test
    fun membershipEndingWhileConnectedStopsTheTunnel() {
        login("bob", "bob-pass1")
        // Leaves 5 s of membership, so connecting is still allowed.
        accounts.users.getValue("bob").expiresAt = System.currentTimeMillis() + 5_000
        connect()
        waitFor("已连接")
        // The view model's timer runs on the host's looper clock, which moves only when the test moves it.
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // When the membership runs out, the app asks the service to stop with a startService
            // call, and serve() then delivers it.
            shadowOf(app).peekNextStartedService() != null
        }
        serve()
        waitInactive()
        waitFor("会员已过期")
    }
}
