/*
 * Four membership states, running from permanent through active and expiring to expired.
 */
package com.garvafen.vpn.model

enum class MembershipState {
    PERMANENT,
    ACTIVE,
    EXPIRING,
    EXPIRED,
}
