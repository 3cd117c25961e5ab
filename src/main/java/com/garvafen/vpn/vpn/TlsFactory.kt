/*
 * Wraps a connected TCP socket in TLS and returns it only after the handshake and a hostname check
 * pass. One lazily built SSLContext serves every call. Each call narrows the protocols to TLS 1.2
 * and 1.3, offers ALPN on Android 10 and later, then runs the handshake. A hostname mismatch
 * closes the socket and throws.
 */
package com.garvafen.vpn.vpn

import android.os.Build

import com.garvafen.vpn.AppLog

import java.io.IOException
import java.net.Socket
import java.security.SecureRandom

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket

/**
 * TLS over TCP 使用的 SSLContext 工厂。
 *
 * 使用系统默认的证书校验，并在握手后校验服务端主机名。
 */
object TlsFactory {
    /**
     * 握手时声明的 ALPN 协议列表。
     */
    private val APPLICATION_PROTOCOLS = arrayOf("h2", "http/1.1")

    private val sslContext: SSLContext by lazy {
        SSLContext.getInstance("TLS").apply {
            init(null, null, SecureRandom())
        }
    }

    @Throws(IOException::class)
    fun wrap(socket: Socket, host: String): SSLSocket {
        // Passing autoClose as true means closing the TLS socket also closes the wrapped TCP
        // socket.
        val sslSocket = sslContext.socketFactory.createSocket(
            socket, host, socket.port, true
        ) as SSLSocket

        val modernProtocols = sslSocket.supportedProtocols.filter {
            it == "TLSv1.2" || it == "TLSv1.3"
        }.toTypedArray()
        // If the socket supports neither version, the filter returns an empty array, and the
        // socket keeps its current protocols instead of being left with none.
        sslSocket.enabledProtocols = modernProtocols.ifEmpty { sslSocket.enabledProtocols }

        // 设置 ALPN 失败时只记录日志，不阻断连接。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                val parameters = sslSocket.sslParameters
                parameters.applicationProtocols = APPLICATION_PROTOCOLS
                sslSocket.sslParameters = parameters
            }.onFailure {
                AppLog.debug("设置 ALPN 失败（不影响连接）：${it.message}")
            }
        }

        sslSocket.startHandshake()
        // The SSL socket does not check the hostname itself, so the default HTTPS verifier
        // compares host against the certificate from the completed session.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.session)) {
            runCatching { sslSocket.close() }
            throw SSLPeerUnverifiedException("服务端证书与主机名不匹配：$host")
        }
        return sslSocket
    }
}
