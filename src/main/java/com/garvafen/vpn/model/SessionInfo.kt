/*
 * Holds the tunnel parameters for one session. The netmask default is computed once from
 * prefixLength at construction.
 */
package com.garvafen.vpn.model

import com.garvafen.vpn.net.IpUtils

/**
 * 隧道会话参数。
 */
data class SessionInfo(
    val sessionId: String,
    val assignedIp: String,
    val prefixLength: Int,
    val gateway: String,
    val dns: List<String>,
    val mtu: Int,
    /** 本次建链使用的服务端地址。 */
    val serverAddress: String,
    /** prefixLength 对应的点分掩码（默认由 IpUtils.prefixToMask 计算）。 */
    val netmask: String = IpUtils.prefixToMask(prefixLength),
) {
    val cidr: String get() = "$assignedIp/$prefixLength"

    /** DNS 展示文本：服务端未下发时给占位。 */
    val dnsText: String get() = if (dns.isEmpty()) "（未下发）" else dns.joinToString(", ")

    companion object {
        const val DEFAULT_MTU = 1400
    }
}
