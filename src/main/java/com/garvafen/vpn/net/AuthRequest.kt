package com.garvafen.vpn.net

/**
 * Authentication request sent to the server.
 *
 * @property token    Credential.
 * @property version  Protocol version; defaults to 1.
 * @property wantIp   Optional requested IP address; null when none is requested.
 * @property clientId Optional client instance identifier.
 */
data class AuthRequest(
    val token: String,
    val version: Int = ProtocolVersion.VALUE,
    val wantIp: String? = null,
    val clientId: String? = null,
)
