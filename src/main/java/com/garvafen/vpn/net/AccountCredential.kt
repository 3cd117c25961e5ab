package com.garvafen.vpn.net

/**
 * Credential for an account: the token and the account's username.
 *
 * @property token  The account token.
 * @property username  The account's username.
 */
data class AccountCredential(
    val token: String,
    val username: String,
)
