/*
 * Runs one VPN client session: it opens a protected TCP socket, upgrades it to TLS, authenticates
 * with a token to obtain a virtual address, opens the TUN device and then moves packets both ways
 * until something stops it. run() drives the states CONNECTING, AUTHENTICATING, CONFIGURING and
 * CONNECTED, and always ends with DISCONNECTING and DISCONNECTED reported through onState. Four
 * daemon loop threads share sendQueue, whose frames only writeLoop writes, and the stopRequested
 * flag. The first loop to end, or requestDisconnect, puts a reason into the single-slot stopReason
 * queue, which wakes runLoops. teardown then releases the links exactly once, guarded by tornDown.
 */
package com.garvafen.vpn.vpn

import android.os.Build
import com.garvafen.vpn.AppLog
import com.garvafen.vpn.model.SessionInfo
import com.garvafen.vpn.net.AuthRequest
import com.garvafen.vpn.net.AuthResponse
import com.garvafen.vpn.net.FrameProtocol
import com.garvafen.vpn.net.FrameType
import com.garvafen.vpn.net.HandshakeCodec
import com.garvafen.vpn.net.IpUtils
import com.garvafen.vpn.net.ProtocolException
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * run() blocks until the session ends. requestDisconnect is meant for another thread.
 * protectSocket keeps the tunnel socket out of VPN routing, and openTun builds the TUN streams
 * from the negotiated session.
 */
