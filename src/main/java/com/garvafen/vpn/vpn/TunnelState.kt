package com.garvafen.vpn.vpn

/**
 * 隧道状态机，供 UI 展示与服务协调。
 */
enum class TunnelState {
    /**
     * VpnBus treats every state except DISCONNECTED as active.
     */
    DISCONNECTED,      // 未连接
    CONNECTING,        // 连接中
    AUTHENTICATING,    // 认证中
    CONFIGURING,       // 配置中
    CONNECTED,         // 已连接
    DISCONNECTING      // 正在断开
}
