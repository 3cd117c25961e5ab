/*
 * Covers AccountApi's pure helpers and its HTTP round trips. The helpers are address normalising,
 * input checks, envelope parsing, reading profiles and plans, parsing server times and classifying
 * session errors. The read* functions take an already-parsed Envelope built by env(), so they are
 * tested without HTTP. Only sendMapsStatusAndRetryAfter talks to a live local AccountServer, and
 * it stops that server in finally.
 */
package com.garvafen.vpn.net

import com.garvafen.vpn.model.AccountProfile
import com.garvafen.vpn.model.MembershipPlan
import com.garvafen.vpn.net.AccountApi as Api
import com.garvafen.vpn.net.AccountErrorKind.*
import com.garvafen.vpn.stubs.AccountServer
import com.garvafen.vpn.stubs.Seed
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountApiTest {
    /**
     * A successful envelope with an empty error and field, the way parseEnvelope hands data to the
     * read* functions.
     */
    private fun env(data: String) = Envelope(true, "", "", JSONObject(data))
    /**
     * The !! fails the test if the call unexpectedly succeeded.
     */
    private fun err(r: AccountResult<*>) = r.errorOrNull!!
    private val CHARS = "用户名只能包含字母、数字、点、下划线和连字符"
    private val T = "2026-06-30T06:21:26"

    @Test
    fun normalizeServerAddress() {
        // An http scheme is stripped without regard to case, as is a trailing slash. Port 9080 is
        // added when none is given, and bracketed IPv6 hosts keep their brackets.
        mapOf(
            "HTTP://h:8080/" to "h:8080", "h" to "h:9080", "[::1]" to "[::1]:9080",
            "[::1]:81" to "[::1]:81",
        ).forEach { (raw, norm) -> assertEquals(raw, AddressCheck.Valid(norm), Api.normalizeServerAddress(raw)) }
        // Rejected inputs: an https scheme, any path, an unbracketed IPv6 address, ports 0 and
        // 70000, a non-numeric port, empty input and null.
        listOf("https://h:9080", "h:9080/api", "::1", "h:0", "h:70000", "h:x", "", null).forEach {
            assertTrue("$it", Api.normalizeServerAddress(it) is AddressCheck.Invalid)
        }
    }

    @Test
    fun validateInputs() {
        val len = "用户名长度需在 3-64 之间"
        // The username is trimmed first (" abc " passes). Length is counted in UTF-8 bytes, so 22
        // copies of 中 make 66 bytes and fail the 64 limit. Length is checked before the character
        // set.
        mapOf(
            "" to "请输入用户名", "ab" to len, " abc " to null, "a".repeat(64) to null, "a".repeat(65) to len,
            "中".repeat(22) to len, "ab c" to CHARS, "A.b_c-9" to null,
        ).forEach { (raw, msg) -> assertEquals(raw, msg, Api.validateUsername(raw)) }
        // The password is not trimmed (" 12345" is 6 long) and is measured in UTF-8 bytes. "中中" is
        // 6 bytes and passes, while 43 copies of 中 make 129 bytes and fail.
        mapOf(
            "" to "请输入密码", "12345" to "密码至少 6 位", " 12345" to null, "中中" to null,
            "a".repeat(128) to null, "a".repeat(129) to "密码最多 128 位", "中".repeat(43) to "密码最多 128 位",
        ).forEach { (raw, msg) -> assertEquals(raw, msg, Api.validatePassword(raw)) }
        // Each key splits on '|' into the current, new and confirmation passwords. The checks run
        // in order: current present, new present, new length, new differs from current, then
        // confirmation matches.
        mapOf(
            "|newpw1|newpw1" to "请输入当前密码", "oldpw1||" to "请输入新密码", "oldpw1|12345|12345" to "密码至少 6 位",
            "oldpw1|oldpw1|oldpw1" to "新密码不能与当前密码相同", "oldpw1|newpw1|newpw2" to "两次输入的新密码不一致",
            "oldpw1|newpw1|newpw1" to null,
        ).forEach { (k, msg) -> val (o, n, c) = k.split('|'); assertEquals(k, msg, Api.validatePasswordChange(o, n, c)) }
    }

    @Test
    fun parseEnvelope() {
        // Null, blank, non-JSON input and JSON without "ok" are all malformed.
        listOf(null, "", "  ", "<html>", """{"error":"x"}""").forEach {
            assertTrue("$it", Api.parseEnvelope(it) is EnvelopeCheck.Malformed)
        }
        val e = (Api.parseEnvelope("""{"ok":false,"error":"e","field":"f","data":{"a":1}}""") as EnvelopeCheck.Parsed).envelope
        assertEquals(listOf(false, "e", "f", 1), listOf(e.ok, e.error, e.field, e.data!!.getInt("a")))
        // A missing error or field becomes "", and JSON null data becomes a Kotlin null.
        assertEquals(EnvelopeCheck.Parsed(Envelope(true, "", "", null)), Api.parseEnvelope("""{"ok":true,"data":null}"""))
    }

    @Test
    fun sendMapsStatusAndRetryAfter() {
        val server = AccountServer(Seed.load()).apply { start() }
        try {
            val at = server.address
            // 401 maps to UNAUTHORIZED with the field "password", and 403 maps to FORBIDDEN with
            // no field.
            assertEquals(AccountError(UNAUTHORIZED, "账号或密码错误", "password", 401), err(Api.login(at, "alice", "wrong")))
            assertEquals(AccountError(FORBIDDEN, "账号已被停用，请联系管理员", "", 403), err(Api.login(at, "dave", "dave-pass")))
            assertEquals(CONFLICT, err(Api.register(at, "alice", "123456")).kind)
            assertEquals(AccountError(BAD_REQUEST, CHARS, "username", 400), err(Api.register(at, "bad name!", "123456")))
            // With the failure above, this makes five wrong logins, so the sixth attempt is
            // rate-limited. Its message must carry a number of seconds to wait.
            repeat(4) { assertEquals(UNAUTHORIZED, err(Api.login(at, "alice", "wrong")).kind) }
            val limited = err(Api.login(at, "alice", "wrong"))
            assertEquals(RATE_LIMITED, limited.kind)
            assertTrue(limited.message, limited.message.matches(Regex("登录失败次数过多.*约 \\d+ 秒后可再试）")))
        } finally {
            server.stop()
        }
        // Binds a free port and closes it at once, so a connect there most likely fails and maps
        // to NETWORK.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(NETWORK, err(Api.login("127.0.0.1:$closed", "alice", "alice-pass")).kind)
    }

    @Test
    fun readProfile() {
        // An unparseable expiresAt fails the whole profile as SERVER.
        assertEquals(SERVER, err(Api.readProfile(env("""{"user":{"username":"b","expiresAt":"x"}}"""))).kind)
        // A missing expiresAt gives null. An unparseable serverTime falls back to the second
        // argument, 42.
        assertEquals(
            AccountProfile("b", null, 42, "v"),
            Api.readProfile(env("""{"user":{"username":"b"},"serverTime":"x","version":"v"}"""), 42).valueOrNull,
        )
        // Z and +08:00 on the same wall time differ by 28,800,000 ms, and a missing version
        // becomes "".
        assertEquals(
            AccountProfile("b", 1782800486000, 1782771686000, ""),
            Api.readProfile(env("""{"user":{"username":"b","expiresAt":"${T}Z"},"serverTime":"$T+08:00"}""")).valueOrNull,
        )
    }

    @Test
    fun readPlans() {
        val good = """{"id":1,"name":"m","months":1,"priceCents":1500,"remark":"r"}"""
        // One bad item fails the whole list. The bad cases are a non-object entry, zero months and
        // a blank name.
        listOf(
            "[$good,5]", """[{"id":2,"name":"x","months":0}]""", """[{"id":2,"name":"","months":3}]""",
        ).forEach { assertEquals(it, SERVER, err(Api.readPlans(env("""{"items":$it}"""))).kind) }
        // A missing remark becomes "".
        assertEquals(
            listOf(MembershipPlan(1, "m", 1, 1500, "r"), MembershipPlan(2, "y", 12, 9900, "")),
            Api.readPlans(env("""{"items":[$good,{"id":2,"name":"y","months":12,"priceCents":9900}]}""")).valueOrNull,
        )
    }

    @Test
    fun parseServerTime() {
        // +08:00 takes 28,800,000 ms off the UTC value and -05:30 adds 19,800,000. Fractions are
        // cut to milliseconds, so .123456789 gives 123.
        mapOf(
            "${T}Z" to 1782800486000, "$T+08:00" to 1782771686000, "$T-05:30" to 1782820286000,
            "$T.5Z" to 1782800486500, "$T.123456789Z" to 1782800486123,
        ).forEach { (raw, ms) -> assertEquals(raw, ms, Api.parseServerTime(raw)) }
        // Impossible dates, hour 24, an offset of +24:00, junk, empty input and null all give
        // null.
        listOf("2026-02-30T00:00:00Z", "2026-06-30T24:00:00Z", "$T+24:00", "garbage", "", null).forEach {
            assertNull("$it", Api.parseServerTime(it))
        }
    }

    @Test
    fun isSessionExpired() {
        assertTrue(Api.isSessionExpired(AccountError(UNAUTHORIZED, "m")))
        // With a field attached, only FORBIDDEN means the session has expired. An UNAUTHORIZED
        // tied to a field is an input error, while one without a field counts as expired.
        AccountErrorKind.values().forEach { assertEquals("$it", it == FORBIDDEN, Api.isSessionExpired(AccountError(it, "m", "f"))) }
    }
}