class TunnelEngine(
  private val config: TunnelConfig,
  private val stats: TrafficStats,
  private val protectSocket: (Socket) -> Boolean,
  private val onState: (TunnelState, String) -> Unit,
  private val openTun: (SessionInfo) -> TunStreams,
) {
  @Volatile
  var state: TunnelState = TunnelState.DISCONNECTED
    private set
  val currentSession: SessionInfo? get() = session
  /**
   * Its producers are tunReadLoop (DATA), tunnelReadLoop (PONG) and pingLoop (PING), and its only
   * consumer is writeLoop. When it is full, enqueueFrame drops the oldest entry.
   */
  private val sendQueue = ArrayBlockingQueue<OutboundMessage>(SEND_QUEUE_SIZE)
  /**
   * Serializes frame writes so the disconnect notice cannot interleave its bytes with a frame that
   * writeLoop is writing.
   */
  private val writeLock = Any()
  private val stopRequested = AtomicBoolean(false)
  /**
   * Its capacity is one, so the first offer wins and later offers fail. runLoops blocks on take()
   * until a reason arrives.
   */
  private val stopReason = ArrayBlockingQueue<String>(1)
  private val tornDown = AtomicBoolean(false)

  @Volatile
  private var session: SessionInfo? = null
  @Volatile
  private var socket: Socket? = null
  @Volatile
  private var tlsSocket: SSLSocket? = null
  @Volatile
  private var tlsInput: InputStream? = null
  @Volatile
  private var tlsOutput: OutputStream? = null
  @Volatile
  private var tun: TunStreams? = null

  /**
   * Any InterruptedException is reported as a user disconnect, and every other exception becomes a
   * readable reason through describeError. The finally block runs on every path.
   */
  fun run() {
    var reason = "已断开"
    try {
      emit(TunnelState.CONNECTING, "正在连接 ${config.serverHost}:${config.serverPort}")
      connectTransport()
      emit(TunnelState.AUTHENTICATING, "正在认证并申请虚拟地址")
      val info = authenticate()
      session = info
      emit(TunnelState.CONFIGURING, "正在创建并配置虚拟网卡")
      tun = openTun(info)
      stats.reset()
      emit(TunnelState.CONNECTED, "已连接 · ${info.assignedIp}")
      reason = runLoops()
    } catch (e: InterruptedException) {
      reason = "已主动断开"
    } catch (e: Exception) {
      reason = describeError(e)
      AppLog.error("连接失败", e)
    } finally {
      emit(TunnelState.DISCONNECTING, "正在清理")
      teardown()
      emit(TunnelState.DISCONNECTED, reason)
    }
  }

  /**
   * The compare-and-set makes the reason offer and the server notice happen once. closeQuietly
   * still runs on every call, and closing the sockets and TUN unblocks the loops' pending reads.
   */
  fun requestDisconnect() {
    if (stopRequested.compareAndSet(false, true)) {
      // Offered at once: a loop that sees the stop ends and would otherwise offer its own reason.
      stopReason.offer("已主动断开")
      AppLog.info("已请求断开连接")
      // The server is told before the links close below; teardown would find them closed.
      sendDisconnectNotice()
    }
    closeQuietly()
  }

  private fun connectTransport() {
    val endpoint = Socket()
    socket = endpoint
    try {
      endpoint.tcpNoDelay = true
      endpoint.keepAlive = true
      // A failed protect only logs a warning, and the connection attempt continues.
      if (!protectSocket(endpoint)) {
        AppLog.warn("未能把隧道 socket 从 VPN 路由中排除（protect 失败）；若随后立即失去全部网络，请检查是否已把本应用加入 VPN 的排除名单")
      }
      endpoint.connect(
        InetSocketAddress(config.serverHost, config.serverPort),
        config.handshakeTimeoutMs,
      )
    } catch (e: SocketTimeoutException) {
      closeQuietly(endpoint)
      throw IOException(
        "连接 ${config.serverHost}:${config.serverPort} 超时（${config.handshakeTimeoutMs / 1000} 秒）。" +
          "请确认服务端已启动、端口正确、且网络可达",
        e,
      )
    } catch (e: IOException) {
      closeQuietly(endpoint)
      throw IOException(
        "无法连接 ${config.serverHost}:${config.serverPort}（${e.message}）。" +
          "请确认节点里的地址与端口是否正确、服务端是否在运行",
        e,
      )
    }

    val tlsChannel = try {
      // wrap already runs the handshake, so its timeout is set on the socket first.
      endpoint.soTimeout = config.handshakeTimeoutMs
      TlsFactory.wrap(endpoint, config.serverHost)
    } catch (e: Exception) {
      closeQuietly(endpoint)
      throw IOException("TLS 初始化失败：${e.message}", e)
    }
    // The handshake runs under the connect timeout. The timeout is then reset to 0, so reads
    // during an idle session block instead of timing out, and pingLoop keeps traffic flowing.
    try {
      tlsChannel.soTimeout = config.handshakeTimeoutMs
      tlsChannel.startHandshake()
      tlsChannel.soTimeout = 0
      tlsInput = tlsChannel.inputStream
      tlsOutput = tlsChannel.outputStream
      tlsSocket = tlsChannel
      AppLog.info(
        "TLS 已建立：${tlsChannel.session.protocol}，套件 ${tlsChannel.session.cipherSuite}",
      )
    } catch (e: Exception) {
      closeQuietly(tlsChannel)
      closeQuietly(endpoint)
      throw IOException("TLS 握手失败：${e.message}。请检查网络是否被中间设备阻断", e)
    }
  }

  /**
   * Runs before the loops exist, so the request is written directly and exactly one frame is read
   * back. A null frame means the server closed the stream.
   */
  private fun authenticate(): SessionInfo {
    val request = AuthRequest(
      token = config.token,
      clientId = buildClientId(),
    )
    writeFrame(FrameType.AUTH_REQUEST, HandshakeCodec.encode(request))

    val input = tlsInput ?: throw IOException("TLS 连接尚未建立")
    val response = FrameProtocol.readFrame(input)
      ?: throw IOException("服务端在认证阶段关闭了连接")

    when (response.type) {
      FrameType.AUTH_RESPONSE -> {
        val result = HandshakeCodec.decodeResponse(response.payload)
        if (!result.ok) {
          throw IOException("服务端拒绝接入：${result.message ?: "未说明原因"}")
        }
        return buildSessionInfo(result)
      }
      else -> throw ProtocolException(
        "预期认证应答，实际收到 " + FrameType.nameOf(response.type),
      )
    }
  }

  /**
   * A netmask that cannot be converted falls back to prefix 24, and an mtu of 0 or below falls
   * back to SessionInfo.DEFAULT_MTU.
   */
  private fun buildSessionInfo(response: AuthResponse): SessionInfo {
    val ip = response.assignedIp
    if (ip.isNullOrBlank()) {
      throw ProtocolException("服务端未下发虚拟地址")
    }
    if (!IpUtils.isIpv4Literal(ip)) {
      throw ProtocolException("服务端下发的虚拟地址无法解析：$ip")
    }
    val info = SessionInfo(
      sessionId = response.sessionId.orEmpty(),
      assignedIp = ip,
      prefixLength = IpUtils.maskToPrefix(response.netmask) ?: 24,
      gateway = response.gateway.orEmpty(),
      dns = response.dns,
      mtu = response.mtu.takeIf { it > 0 } ?: SessionInfo.DEFAULT_MTU,
      serverAddress = "${config.serverHost}:${config.serverPort}",
    )
    AppLog.info(
      "认证通过：会话=${info.sessionId} 虚拟地址=${info.cidr} 网关=${info.gateway} " +
        "MTU=${info.mtu} DNS=${info.dnsText}",
    )
    return info
  }

  private fun runLoops(): String {
    // A disconnect requested during connecting returns here without starting any loop.
    if (stopRequested.get()) return "已主动断开"
    val loops = listOf(
      startLoop("写隧道", ::writeLoop),
      startLoop("读隧道", ::tunnelReadLoop),
      startLoop("读网卡", ::tunReadLoop),
      startLoop("心跳", ::pingLoop),
    )
    // All threads share one deadline of SHUTDOWN_GRACE_MS. With threads that never exit, the first
    // join uses up the full 3 s and the rest are skipped. Threads still alive after that are
    // daemons, so they do not keep the process running.
    val reason = stopReason.take()
    stopRequested.set(true)
    loops.forEach(Thread::interrupt)
    val deadline = System.currentTimeMillis() + SHUTDOWN_GRACE_MS
    for (thread in loops) {
      val remaining = deadline - System.currentTimeMillis()
      if (remaining <= 0) break
      thread.join(remaining)
    }
    return reason
  }

  /**
   * Every exit from a loop reaches finish, whether it returns normally, is interrupted or fails. A
   * normal return, such as writeLoop seeing stopRequested, reports "连接已结束".
   */
  private fun startLoop(name: String, body: () -> Unit): Thread {
    return thread(name = "garvafen-$name", isDaemon = true) {
      var failure: Exception? = null
      var reason = "连接已结束"
      try {
        body()
      } catch (e: InterruptedException) {
        reason = "已主动断开"
      } catch (e: Exception) {
        failure = e
        reason = describeError(e)
      } finally {
        finish(name, reason, failure)
      }
    }
  }

  /**
   * offered is false once a reason is already waiting, so only the first loop's reason is ever
   * reported.
   */
  private fun finish(loopName: String, reason: String, cause: Exception?) {
    val offered = stopReason.offer(reason)
    if (offered) {
      // Only the first stop closes the links: a requested disconnect closes them itself, after
      // telling the server.
      val first = !stopRequested.getAndSet(true)
      if (cause != null) AppLog.warn("$loopName 循环结束：$reason")
      else AppLog.info("$loopName 循环结束：$reason")
      if (first) closeQuietly()
    } else {
      AppLog.debug("$loopName 循环结束（非首条，忽略）：$reason")
    }
  }

  /**
   * The 200 ms poll bounds how long the loop takes to notice stopRequested when the queue is
   * empty.
   */
  private fun writeLoop() {
    while (!stopRequested.get()) {
      val item = try {
        sendQueue.poll(200, TimeUnit.MILLISECONDS)
      } catch (_: InterruptedException) {
        return
      } ?: continue
      writeFrame(item.type, item.payload)
    }
  }

  /**
   * A server DISCONNECT frame is turned into an IOException so that finish records the server's
   * message as the reason. PING is answered through the queue, so this thread never writes to the
   * socket.
   */
  private fun tunnelReadLoop() {
    val input = tlsInput ?: throw IOException("TLS 连接尚未建立")
    while (!stopRequested.get()) {
      val frame = FrameProtocol.readFrame(input) ?: throw EOFException("服务端已关闭连接")
      when (frame.type) {
        FrameType.DATA -> {
          stats.addDown(frame.payload.size)
          val tunStreams = tun ?: throw IOException("虚拟网卡尚未就绪，无法写入下行数据")
          tunStreams.output.write(frame.payload)
          tunStreams.output.flush()
        }
        FrameType.PING -> enqueueFrame(OutboundMessage(FrameType.PONG, EMPTY))
        FrameType.PONG -> AppLog.debug("收到心跳应答")
        FrameType.DISCONNECT -> {
          val msg = String(frame.payload, Charsets.UTF_8)
          throw IOException("服务端主动断开连接：$msg")
        }
        FrameType.AUTH_RESPONSE -> AppLog.warn("认证完成之后又收到认证应答，已忽略")
        else -> {
          val name = FrameType.nameOf(frame.type)
          AppLog.warn("收到不适用于网卡模式的帧 $name（0x${frame.code.toString(16)}），已忽略")
        }
      }
    }
  }

  /**
   * The buffer is reused, so each packet is copied to length n before it is queued. Reads shorter
   * than a minimal IPv4 header are skipped and not counted.
   */
  private fun tunReadLoop() {
    val tunStreams = tun ?: throw IOException("虚拟网卡尚未创建")
    val buffer = ByteArray(MAX_IP_PACKET)
    while (!stopRequested.get()) {
      val n = tunStreams.input.read(buffer)
      if (n < 0) throw IOException("虚拟网卡已关闭（VPN 可能被系统或其他应用撤销）")
      if (n < IPV4_MIN_HEADER) continue
      stats.addUp(n)
      enqueueFrame(OutboundMessage(FrameType.DATA, buffer.copyOf(n)))
    }
  }

  /**
   * Time is counted in 500 ms ticks, so stop is seen within one tick and the interval rounds up.
   * For example, pingIntervalMs of 1200 sends a PING every 1500 ms.
   */
  private fun pingLoop() {
    var idleMs = 0L
    while (!stopRequested.get()) {
      Thread.sleep(PING_TICK_MS)
      idleMs += PING_TICK_MS
      if (idleMs >= config.pingIntervalMs) {
        idleMs = 0
        enqueueFrame(OutboundMessage(FrameType.PING, EMPTY))
      }
    }
  }

  /**
   * If another producer refills the queue between the poll and the second offer, the new frame is
   * lost as well. Only DATA losses are counted in the statistics, while dropped PING and PONG
   * frames are not.
   */
  private fun enqueueFrame(frame: OutboundMessage) {
    if (sendQueue.offer(frame)) return
    // Queue full: drop the oldest message to make room.
    val dropped = sendQueue.poll()
    if (dropped != null && dropped.type == FrameType.DATA) stats.countDroppedUp()
    if (!sendQueue.offer(frame) && frame.type == FrameType.DATA) {
      stats.countDroppedUp()
    }
  }

  /**
   * Returns silently when no TLS stream exists, either before the connection is made or after
   * teardown.
   */
  private fun writeFrame(type: FrameType, payload: ByteArray) {
    val out = tlsOutput ?: return
    synchronized(writeLock) {
      FrameProtocol.writeFrame(out, type, payload)
    }
  }

  private fun sendDisconnectNotice() {
    try {
      writeFrame(FrameType.DISCONNECT, "Android 客户端主动断开".toByteArray(Charsets.UTF_8))
      AppLog.debug("已发送断开通知")
    } catch (e: Exception) {
      AppLog.debug("发送断开通知失败：${e.message}")
    }
  }

  /**
   * After requestDisconnect has closed the socket, isClosed is true here, so no second notice is
   * sent. Clearing session makes currentSession return null.
   */
  private fun teardown() {
    stopRequested.set(true)
    if (!tornDown.compareAndSet(false, true)) return
    if (tlsOutput != null) {
      val current = socket
      if (current != null && !current.isClosed) sendDisconnectNotice()
    }
    tun?.close()
    tun = null
    closeQuietly(tlsSocket)
    closeQuietly(socket)
    tlsSocket = null
    socket = null
    tlsInput = null
    tlsOutput = null
    session = null
  }

  /**
   * Closes the links without clearing the fields, which only unblocks the loops. teardown later
   * clears the fields.
   */
  private fun closeQuietly() {
    closeQuietly(tlsSocket)
    closeQuietly(socket)
    tun?.close()
  }

  private fun closeQuietly(closeable: Closeable?) {
    if (closeable != null) {
      try {
        closeable.close()
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Exceptions from the listener are swallowed so that state reporting cannot abort run or its
   * cleanup.
   */
  private fun emit(state: TunnelState, message: String) {
    this.state = state
    AppLog.info(if (state == TunnelState.DISCONNECTED) "状态变更：已断开（$message）" else "状态变更：$message")
    try {
      onState(state, message)
    } catch (e: Exception) {
      AppLog.debug("状态事件处理异常: ${e.message}")
    }
  }

  /**
   * EOFException and SocketTimeoutException are subclasses of IOException, so they must be matched
   * before the IOException branch.
   */
  private fun describeError(ex: Exception): String = when (ex) {
    is EOFException -> "服务端已关闭连接"
    is SocketTimeoutException -> ex.message ?: "网络超时"
    is ProtocolException -> "协议错误：${ex.message}"
    is IOException -> {
      val cause = ex.cause
      when {
        cause is SocketException -> "网络中断（${cause.message}）"
        else -> ex.message ?: "网络中断"
      }
    }
    else -> "${ex.javaClass.simpleName}：${ex.message}"
  }

  /**
   * The range 4096..65535 is 0x1000..0xFFFF, which always gives four hex digits. For example,
   * model "Pixel 7" yields "Pixel-7-" followed by a value such as "1A2F".
   */
  private fun buildClientId(): String {
    val model = runCatching { Build.MODEL }.getOrNull().orEmpty()
      .replace(" ", "-")
      .take(24)
      .ifEmpty { "android" }
    val suffix = (4096..65535).random().toString(16).uppercase(Locale.ROOT)
    return "$model-$suffix"
  }

  private companion object {
    /**
     * Large enough for any IPv4 packet, whose total length field tops out at 65535.
     */
    const val MAX_IP_PACKET = 65536
    /**
     * Minimum IPv4 header size in bytes.
     */
    const val IPV4_MIN_HEADER = 20
    const val SEND_QUEUE_SIZE = 512
    const val SHUTDOWN_GRACE_MS = 3_000L
    const val PING_TICK_MS = 500L
    val EMPTY = ByteArray(0)
  }
}
