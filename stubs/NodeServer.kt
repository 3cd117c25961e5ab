// Stand-in for the real VPN node server; tests and local runs only. TLS on 127.0.0.1 with a
// self-signed localhost certificate, the app's frame protocol, token auth, PING/PONG, ICMP echo.
package com.garvafen.vpn.stubs

import com.garvafen.vpn.net.FrameProtocol
import com.garvafen.vpn.net.FrameType
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class NodeServer(val port: Int, tokens: Set<String>) {
    /** Accepted access tokens; a test may add or remove some. */
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { addAll(tokens) }

    /** Types of the frames received after a successful auth, in arrival order. */
    val received = LinkedBlockingQueue<FrameType>()

    /** While set, sessions stop reading, as a congested node does. */
    @Volatile
    var paused = false

    private val sessions = ConcurrentHashMap.newKeySet<Session>()
    private var server: ServerSocket? = null

    private class Session(val socket: Socket, val ip: String) {
        private val out: OutputStream = socket.getOutputStream()

        fun send(type: FrameType, payload: ByteArray) =
            synchronized(this) { FrameProtocol.writeFrame(out, type, payload) }
    }

    fun start() {
        val socket = serverContext().serverSocketFactory
            .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        server = socket
        thread(name = "node-stand-in-accept", isDaemon = true) {
            while (true) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(name = "node-stand-in-client", isDaemon = true) { serve(client) }
            }
        }
    }

    fun stop() {
        runCatching { server?.close() }
        sessions.forEach { runCatching { it.socket.close() } }
    }

    /** Sends DISCONNECT([message]) to every connected client and closes them. */
    fun disconnectAll(message: String) {
        for (session in sessions) {
            runCatching { session.send(FrameType.DISCONNECT, message.toByteArray(Charsets.UTF_8)) }
            runCatching { session.socket.close() }
        }
    }

    private fun serve(socket: Socket) {
        var session: Session? = null
        try {
            val input = socket.getInputStream()
            val first = FrameProtocol.readFrame(input) ?: return
            val token = if (first.type != FrameType.AUTH_REQUEST) null else
                runCatching { JSONObject(String(first.payload, Charsets.UTF_8)).optString("token") }.getOrNull()
            val accepted = token != null && token in tokens
            session = if (accepted) allocate(socket) else null
            if (session == null) {
                val reason = if (accepted) "地址池已满" else "接入令牌无效"
                val reply = JSONObject().put("ok", false).put("message", reason)
                val bytes = reply.toString().toByteArray(Charsets.UTF_8)
                FrameProtocol.writeFrame(socket.getOutputStream(), FrameType.AUTH_RESPONSE, bytes)
                return
            }
            val sessionId = ByteArray(8).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
            val reply = JSONObject().put("ok", true).put("assignedIP", session.ip)
                .put("netmask", "255.255.255.0").put("gateway", "10.8.0.1")
                .put("dns", JSONArray(listOf("1.1.1.1", "8.8.8.8"))).put("mtu", 1400).put("sessionID", sessionId)
            session.send(FrameType.AUTH_RESPONSE, reply.toString().toByteArray(Charsets.UTF_8))
            while (true) {
                while (paused) Thread.sleep(10)
                val frame = FrameProtocol.readFrame(input) ?: break
                frame.type?.let(received::add)
                when (frame.type) {
                    FrameType.PING -> session.send(FrameType.PONG, ByteArray(0))
                    // Only ICMP echo requests are answered; other packets are dropped.
                    FrameType.DATA -> echoReply(frame.payload)?.let { session.send(FrameType.DATA, it) }
                    FrameType.DISCONNECT -> break
                    else -> {}
                }
            }
        } catch (_: Exception) {
            // Broken or closed link: the session just ends.
        } finally {
            session?.let(sessions::remove)
            runCatching { socket.close() }
        }
    }

    /** Takes the first free address of 10.8.0.2..254, or null when all are in use. */
    private fun allocate(socket: Socket): Session? = synchronized(sessions) {
        val ip = (2..254).map { "10.8.0.$it" }.firstOrNull { ip -> sessions.none { it.ip == ip } }
        ip?.let { Session(socket, it).also(sessions::add) }
    }

    companion object {
        private const val PASSWORD = "changeit"

        /** A server on the port of the seed's nodes, accepting their tokens. */
        fun fromSeed(seed: Seed = Seed.load()): NodeServer {
            val ports = seed.nodes.map { it.port }.toSet()
            require(ports.size == 1) { "seed nodes must share one port, found $ports" }
            return NodeServer(ports.single(), seed.nodes.map { it.token }.toSet())
        }

        /** The reply to an IPv4 ICMP echo request, or null when [packet] is something else. */
        fun echoReply(packet: ByteArray): ByteArray? {
            if (packet.size < 20 || packet[0].toInt() shr 4 != 4) return null
            val headerLength = (packet[0].toInt() and 0x0F) * 4
            val total = ((packet[2].toInt() and 0xFF) shl 8) or (packet[3].toInt() and 0xFF)
            if (packet[9].toInt() != 1 || headerLength < 20 || total > packet.size) return null
            if (total < headerLength + 8 || packet[headerLength].toInt() != 8) return null
            val reply = packet.copyOf(total)
            packet.copyInto(reply, 12, 16, 20)
            packet.copyInto(reply, 16, 12, 16)
            reply[headerLength] = 0
            writeChecksum(reply, headerLength + 2, headerLength, total)
            writeChecksum(reply, 10, 0, headerLength)
            return reply
        }

        /** Zeroes the 16-bit field at [at], then stores the internet checksum of [from] until [to] there. */
        private fun writeChecksum(bytes: ByteArray, at: Int, from: Int, to: Int) {
            bytes[at] = 0
            bytes[at + 1] = 0
            var sum = 0L
            for (i in from until to step 2) {
                val low = if (i + 1 < to) bytes[i + 1].toInt() and 0xFF else 0
                sum += ((bytes[i].toInt() and 0xFF) shl 8) or low
            }
            while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
            val value = sum.inv().toInt() and 0xFFFF
            bytes[at] = (value shr 8).toByte()
            bytes[at + 1] = value.toByte()
        }

        /** The key store at javax.net.ssl.trustStore, generated with keytool on first use. */
        @Synchronized
        private fun keyStoreFile(): File {
            val path = System.getProperty("javax.net.ssl.trustStore")
                ?: error("javax.net.ssl.trustStore is not set; it names the node stand-in's key store")
            val file = File(path)
            if (!file.exists()) {
                file.absoluteFile.parentFile.mkdirs()
                val process = ProcessBuilder(
                    File(System.getProperty("java.home"), "bin/keytool").path,
                    "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", path, "-storepass", PASSWORD, "-keypass", PASSWORD,
                ).redirectErrorStream(true).start()
                val output = process.inputStream.bufferedReader().readText()
                check(process.waitFor() == 0 && file.exists()) { "keytool failed: $output" }
            }
            return file
        }

        private fun serverContext(): SSLContext {
            val store = KeyStore.getInstance("PKCS12")
            keyStoreFile().inputStream().use { store.load(it, PASSWORD.toCharArray()) }
            val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
            keys.init(store, PASSWORD.toCharArray())
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }
    }
}
