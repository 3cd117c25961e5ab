/*
 * Account details from the server. The clock offset is server time minus local time, so it is
 * positive when the server runs ahead.
 */
package com.garvafen.vpn.model

data class AccountProfile(
    val username: String,
    val membershipExpiresAtMillis: Long?,
    val serverTimeMillis: Long,
    val serverVersion: String,
) {
    fun clockOffsetMillis(localNowMillis: Long): Long {
        return serverTimeMillis - localNowMillis
    }
}
