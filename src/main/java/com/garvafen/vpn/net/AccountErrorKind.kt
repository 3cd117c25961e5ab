package com.garvafen.vpn.net

/** Why an account call failed; callers can branch on this. */
enum class AccountErrorKind {
    NETWORK,

    /**
     * This and FORBIDDEN both make AccountError.tokenDead true.
     */
    UNAUTHORIZED,

    FORBIDDEN,

    CONFLICT,

    RATE_LIMITED,

    /** A field failed validation (see [AccountError.field]). */
    BAD_REQUEST,

    SERVER,
}
