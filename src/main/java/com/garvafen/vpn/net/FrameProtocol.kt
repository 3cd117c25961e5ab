package com.garvafen.vpn.net

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

/**
 * VPN 帧协议编解码。
 *
 * 线格式（大端，逐字节定死）：
 * ```
 * +--------+-------------------------+----------------------+
 * | Type   | Length                  | Payload              |
 * | 1 byte | 4 bytes，大端，uint32    | Length 字节（可为 0） |
 * +--------+-------------------------+----------------------+
 * ```
 *
 * 解码器按 [HEADER_SIZE] 的 5 字节帧头确定帧边界。
 *
 * 安全约束：[readFrame] 在分配 payload 之前就校验长度，超过 [MAX_PAYLOAD]
 * 立即抛 [ProtocolException]——对端声明的长度不可信，绝不能据此分配内存（防 OOM 拒绝服务）。
 */
object FrameProtocol {

    /** 单帧 payload 最大长度：65536 字节。 */
    const val MAX_PAYLOAD = 65536

    /** 帧头固定 5 字节：Type(1) + Length(4)。 */
    const val HEADER_SIZE = 5

    /**
     * 写出一帧（整帧写入 + flush）。payload 超过 [MAX_PAYLOAD] 时抛 [ProtocolException]，
     * 长度检查在任何字节写出之前完成——不会发出一半坏帧。
     */
    fun writeFrame(out: OutputStream, type: FrameType, payload: ByteArray) {
        // The size check runs before anything is allocated or written, so an oversized payload
        // leaves the stream untouched.
        if (payload.size > MAX_PAYLOAD) {
            throw ProtocolException(
                "载荷 ${payload.size} 字节超过上限 $MAX_PAYLOAD 字节",
            )
        }
        val frame = ByteArray(HEADER_SIZE + payload.size)
        frame[0] = type.code.toByte()
        // Always fits in the uint32 field because the size is at most 65536. For example, 300
        // bytes gives 00 00 01 2C.
        writeUInt32BE(frame, 1, payload.size.toLong())
        // payload 从第 5 字节起（HEADER_SIZE 偏移）。
        payload.copyInto(frame, destinationOffset = HEADER_SIZE)
        out.write(frame)
        // Flushing only after the whole frame is written keeps a partial frame from sitting unsent
        // in a buffered stream.
        out.flush()
    }

    /**
     * 从流读取一帧。
     *
     * - 正常关闭：在**任何帧头字节之前**就读到流尾 → 返回 null（而非抛异常）。
     * - 长度非法（> [MAX_PAYLOAD]）：抛 [ProtocolException]。
     * - 流在帧中途被关闭：抛 [EOFException]。
     */
    fun readFrame(input: InputStream): Frame? {
        val header = ByteArray(HEADER_SIZE)
        // Only the header read tolerates end of stream at zero bytes. That is how a clean close
        // becomes null instead of an error.
        if (!readFully(input, header, HEADER_SIZE, tolerateImmediateEof = true)) {
            // 一个字节都没读到就是干净的流尾（对端正常关闭）。
            return null
        }
        val typeCode = header[0].toInt() and 0xFF
        val length = readUInt32BE(header, 1)

        // length is a Long, so values up to 2^32-1 compare without sign wraparound. Rejecting here
        // also guarantees that toInt below cannot overflow.
        if (length > MAX_PAYLOAD) {
            // 在分配任何缓冲区之前拒绝——length 来自对端，不可信。
            throw ProtocolException(
                "对端声明的载荷长度 $length 字节超过上限 $MAX_PAYLOAD 字节",
            )
        }

        val payload = if (length == 0L) {
            ByteArray(0)
        } else {
            val buf = ByteArray(length.toInt())
            if (!readFully(input, buf, buf.size, tolerateImmediateEof = false)) {
                throw EOFException("读取载荷时连接被关闭（期望 ${buf.size} 字节）")
            }
            buf
        }
        // An unknown code still yields a Frame, with type null and the raw byte kept in code.
        return Frame(FrameType.fromCode(typeCode), typeCode, payload)
    }

    /**
     * 读满 [length] 字节。返回 true 表示达到期望长度。
     *
     * [tolerateImmediateEof]：已读字节数为 0 时就遇到流尾——若允许，返回 false（正常关闭）；
     * 否则（帧中途被关）抛 [EOFException]。
     */
    private fun readFully(
        input: InputStream,
        buffer: ByteArray,
        length: Int,
        tolerateImmediateEof: Boolean,
    ): Boolean {
        var total = 0
        while (total < length) {
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or read returns -1.
            val n = input.read(buffer, total, length - total)
            if (n < 0) {
                if (total == 0 && tolerateImmediateEof) {
                    return false
                }
                throw EOFException("连接在读到 $total/$length 字节时被关闭")
            }
            total += n
        }
        return true
    }

    /** 把 [value]（0...2^32-1）按大端写入 [target] 从 [offset] 起的 4 字节。 */
    fun writeUInt32BE(target: ByteArray, offset: Int, value: Long) {
        target[offset] = ((value ushr 24) and 0xFF).toByte()
        target[offset + 1] = ((value ushr 16) and 0xFF).toByte()
        target[offset + 2] = ((value ushr 8) and 0xFF).toByte()
        target[offset + 3] = (value and 0xFF).toByte()
    }

    /** 从 [source] 在 [offset] 起读取 4 字节（大端）得到 uint32，返回 Long 以免有符号问题。 */
    fun readUInt32BE(source: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 4) {
            // Masking with 0xFF stops sign extension. Byte 0x80 adds 128, not -128.
            value = (value shl 8) or (source[offset + i].toLong() and 0xFF)
        }
        return value
    }

    /**
     * 一帧。[type] 是命令枚举——**未知/前向帧类型为 null**。
     * [code] 是 wire 上的原始类型字节（<= 0x0A 时与 [type] 的 ordinal+1 等值）。见 [FrameType]。
     */
    data class Frame(val type: FrameType?, val code: Int, val payload: ByteArray) {
        /**
         * type is not compared because it is derived from code. Payload bytes are compared by
         * content, not by reference.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Frame) return false
            return code == other.code && payload.contentEquals(other.payload)
        }

        override fun hashCode(): Int = 31 * code + payload.contentHashCode()
    }
}
