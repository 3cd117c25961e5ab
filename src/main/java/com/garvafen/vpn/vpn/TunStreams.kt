/*
 * Pairs the tun input and output streams with a close callback; close logs any exception the
 * callback throws and swallows it.
 */
package com.garvafen.vpn.vpn

import com.garvafen.vpn.AppLog

import java.io.InputStream
import java.io.OutputStream

/**
 * 虚拟网卡读写句柄：input 读取、output 写入，close 关闭。
 */
class TunStreams(
    val input: InputStream,
    val output: OutputStream,
    private val closeAction: () -> Unit
) {
    fun close() {
        try { closeAction() } catch (e: Exception) { AppLog.debug("关闭虚拟网卡时出错: ${e.message}") }
    }
}
