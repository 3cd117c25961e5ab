/*
 * Runs TunnelEngine on its own, without the service, against NodeServer and the FakeTun that each
 * test creates. Every state change goes through the callback into the states queue, and await()
 * takes states off that queue in order. A run either returns by itself on failure or is run on a
 * thread by runInBackground until it reports CONNECTED. Tests end a live run with
 * requestDisconnect and then wait for DISCONNECTED.
 */
package com.garvafen.vpn.vpn

import com.garvafen.vpn.FakeTun
import com.garvafen.vpn.ShadowVpnServiceBuilder
import com.garvafen.vpn.net.FrameType
import com.garvafen.vpn.stubs.NodeServer
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelEngineTest {
    private val node = NodeServer.fromSeed()
    private val stats = TrafficStats()
    private val states = LinkedBlockingQueue<Pair<TunnelState, String>>()
    /**
     * Creating FakeTun sets ShadowVpnServiceBuilder.nextTun, which the engine's TUN opener below
     * reads.
     */
    private val tun = FakeTun()

    @After
    fun stop() = node.stop()

    /**
     * The TUN opener wraps nextTun's descriptor in streams, and closing them closes the
     * descriptor, which ends a blocked read.
     */
    private fun engine(token: String = "node-token-a", pingMs: Long = 25_000, port: Int = node.port, handshakeMs: Int = 20_000) = TunnelEngine(
        TunnelConfig("localhost", port, token, handshakeMs, pingMs), stats, { true },
        { state, message -> states.add(state to message) },
        { ShadowVpnServiceBuilder.nextTun!!.let { TunStreams(FileInputStream(it.fileDescriptor), FileOutputStream(it.fileDescriptor), it::close) } },
    )

    /**
     * Returns only after the run has reported CONNECTED.
     */
    private fun runInBackground(engine: TunnelEngine) = thread { engine.run() }.also { await(TunnelState.CONNECTED) }

    /**
     * Skips other states. If no state arrives for 10 s the sequence ends and first() throws, which
     * fails the test.
     */
    private fun await(state: TunnelState): String =
        generateSequence { states.poll(10, TimeUnit.SECONDS) }.first { it.first == state }.second

    @Test
    fun unreachableNodeAndRefusedTokenEndTheRunWithTheReason() {
        // The node is not started yet, so the connect is refused and run() returns on this thread.
        engine().run()
        assertTrue(await(TunnelState.DISCONNECTED).contains("Connection refused"))
        ServerSocket(0).use { silent ->
            thread { engine(port = silent.localPort, handshakeMs = 500).run() }
            assertTrue(await(TunnelState.DISCONNECTED).startsWith("TLS"))
        }
        node.start()
        node.tokens.clear()
        engine().run()
        assertEquals("服务端拒绝接入：接入令牌无效", await(TunnelState.DISCONNECTED))
        // The refused run never got as far as configuring.
        assertNull(states.firstOrNull { it.first == TunnelState.CONFIGURING })
    }

    @Test
    fun serverDisconnectEndsTheTunnelWithItsMessage() {
        node.start()
        runInBackground(engine())
        node.disconnectAll("维护中")
        // The server's reason is shown after a fixed prefix.
        assertEquals("服务端主动断开连接：维护中", await(TunnelState.DISCONNECTED))
    }

    @Test
    fun pingsAreSentAndTheLinkStaysUp() {
        node.start()
        val engine = engine(pingMs = 500)
        runInBackground(engine)
        // With a 500 ms interval, two pings must arrive within 5 s each.
        assertEquals(FrameType.PING, node.received.poll(5, TimeUnit.SECONDS))
        assertEquals(FrameType.PING, node.received.poll(5, TimeUnit.SECONDS))
        assertEquals(TunnelState.CONNECTED, engine.state)
        engine.requestDisconnect()
        assertEquals("已主动断开", await(TunnelState.DISCONNECTED))
    }

    @Test
    fun aFullSendQueueDropsTheOldestPacketsAndCountsThem() {
        node.start()
        val engine = engine()
        runInBackground(engine)
        // With the node paused, the engine's send queue fills up. The loop keeps writing
        // 60,000-byte packets only until the first drop is counted.
        node.paused = true
        val packet = ByteArray(60_000).also { it[0] = 0x45 }
        repeat(2_000) { if (stats.droppedUp == 0L) tun.write(packet) }
        assertTrue(stats.droppedUp > 0)
        // Resuming first lets the engine finish sending, so the disconnect can complete.
        node.paused = false
        engine.requestDisconnect()
        assertEquals("已主动断开", await(TunnelState.DISCONNECTED))
    }
}
