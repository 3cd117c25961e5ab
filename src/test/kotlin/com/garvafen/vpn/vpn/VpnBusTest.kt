/*
 * Checks how VpnBus keeps its error: a disconnect the user asked for leaves none, while any other
 * disconnect keeps its message. The error survives markServiceStopped, but stopping during a live
 * state resets everything and clears the stats.
 */
package com.garvafen.vpn.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VpnBusTest {
    @Test
    fun onlyAnUnrequestedDisconnectCarriesAnErrorThatOutlivesTheService() {
        VpnBus.publish(TunnelState.CONNECTED, "已连接 · 10.8.0.2", null, TrafficStats())
        assertTrue(VpnBus.state.value.active)
        assertNull(VpnBus.state.value.error)
        VpnBus.publish(TunnelState.DISCONNECTED, "已主动断开", null, null)
        assertNull(VpnBus.state.value.error)
        VpnBus.publish(TunnelState.DISCONNECTED, "服务端已关闭连接", null, null)
        assertEquals("服务端已关闭连接", VpnBus.state.value.error)
        assertFalse(VpnBus.state.value.active)
        // The service stopping after a failure keeps the failure message visible.
        VpnBus.markServiceStopped()
        assertEquals("服务端已关闭连接", VpnBus.state.value.error)
        VpnBus.publish(TunnelState.CONNECTING, "正在连接", null, TrafficStats())
        // Stopping from a live state returns State() to its defaults.
        VpnBus.markServiceStopped()
        assertEquals(VpnBus.State(), VpnBus.state.value)
        assertNull(VpnBus.stats)
    }
}
