package com.garvafen.vpn.net

/**
 * The server's auth reply.
 *
 * @property ok         True when the server authorised the session.
 * @property message    Reason text, if any.
 * @property assignedIp Assigned tunnel IP, if any.
 * @property netmask    Tunnel netmask paired with [assignedIp].
 * @property gateway    Tunnel gateway address.
 * @property dns        DNS servers for the tunnel.
 * @property mtu        Tunnel MTU.
 * @property sessionId  Server-assigned session identifier, if any.
 */
data class AuthResponse(
    val ok: Boolean,
    val message: String?,
    val assignedIp: String?,
    val netmask: String?,
    val gateway: String?,
    val dns: List<String>,
    val mtu: Int,
    val sessionId: String?,
)
