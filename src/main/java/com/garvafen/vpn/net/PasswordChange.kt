package com.garvafen.vpn.net

/**
 * PasswordChange —— 改密成功的返回值。
 *
 * @property revokedTokens 连带吊销的 token 数量。
 * @property currentDeviceKept 本机登录状态是否被保留。
 */
data class PasswordChange(val revokedTokens: Int, val currentDeviceKept: Boolean)
