/*
 * Maps the one-byte frame type on the wire to an enum constant and back, and gives each type a
 * fixed log name; any byte outside the ten listed codes resolves to null, which
 * FrameProtocol.readFrame keeps beside the raw code.
 */
package com.garvafen.vpn.net

/**
 * 帧类型：每帧开头 1 字节。
 *
 * 未知帧类型读作 **null**（前向兼容）。
 */
enum class FrameType(val code: Int) {
    /** 认证请求 = 1。 */
    AUTH_REQUEST(0x01),

    /** 认证响应 = 2。 */
    AUTH_RESPONSE(0x02),

    /** 数据 = 3。 */
    DATA(0x03),

    /** 心跳 = 4。 */
    PING(0x04),

    /** 心跳响应 = 5。 */
    PONG(0x05),

    /** 断开 = 6。 */
    DISCONNECT(0x06),

    /** 流开启 = 7。 */
    STREAM_OPEN(0x07),

    /** 流接受 = 8。 */
    STREAM_ACCEPT(0x08),

    /** 流数据 = 9。 */
    STREAM_DATA(0x09),

    /** 流关闭 = 10。 */
    STREAM_CLOSE(0x0A);

    companion object {
        /**
         * Built once from entries and looked up by code, so fromCode(0x0B) or fromCode(0) returns
         * null.
         */
        private val byCode: Map<Int, FrameType> = entries.associateBy { it.code }

        /** 由原始字节构造；未知字节返回 null（前向兼容）。 */
        fun fromCode(code: Int): FrameType? = byCode[code]

        /** 帧的稳定、有界文本名；未知/前向型记 "UNKNOWN"。 */
        fun nameOf(type: FrameType?): String = when (type) {
            AUTH_REQUEST -> "AUTH_REQ"
            AUTH_RESPONSE -> "AUTH_RESP"
            DATA -> "DATA"
            PING -> "PING"
            PONG -> "PONG"
            DISCONNECT -> "DISCONNECT"
            STREAM_OPEN -> "STREAM_OPEN"
            STREAM_ACCEPT -> "STREAM_ACCEPT"
            STREAM_DATA -> "STREAM_DATA"
            STREAM_CLOSE -> "STREAM_CLOSE"
            // The null branch keeps this when exhaustive without an else, so adding a constant
            // fails compilation until it gets a name here.
            null -> "UNKNOWN"
        }
    }
}
