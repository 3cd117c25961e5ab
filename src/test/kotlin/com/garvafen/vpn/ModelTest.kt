/*
 * Checks the model and settings helpers one rule at a time, with no network, reading results
 * straight off the public functions. MembershipStatus.evaluate takes an expiry and a current time,
 * both in milliseconds, and the tests pin the exact edges between its states. The ClientConfig and
 * AppLog tests write into the Robolectric Application's storage, which is why the class needs a
 * context at all. The log tests share one file path and delete or size it themselves before each
 * check.
 */
package com.garvafen.vpn

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.garvafen.vpn.data.ClientConfig
import com.garvafen.vpn.data.LogLevel.*
import com.garvafen.vpn.model.MembershipPlan
import com.garvafen.vpn.model.MembershipState.*
import com.garvafen.vpn.model.MembershipStatus
import com.garvafen.vpn.model.NodeEntry
import com.garvafen.vpn.model.NodeValidation
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelTest {

    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One week in milliseconds (604,800,000). It is the widest remaining time that still counts as
     * EXPIRING.
     */
    private val week = 7L * 24 * 3600 * 1000
    /**
     * A getter, so the path is resolved again against filesDir on each use.
     */
    private val file get() = File(ctx.filesDir, "logs/client.log")

    @Test
    fun evaluateStateBoundaries() {
        // Fixes "now" at 1,000,000 so that rem is exactly the remaining time. For example, at(1)
        // means the membership expires 1 ms from now.
        fun at(rem: Long) = MembershipStatus.evaluate(1_000_000 + rem, 1_000_000)
        // A null expiry gives PERMANENT whatever the current time is.
        assertEquals(PERMANENT, MembershipStatus.evaluate(null, 5).state)
        // Zero remaining already counts as expired and blocks connecting. EXPIRING covers 1
        // through week inclusive, and ACTIVE starts at week + 1.
        assertEquals(EXPIRED, at(0).state)
        assertFalse(at(0).canConnect)
        assertEquals(EXPIRING, at(1).state)
        assertEquals(EXPIRING, at(week).state)
        assertEquals(ACTIVE, at(week + 1).state)
        assertTrue(at(1).canConnect && at(week + 1).canConnect)
    }

    @Test
    fun humanizeRounding() {
        // Minutes round up: 61,000 ms reads as 2 minutes, and 3,599,999 ms stays at 60 minutes
        // rather than becoming hours. Days round down, so 2 days minus 1 ms reads as 1 day. A
        // negative span reads the same as its magnitude.
        val h = MembershipStatus::humanize
        assertEquals("不到 1 分钟", h(59_999))
        assertEquals("1 分钟", h(60_000))
        assertEquals("2 分钟", h(61_000))
        assertEquals("60 分钟", h(3_599_999))
        assertEquals("1 小时", h(3_600_000))
        assertEquals("2 分钟", h(-61_000))
        assertEquals("1 天", h(2 * 86_400_000L - 1))
    }

    @Test
    fun remainingAndSummaryTextPerState() {
        val perm = MembershipStatus.evaluate(null, 0)
        assertEquals("永不过期", perm.remainingText)
        assertEquals("会员：永不过期", perm.summaryText)
        // The expiry is at 0 and now is 90,000, so it expired 90 s ago. Minutes round up, so this
        // shows as 2 minutes.
        val gone = MembershipStatus.evaluate(0, 90_000)
        assertEquals("已过期 2 分钟", gone.remainingText)
        assertEquals("会员已过期（${gone.localExpiryText}），无法连接", gone.summaryText)
        // 7 days and 1 ms remain, which reads as 7 days and puts the status in ACTIVE.
        val live = MembershipStatus.evaluate(week + 1, 0)
        assertEquals("会员有效期至 ${live.localExpiryText}，剩余 7 天", live.summaryText)
    }

    @Test
    fun moneyFormatting() {
        // Amounts are in cents, and trailing zero decimals are dropped: 150 gives ¥1.5, 200 gives
        // ¥2, and 105 keeps ¥1.05. Long.MIN_VALUE must print exactly, so no step may negate the
        // value and overflow.
        val f = MembershipPlan::formatMoney
        assertEquals("¥1.5", f(150))
        assertEquals("¥1.05", f(105))
        assertEquals("¥2", f(200))
        assertEquals("¥0", f(0))
        assertEquals("¥-2.5", f(-250))
        assertEquals("¥-92233720368547758.07", f(Long.MIN_VALUE))
        // The unit price is the total divided by months: 1000 cents over 3 months is 333 cents,
        // shown as ¥3.33 per month. A one-month plan shows no unit price.
        assertEquals("¥3.33 / 月", MembershipPlan(1, "q", 3, 1000, "").unitPriceText)
        assertEquals("", MembershipPlan(1, "m", 1, 1000, "").unitPriceText)
    }

    @Test
    fun nodeValidationOrder() {
        // Builds a node from just the fields under test: address, port and token.
        fun check(a: String, p: Int, t: String) = NodeValidation.check(NodeEntry(1, "N", a, p, t, ""))
        // With every field bad, the address is reported first. Then the port must lie in 1..65535,
        // and the token is checked last.
        assertTrue((check(" ", 0, "") as NodeValidation.Invalid).reason.contains("服务端地址"))
        for (port in listOf(0, 65536)) {
            val bad = check("h", port, "") as NodeValidation.Invalid
            assertTrue(bad.reason.contains("端口 $port 不合法"))
        }
        assertTrue((check("h", 1, " ") as NodeValidation.Invalid).reason.contains("接入令牌"))
        assertEquals(NodeValidation.Ok, check("h", 65535, "t"))
    }

    @Test
    fun parsedLogLevelNames() {
        // Level names match without regard to case, and "Warning" is also read as WARN. Empty or
        // unknown names fall back to INFO.
        val cases = mapOf(
            "DEBUG" to DEBUG, "Warning" to WARN, "warn" to WARN,
            "error" to ERROR, "" to INFO, "verbose" to INFO,
        )
        for ((n, l) in cases) assertEquals(n, l, ClientConfig(logLevelName = n).parsedLogLevel)
    }

    @Test
    fun configSaveLoadAndClearCredential() {
        // Before anything is saved, load returns the built-in API server.
        assertEquals(ClientConfig.API_SERVER, ClientConfig.load(ctx).apiServer)
        val cfg = ClientConfig("bob", "tok", 42, "debug", "198.51.100.1:1")
        cfg.save(ctx)
        assertEquals(cfg, ClientConfig.load(ctx))
        // clearCredential returns the config with only the token blanked and also saves it, as the
        // next load shows.
        assertEquals(cfg.copy(accountToken = ""), cfg.clearCredential(ctx))
        assertEquals(cfg.copy(accountToken = ""), ClientConfig.load(ctx))
    }

    @Test
    fun appLogFiltersAndWritesFile() {
        // Deleting first means the existence check below sees only this test's writes.
        file.delete()
        // With a WARN threshold, an INFO line is dropped so completely that the file is not even
        // created.
        AppLog.init(ctx, WARN)
        AppLog.info("i-msg")
        assertFalse(file.exists())
        AppLog.warn("w-msg")
        AppLog.error("e-msg", IllegalStateException("boom"))
        val lines = file.readLines()
        assertTrue(lines[0].endsWith("[WARN] w-msg"))
        assertTrue(lines[1].endsWith("[ERROR] e-msg"))
        // The throwable follows its ERROR line, indented by four spaces.
        assertTrue(lines[2].startsWith("    java.lang.IllegalStateException: boom"))
    }

    @Test
    fun initDeletesOnlyOversizedLog() {
        // Exactly 512 KiB survives init. One more byte makes the next init delete the file.
        file.writeBytes(ByteArray(512 * 1024))
        AppLog.init(ctx, INFO)
        assertEquals(512L * 1024, file.length())
        file.appendBytes(ByteArray(1))
        AppLog.init(ctx, INFO)
        assertFalse(file.exists())
    }
}
