package com.garvafen.vpn.net

/**
 * A failed account API call, carrying enough detail for a caller to
 * branch on *why* it failed and show a message.
 *
 * @property kind  Failure category; see [AccountErrorKind].
 * @property message  Message describing the failure.
 * @property field  The offending field, if any; empty otherwise.
 * @property statusCode  Status code of the failure; `0` when none is known.
 */
data class AccountError(
    val kind: AccountErrorKind,
    val message: String,
    val field: String = "",
    val statusCode: Int = 0,
) {
    /** True when [kind] is [AccountErrorKind.UNAUTHORIZED] or [AccountErrorKind.FORBIDDEN]. */
    val tokenDead: Boolean get() = kind == AccountErrorKind.UNAUTHORIZED || kind == AccountErrorKind.FORBIDDEN
}
