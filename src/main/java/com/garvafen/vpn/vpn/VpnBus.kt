/*
 * Publishes tunnel state as a StateFlow and the current TrafficStats through an atomic reference.
 * publish derives active and error from the tunnel state and message. publishFailure forces
 * DISCONNECTED with an error, and markServiceStopped and reset clear the state. Each update
 * replaces the whole State, so observers never see a half-changed value.
 */
package com.garvafen.vpn.vpn

import com.garvafen.vpn.model.SessionInfo

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 隧道状态总线：用进程内单例承载隧道状态与流量计数，供界面观察。
 */
object VpnBus {

    data class State(
        val tunnel: TunnelState = TunnelState.DISCONNECTED,
        val message: String = "未连接",
        val session: SessionInfo? = null,
        // 隧道是否处于非 DISCONNECTED 状态。
        val active: Boolean = false,
        // 错误消息：隧道非预期断开或连接失败时赋值，其余情况为空。
        val error: String? = null
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    // 当前隧道的流量计数（可为空）；无锁原子计数，界面按需读取。
    private val _stats = AtomicReference<TrafficStats?>(null)
    val stats: TrafficStats? get() = _stats.get()

    internal fun publish(tunnel: TunnelState, message: String, session: SessionInfo?, stats: TrafficStats?) {
        _stats.set(stats)
        // 视为“非预期断开”的条件：已回到 DISCONNECTED，且不是用户主动断开流程自己产生的消息。
        val unexpected = tunnel == TunnelState.DISCONNECTED &&
            !message.startsWith("已主动断开")
        _state.value = State(
            tunnel = tunnel,
            message = message,
            session = session,
            active = tunnel != TunnelState.DISCONNECTED,
            error = if (unexpected) message else null
        )
    }

    /** 连接失败：状态回到 DISCONNECTED，并带上错误消息。 */
    internal fun publishFailure(message: String) {
        _stats.set(null)
        _state.value = State(
            tunnel = TunnelState.DISCONNECTED,
            message = message,
            session = null,
            active = false,
            error = message
        )
    }

    /** 服务停止时调用：清除活动状态与流量计数，但不产生错误消息。 */
    fun markServiceStopped() {
        // The state is replaced only while active, so an error already held in a DISCONNECTED
        // state survives the service stop.
        if (_state.value.active) _state.value = State()
        _stats.set(null)
    }

    fun reset() {
        _stats.set(null)
        _state.value = State()
    }
}
