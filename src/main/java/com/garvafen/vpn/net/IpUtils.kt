package com.garvafen.vpn.net

/**
 * IpUtils — IPv4 子网掩码 ↔ 前缀长的换算，以及 IPv4 字面量判定。仅 IPv4。
 */
object IpUtils {

    /**
     * 点分子网掩码 → 前缀长。仅支持 IPv4 连续掩码（高位连续的 1）。
     * 0...32 有效；非 IPv4 / 格式错 / 空 / 非连续 / 越界则返回 null（调用方按需保守回退）。
     */
    fun maskToPrefix(mask: String?): Int? {
        // trim 空白后按 "." 拆四段。
        val parts = (mask ?: "").trim().split('.')
        // Null, blank or wrongly split text yields fewer or more than four parts and is rejected.
        if (parts.size != 4) return null
        var value = 0L
        for (p in parts) {
            val octet = p.toIntOrNull() ?: return null          // 非数字段
            if (octet !in 0..255) return null                   // 越 0...255
            value = value shl 8 or octet.toLong()
        }
        // 校验：1 的位必须全在高位，即取反后应是低位连续的 1（形如 2^n-1）。
        val inverted = value.inv() and 0xFFFFFFFFL
        if (inverted and (inverted + 1) != 0L) return null
        // 前缀长 = 掩码中 1 的个数。
        var bits = 0
        var v = value
        while (v != 0L) { bits += (v and 1L).toInt(); v = v shr 1 }
        return bits
    }

    /** 前缀长 → 点分子网掩码。 */
    fun prefixToMask(prefix: Int): String {
        val p = prefix.coerceIn(0, 32)
        // With p=24 the mask is 0xFFFFFF00, which is 255.255.255.0.
        val mask: Long = if (p == 0) 0L else (0xFFFFFFFFL shl (32 - p)) and 0xFFFFFFFFL
        return "${(mask shr 24) and 0xFF}.${(mask shr 16) and 0xFF}.${(mask shr 8) and 0xFF}.${mask and 0xFF}"
    }

    /**
     * 这串文本是否是一个 IPv4 **字面量**（四段、各段纯数字、0...255、不带 0 前导）？
     */
    fun isIpv4Literal(text: String?): Boolean {
        val parts = (text ?: "").trim().split('.')
        if (parts.size != 4) return false
        return parts.all { p ->
            p.isNotEmpty() && p.length <= 3 && (p.length == 1 || p[0] != '0') &&
                (p.toIntOrNull() ?: -1) in 0..255
        }
    }
}
