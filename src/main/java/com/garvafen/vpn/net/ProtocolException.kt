package com.garvafen.vpn.net

/**
 * 协议错误：线格式解析失败 / 载荷非法 JSON / 长度超限。
 */
class ProtocolException(message: String) : Exception(message)
