package com.garvafen.vpn.net

/**
 * Failure is AccountResult<Nothing>, so it passes through unchanged as AccountResult<R>; transform
 * never runs.
 */
private inline fun <T, R> AccountResult<T>.flatMap(transform: (T) -> AccountResult<R>): AccountResult<R> =
    when (this) {
        is AccountResult.Success -> transform(value)
        is AccountResult.Failure -> this
    }

private inline fun <T, R> AccountResult<T>.map(transform: (T) -> R): AccountResult<R> =
    when (this) {
        is AccountResult.Success -> AccountResult.Success(transform(value))
        is AccountResult.Failure -> this
    }
