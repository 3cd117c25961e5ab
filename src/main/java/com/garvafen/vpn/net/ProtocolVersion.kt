/*
 * Holds the control protocol version as a compile-time constant.
 */
package com.garvafen.vpn.net

/**
 * ProtocolVersion —— 控制协议版本号。
 */
object ProtocolVersion {
    const val VALUE = 1
}
