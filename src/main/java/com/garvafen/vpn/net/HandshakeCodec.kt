/*
 * Turns an AuthRequest into the UTF-8 JSON payload of the auth request frame and parses the
 * server's JSON reply into an AuthResponse, reading missing or empty string fields as null and
 * unparsable JSON as a ProtocolException.
 */
package com.garvafen.vpn.net

import org.json.JSONObject

/**
 * HandshakeCodec —— 认证这一轮的帧体编解码：请求→[AuthRequest]、应答→[AuthResponse]。
 *
 * JSON 编解码：未知字段忽略；`dns` 跳过空串元素；`mtu` 缺省即 0。
 */
object HandshakeCodec {

    /** 把 [AuthRequest] 编码为 JSON 字节（payload）。 */
    fun encode(request: AuthRequest): ByteArray {
        val json = JSONObject()
        json.put("version", request.version)
        json.put("token", request.token)
        // wantIP and clientID are written only when non-null, so an absent value omits the key
        // instead of sending JSON null.
        request.wantIp?.let { json.put("wantIP", it) }
        request.clientId?.let { json.put("clientID", it) }
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * 从 JSON 载荷解码 [AuthResponse]。载荷非法 JSON 时抛 [ProtocolException]。
     */
    fun decodeResponse(payload: ByteArray): AuthResponse {
        val json = try {
            // Any parse failure, including a top level that is not an object, is rethrown as
            // ProtocolException carrying the parser's message.
            JSONObject(String(payload, Charsets.UTF_8))
        } catch (e: Exception) {
            // JSON 解析失败 → 视为协议不兼容。
            throw ProtocolException("服务端返回的认证应答不是合法 JSON：${e.message}")
        }

        // dns：缺省/非数组 → 空列表。
        val dns = mutableListOf<String>()
        val dnsArray = json.optJSONArray("dns")
        if (dnsArray != null) {
            for (i in 0 until dnsArray.length()) {
                // 空串元素跳过。
                val element = dnsArray.optString(i, "")
                if (element.isNotEmpty()) dns.add(element)
            }
        }

        // ok defaults to false, so a reply without it reads as a rejection; mtu defaults to 0 when
        // absent.
        return AuthResponse(
            ok = json.optBoolean("ok", false),
            message = json.optString("message").takeIf { it.isNotEmpty() },
            assignedIp = json.optString("assignedIP").takeIf { it.isNotEmpty() },
            netmask = json.optString("netmask").takeIf { it.isNotEmpty() },
            gateway = json.optString("gateway").takeIf { it.isNotEmpty() },
            dns = dns,
            mtu = json.optInt("mtu", 0),
            sessionId = json.optString("sessionID").takeIf { it.isNotEmpty() },
        )
    }
}
