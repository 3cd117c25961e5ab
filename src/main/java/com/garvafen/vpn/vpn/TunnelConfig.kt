package com.garvafen.vpn.vpn

/**
 * 隧道连接配置：服务端地址、端口与会话 token。
 */
data class TunnelConfig(
    val serverHost: String,
    val serverPort: Int,
    val token: String,
    // —— 握手超时（毫秒） ——
    val handshakeTimeoutMs: Int = 20_000,
    // —— 保活间隔（毫秒） ——
    val pingIntervalMs: Long = 25_000
)
