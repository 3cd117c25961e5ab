/*
 * Counts bytes sent, bytes received and dropped outgoing packets for one tunnel session, each in
 * its own atomic counter. The add methods return the new total.
 */
package com.garvafen.vpn.vpn

import java.util.concurrent.atomic.AtomicLong

/**
 * 单次隧道会话的流量计数。线程安全（无锁原子累加）。
 */
class TrafficStats {
    private val up = AtomicLong(0)
    private val down = AtomicLong(0)
    private val dropped = AtomicLong(0)

    fun addUp(bytes: Int): Long = up.addAndGet(bytes.toLong())
    fun addDown(bytes: Int): Long = down.addAndGet(bytes.toLong())
    fun countDroppedUp(): Long = dropped.incrementAndGet()

    val upBytes: Long get() = up.get()
    val downBytes: Long get() = down.get()
    val droppedUp: Long get() = dropped.get()

    fun reset() {
        // The three counters are zeroed one after another, so a concurrent reader may see some
        // counters reset and others not.
        up.set(0); down.set(0); dropped.set(0)
    }
}
