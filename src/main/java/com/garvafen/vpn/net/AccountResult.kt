package com.garvafen.vpn.net

/**
 * Result of an account API call: either a [Success] carrying a value, or a
 * [Failure] carrying an [AccountError]. A sealed type so callers can
 * exhaustively branch with `when`.
 *
 * @param T  The success payload type.
 */
sealed class AccountResult<out T> {
    /** The call succeeded and produced [value]. */
    data class Success<T>(val value: T) : AccountResult<T>()

    /** The call failed with [error]. */
    data class Failure(val error: AccountError) : AccountResult<Nothing>()

    /** True when this is a [Success]. */
    val ok: Boolean get() = this is Success

    /** The [AccountError] if this is a [Failure], else null. */
    val errorOrNull: AccountError? get() = (this as? Failure)?.error

    /** The payload if this is a [Success], else null. */
    val valueOrNull: T? get() = (this as? Success<T>)?.value
}
