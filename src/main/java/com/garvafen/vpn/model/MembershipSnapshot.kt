/*
 * Pairs a nullable membership expiry time with the server clock offset.
 */
package com.garvafen.vpn.model

data class MembershipSnapshot(
    val expiresAtMillis: Long?,
    val serverClockOffsetMillis: Long,
)
