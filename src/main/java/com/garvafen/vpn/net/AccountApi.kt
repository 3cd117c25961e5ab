/*
 * Synchronous HTTP client for account and node calls. Each public call normalizes the server
 * address, sends one request through send and request, and checks the JSON envelope {ok, error,
 * field, data}. A read* mapper then turns data into a model inside AccountResult. A failure at any
 * stage becomes AccountResult.Failure with an AccountErrorKind: a bad address, a network
 * exception, a malformed envelope, a non-2xx status or ok=false, or a missing field. flatMap and
 * map at the end pass a Failure through untouched, so later mappers never run. The validate*
 * functions and normalizeServerAddress keep no state and can reject input before send; each
 * request opens and disconnects its own connection.
 */
package com.garvafen.vpn.net

import com.garvafen.vpn.model.AccountProfile
import com.garvafen.vpn.model.MembershipPlan
import com.garvafen.vpn.model.NodeEntry
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * 账号与节点的网络层。
 *
 * 设计要点：
 * - 纯 HttpURLConnection、零第三方依赖：同步实现 + 15s 连接/读超时，调用方必须在后台线程执行。
 * - 服务器地址只走 HTTP：规范化时拒绝其他协议头。
 * - 鉴权统一 Authorization: Bearer <app-token>。
 * - 凭据只进请求 body，不进错误文案。
 */
object AccountApi {

    /**
     * buildUrl appends these paths directly after "host:port", so each must start with a slash.
     */
    const val LOGIN_PATH = "/api/app/login"
    const val REGISTER_PATH = "/api/app/register"
    const val LOGOUT_PATH = "/api/app/logout"
    const val ME_PATH = "/api/app/me"
    const val NODES_PATH = "/api/app/nodes"
    const val PLANS_PATH = "/api/app/plans"
    const val CHANGE_PASSWORD_PATH = "/api/app/password"

    /** 地址未写端口时补的默认端口。 */
    const val DEFAULT_API_PORT = 9080

    /** 连接/读超时。 */
    private const val TIMEOUT_MS = 15_000

    /**
     * 注册/登录：data 为 `{"token":"...","user":{"username":...}}`。
     */
    fun register(apiServer: String, username: String, password: String): AccountResult<AccountCredential> =
        send("POST", apiServer, REGISTER_PATH, null, credentialsBody(username, password))
            .flatMap(::readCredential)

    /**
     * Same body and mapper as register; only the path differs, so both fail alike when the token
     * is missing or empty.
     */
    fun login(apiServer: String, username: String, password: String): AccountResult<AccountCredential> =
        send("POST", apiServer, LOGIN_PATH, null, credentialsBody(username, password))
            .flatMap(::readCredential)

    /** 登出：成功即返回 true。 */
    fun logout(apiServer: String, appToken: String): AccountResult<Boolean> =
        send("POST", apiServer, LOGOUT_PATH, appToken, null).map { true }

    /** 可用节点，保持服务端下发顺序。 */
    fun fetchNodes(apiServer: String, appToken: String): AccountResult<List<NodeEntry>> =
        send("GET", apiServer, NODES_PATH, appToken, null).flatMap(::readNodes)

    /** 账号状态 + 服务端时钟。 */
    fun fetchMe(apiServer: String, appToken: String): AccountResult<AccountProfile> =
        send("GET", apiServer, ME_PATH, appToken, null).flatMap { readProfile(it) }

    /**
     * 可购套餐——`{"items":[{"id","name","months","priceCents","remark"},...]}`。
     */
    fun fetchPlans(apiServer: String, appToken: String): AccountResult<List<MembershipPlan>> =
        send("GET", apiServer, PLANS_PATH, appToken, null).flatMap(::readPlans)

    /**
     * 修改密码——`POST <CHANGE_PASSWORD_PATH> {"oldPassword","newPassword"}`，成功时 data 为
     * `{"revokedTokens":N,"currentDeviceKept":bool}`。
     */
    fun changePassword(apiServer: String, appToken: String, oldPassword: String, newPassword: String):
        AccountResult<PasswordChange> =
        send("POST", apiServer, CHANGE_PASSWORD_PATH, appToken, passwordChangeRequest(oldPassword, newPassword))
            .flatMap(::readPasswordChange)

    // ── 地址规范化 ──

    /**
     * 接口服务器地址规范化。粘贴经常带协议头或尾斜杠——只放行 http，
     * 其他一律拒绝并说清原因；端口缺省补 9080；IPv6 加方括号（[::1]:9080）。
     */
    fun normalizeServerAddress(raw: String?): AddressCheck {
        var server = raw.orEmpty().trim()
        if (server.isEmpty()) return AddressCheck.Invalid("请填写接口服务器地址")
        val scheme = server.indexOf("://")
        if (scheme >= 0) {
            if (!server.substring(0, scheme).equals("http", ignoreCase = true)) {
                return AddressCheck.Invalid(
                    "接口服务器目前只支持 http（管理服务没有 TLS 监听）——如果确实需要 HTTPS，" +
                        "请在前面挂反向代理并在这里填代理的 http 地址"
                )
            }
            // Drops the scheme together with the three characters of "://".
            server = server.substring(scheme + 3)
        }
        server = server.trimEnd('/')
        if (server.isEmpty()) return AddressCheck.Invalid("请填写接口服务器地址")
        // Outer whitespace is already gone, so this only catches spaces inside the address.
        if (server.any { it.isWhitespace() }) return AddressCheck.Invalid("接口服务器地址里不能有空格")
        if (server.any { it == '/' || it == '?' || it == '#' }) {
            return AddressCheck.Invalid("接口服务器地址不要带路径，只填「主机:端口」")
        }
        val host: String
        var portText: String
        // In the bracketed form the host is the text between the brackets, and only ":port" or
        // nothing may follow; "[::1]:9080" gives host "::1" and port text "9080".
        if (server.startsWith("[")) { // IPv6 字面量必须方括号包裹
            val close = server.indexOf(']')
            if (close < 0) return AddressCheck.Invalid("IPv6 地址缺少右方括号，例如 [::1]:$DEFAULT_API_PORT")
            host = server.substring(1, close)
            portText = server.substring(close + 1)
            if (portText.startsWith(":")) {
                portText = portText.substring(1)
            } else if (portText.isNotEmpty()) {
                return AddressCheck.Invalid("IPv6 地址后面只能跟 :端口，例如 [::1]:$DEFAULT_API_PORT")
            }
        } else {
            // Without brackets, more than one colon is treated as a bare IPv6 literal and
            // rejected; exactly one colon splits host and port, so "a.b:8080" gives host "a.b" and
            // port text "8080".
            val colons = server.count { it == ':' }
            if (colons > 1) return AddressCheck.Invalid("IPv6 地址请用方括号包起来，例如 [::1]:$DEFAULT_API_PORT")
            if (colons == 1) {
                val sep = server.indexOf(':')
                host = server.substring(0, sep)
                portText = server.substring(sep + 1)
            } else {
                host = server
                portText = ""
            }
        }
        // Catches inputs such as ":8080" or "[]" that leave no host.
        if (host.isEmpty()) return AddressCheck.Invalid("请填写接口服务器地址")
        // Empty port text, whether omitted or left after a trailing colon as in "host:", falls
        // back to DEFAULT_API_PORT; the range check rejects 0 and negative values.
        val port = if (portText.isEmpty()) {
            DEFAULT_API_PORT
        } else {
            val p = portText.toIntOrNull()
            if (p == null || p !in 1..65535) return AddressCheck.Invalid("端口必须是 1-65535 之间的整数")
            p
        }
        val display = if (host.contains(':')) "[$host]:$port" else "$host:$port"
        return AddressCheck.Valid(display)
    }

    /** 规范化地址拼接完整请求 URL。 */
    fun buildUrl(normalizedServer: String, path: String): String = "http://$normalizedServer$path"

    // ── 前置校验（纯函数，send 之前拦一道）──

    /** trim 后 3-64 字节，字符仅限字母、数字、点、下划线和连字符。返回错误文案或 null=合法。 */
    fun validateUsername(raw: String?): String? {
        // The length counts UTF-8 bytes of the trimmed name; every allowed character is ASCII, so
        // for a valid name the byte count equals the character count.
        val username = raw.orEmpty().trim()
        if (username.isEmpty()) return "请输入用户名"
        val bytes = username.toByteArray(Charsets.UTF_8).size
        if (bytes !in 3..64) return "用户名长度需在 3-64 之间"
        if (username.any { !it.isDigit() && it !in 'a'..'z' && it !in 'A'..'Z' && it != '.' && it != '_' && it != '-' }) {
            return "用户名只能包含字母、数字、点、下划线和连字符"
        }
        return null
    }

    /** 6-128 字节，原样校验（不 trim）。 */
    fun validatePassword(raw: String?): String? {
        // Not trimmed, so leading and trailing spaces count toward the length; the limits are in
        // UTF-8 bytes, so "密码" (2 characters × 3 bytes = 6 bytes) meets the minimum.
        val password = raw.orEmpty()
        if (password.isEmpty()) return "请输入密码"
        val bytes = password.toByteArray(Charsets.UTF_8).size
        if (bytes < 6) return "密码至少 6 位"
        if (bytes > 128) return "密码最多 128 位"
        return null
    }

    /**
     * validatePassword 口径（6-128 字节）+ 修改密码规则：新旧不能相同、两次输入一致。
     * 返回错误文案或 null=可提交。
     */
    fun validatePasswordChange(oldPassword: String?, newPassword: String?, confirmPassword: String?): String? {
        // The order of checks fixes which message is shown: empty old, empty new, new-password
        // length, old equal to new, then confirmation mismatch; the old password gets no length
        // check.
        val old = oldPassword.orEmpty()
        if (old.isEmpty()) return "请输入当前密码"
        val new = newPassword.orEmpty()
        if (new.isEmpty()) return "请输入新密码"
        // The return inside let exits validatePasswordChange with validatePassword's message.
        validatePassword(new)?.let { return it }
        if (old == new) return "新密码不能与当前密码相同"
        // A null confirmation counts as empty, and an empty new password was already rejected, so
        // null here always ends as a mismatch.
        if (new != confirmPassword.orEmpty()) return "两次输入的新密码不一致"
        return null
    }

    /**
     * 会话过期判定：401（且无 field）或 403 = 令牌作废，调用方清本地会话。
     */
    fun isSessionExpired(error: AccountError): Boolean =
        error.kind == AccountErrorKind.FORBIDDEN ||
            (error.kind == AccountErrorKind.UNAUTHORIZED && error.field.isEmpty())

    // ── 错误信封解析 ──

    /**
     * 信封解析给 send 用：空响应、非 JSON、或 JSON 却没有 ok 字段，一律判服务端错误不放行。
     */
    fun parseEnvelope(body: String?): EnvelopeCheck {
        // isNullOrBlank also treats a whitespace-only body as empty.
        if (body.isNullOrBlank()) return EnvelopeCheck.Malformed("服务端返回了空响应")
        val json = try {
            // The JSONObject constructor throws on text that is not a JSON object, including a
            // top-level array; the body is cut by truncate before it goes into the message.
            JSONObject(body)
        } catch (e: Exception) {
            return EnvelopeCheck.Malformed("服务端返回的不是合法 JSON（${e.message}）：${truncate(body)}")
        }
        // Only the presence of ok is checked here; a value that optBoolean cannot read as a
        // boolean becomes false and then fails in send.
        if (!json.has("ok")) {
            return EnvelopeCheck.Malformed(
                "响应里没有 ok 字段，可能不是泡泡加速管理服务的地址：${truncate(body)}"
            )
        }
        // optString returns "" for missing keys, so error and field are never null; data is null
        // when it is absent, JSON null, or not an object.
        return EnvelopeCheck.Parsed(
            Envelope(
                ok = json.optBoolean("ok", false),
                error = json.optString("error"),
                field = json.optString("field"),
                data = if (json.has("data") && !json.isNull("data")) json.optJSONObject("data") else null,
            )
        )
    }

    // ── 内部：单次请求 + 信封解包 + 状态映射 ──

    private fun credentialsBody(username: String, password: String): String =
        JSONObject().put("username", username).put("password", password).toString()

    /**
     * Building the body with JSONObject escapes quotes and control characters in the passwords.
     */
    internal fun passwordChangeRequest(oldPassword: String, newPassword: String): String =
        JSONObject().put("oldPassword", oldPassword).put("newPassword", newPassword).toString()

    /**
     * Runs the steps in order: address check, request, envelope parse, then status mapping; the
     * only success is an envelope with ok=true and a 2xx status.
     */
    private fun send(
        method: String,
        apiServer: String,
        path: String,
        token: String?,
        body: String?,
    ): AccountResult<Envelope> {
        // An invalid address becomes BAD_REQUEST with the reason as its message, and no network
        // call is made.
        val normalized = when (val check = normalizeServerAddress(apiServer)) {
            is AddressCheck.Invalid -> return AccountResult.Failure(AccountError(AccountErrorKind.BAD_REQUEST, check.reason))
            is AddressCheck.Valid -> check.normalized
        }
        val url = buildUrl(normalized, path)
        // Catch order matters: SocketTimeoutException and UnknownHostException are subclasses of
        // IOException, so they must come first to get their own messages, and the last catch
        // handles any remaining exception types.
        val raw = try {
            request(method, url, token, body)
        } catch (e: SocketTimeoutException) {
            return AccountResult.Failure(
                AccountError(AccountErrorKind.NETWORK, "请求超时（15 秒）：$url。请确认管理后台已启动、地址与端口填写正确")
            )
        } catch (e: UnknownHostException) {
            return AccountResult.Failure(AccountError(AccountErrorKind.NETWORK, "无法解析主机名 $apiServer：${e.message}"))
        } catch (e: IOException) {
            return AccountResult.Failure(
                AccountError(AccountErrorKind.NETWORK, "无法连接接口服务器 $apiServer：${e.message}。请确认管理后台已启动、地址与端口填写正确")
            )
        } catch (e: Exception) {
            return AccountResult.Failure(AccountError(AccountErrorKind.NETWORK, "${e::class.java.simpleName}: ${e.message}"))
        }
        // A malformed envelope is SERVER even on a 2xx status, and the status code is kept in the
        // error.
        val envelope = when (val checked = parseEnvelope(raw.body)) {
            is EnvelopeCheck.Malformed -> return AccountResult.Failure(
                AccountError(AccountErrorKind.SERVER, checked.reason, statusCode = raw.status)
            )
            is EnvelopeCheck.Parsed -> checked.envelope
        }
        // Both conditions are needed: ok=false with 200 and ok=true with 500 both fall through,
        // and mapStatus turns 200 into SERVER.
        if (envelope.ok && raw.status in 200..299) return AccountResult.Success(envelope)

        val kind = mapStatus(raw.status)
        // The server's own error text wins; defaultMessage is used only when it is empty.
        val baseMessage = envelope.error.ifEmpty { defaultMessage(kind, raw.status) }
        // The wait hint is added only for 429 when Retry-After parsed as an integer; "Retry-After:
        // 30" appends "（约 30 秒后可再试）".
        val message = if (kind == AccountErrorKind.RATE_LIMITED && raw.retryAfterSeconds != null) {
            "$baseMessage（约 ${raw.retryAfterSeconds} 秒后可再试）"
        } else {
            baseMessage
        }
        // field is passed on so that isSessionExpired can tell a field-level 401 from an expired
        // token.
        return AccountResult.Failure(AccountError(kind, message, envelope.field, raw.status))
    }

    @Throws(IOException::class)
    private fun request(method: String, url: String, token: String?, body: String?): RawResponse {
        // Proxy.NO_PROXY sends the request directly to the host, bypassing any system proxy.
        val connection = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Redirects are not followed, so a 3xx response reaches send as is and ends as a
            // failure.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            if (!token.isNullOrEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            // doOutput must be set before outputStream is opened; GET calls pass a null body and
            // skip this step.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode performs the exchange, so connection and timeout exceptions
            // surface here and are caught in send.
            val status = connection.responseCode // 4xx/5xx 直接返回正文，不抛异常
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream may be null when there is no body, so an empty array is used instead and
            // parseEnvelope reports an empty response.
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            val body = String(bytes, Charsets.UTF_8)
            // A Retry-After value that is not an integer gives null; the value is clamped, so 9999
            // becomes 3600.
            val retryAfter = connection.getHeaderField("Retry-After")?.trim()?.toIntOrNull()
                ?.coerceIn(0, 3600)
            return RawResponse(status, body, retryAfter)
        } finally {
            // The connection is disconnected in finally, so it is released on both normal return
            // and exception.
            connection.disconnect()
        }
    }

    /** HTTP 状态码 → 错误类别。未列出的归服务端错误。 */
    private fun mapStatus(status: Int): AccountErrorKind = when (status) {
        // Keeping 401 and 403 apart matters: isSessionExpired treats 403 as expiry always, but 401
        // only when field is empty.
        401 -> AccountErrorKind.UNAUTHORIZED
        403 -> AccountErrorKind.FORBIDDEN
        409 -> AccountErrorKind.CONFLICT
        429 -> AccountErrorKind.RATE_LIMITED
        // Any status not listed here, including 2xx with ok=false, 3xx and 5xx, falls to SERVER.
        400, 404, 405, 413 -> AccountErrorKind.BAD_REQUEST
        else -> AccountErrorKind.SERVER
    }

    /** 信封 error 为空时的兜底文案。 */
    private fun defaultMessage(kind: AccountErrorKind, status: Int): String = when (kind) {
        // Used only when the envelope's error is empty; the fallback branch includes the HTTP
        // status number.
        AccountErrorKind.UNAUTHORIZED -> "账号或密码错误"
        AccountErrorKind.FORBIDDEN -> "账号不可用，请联系管理员"
        AccountErrorKind.CONFLICT -> "该用户名已被占用，请换一个"
        AccountErrorKind.RATE_LIMITED -> "操作过于频繁，请稍后再试"
        AccountErrorKind.BAD_REQUEST -> "请求参数不合法"
        else -> "服务端返回错误（HTTP $status）"
    }

    /**
     * A 500-character body keeps its first 200 characters, followed by "…".
     */
    private fun truncate(body: String): String =
        if (body.length <= 200) body else body.substring(0, 200) + "…"

    // ── 响应字段映射 ──

    private fun readCredential(envelope: Envelope): AccountResult<AccountCredential> {
        // A missing token key and an empty token string get separate messages.
        val data = envelope.data
        if (data == null || !data.has("token")) {
            return AccountResult.Failure(AccountError(AccountErrorKind.SERVER, "响应里没有令牌字段，无法完成登录"))
        }
        val token = data.optString("token")
        if (token.isEmpty()) {
            return AccountResult.Failure(AccountError(AccountErrorKind.SERVER, "服务端下发的令牌为空"))
        }
        // user and username are optional; if either is missing, the username is "".
        val username = data.optJSONObject("user")?.optString("username").orEmpty()
        return AccountResult.Success(AccountCredential(token = token, username = username))
    }

    /**
     * An absent or null revokedTokens gives 0 and negative counts are clamped, while an absent
     * currentDeviceKept means true; {"revokedTokens":-2} gives 0 and true.
     */
    internal fun readPasswordChange(envelope: Envelope): AccountResult<PasswordChange> {
        val data = envelope.data
            ?: return AccountResult.Failure(AccountError(AccountErrorKind.SERVER, "响应里没有改密结果"))
        val revoked = if (data.has("revokedTokens") && !data.isNull("revokedTokens")) {
            data.optInt("revokedTokens", 0)
        } else 0
        return AccountResult.Success(
            PasswordChange(
                revokedTokens = revoked.coerceAtLeast(0),
                currentDeviceKept = !data.has("currentDeviceKept") || data.optBoolean("currentDeviceKept", true),
            )
        )
    }

    /**
     * Keeps server order, silently skips items that are not objects, and fills missing fields with
     * 0 or "" without validating them.
     */
    private fun readNodes(envelope: Envelope): AccountResult<List<NodeEntry>> {
        // Fails when data is missing or items is absent or not an array; an empty array is a
        // Success with an empty list.
        val items = envelope.data?.optJSONArray("items")
            ?: return AccountResult.Failure(AccountError(AccountErrorKind.SERVER, "响应里没有节点列表"))
        val nodes = ArrayList<NodeEntry>(items.length())
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            nodes.add(
                NodeEntry(
                    id = item.optLong("id", 0L),
                    name = item.optString("name"),
                    address = item.optString("address"),
                    port = item.optInt("port", 0),
                    token = item.optString("token"),
                    remark = item.optString("remark"),
                )
            )
        }
        return AccountResult.Success(nodes)
    }

    /**
     * localNowMillis is used only when serverTime cannot be parsed, so passing it in fixes the
     * fallback clock.
     */
    internal fun readProfile(
        envelope: Envelope,
        localNowMillis: Long = System.currentTimeMillis(),
    ): AccountResult<AccountProfile> {
        val data = envelope.data
            ?: return AccountResult.Failure(AccountError(AccountErrorKind.SERVER, "响应里没有账号信息"))
        // Both data and data.user are required, and both cases give the same message.
        val user = data.optJSONObject("user")
            ?: return AccountResult.Failure(AccountError(AccountErrorKind.SERVER, "响应里没有账号信息"))
        // 到期字段有值却解析不了就判错，避免把已到期误判成永不过期
        val expiresAt = if (user.has("expiresAt") && !user.isNull("expiresAt")) {
            // optString turns a non-string value such as a number into text, which then fails the
            // regex and produces the failure.
            val raw = user.optString("expiresAt")
            parseServerTime(raw)
                ?: return AccountResult.Failure(
                    AccountError(AccountErrorKind.SERVER, "会员到期时间的格式无法识别：$raw（为避免把已到期误判成永不过期，本次不建立连接）")
                )
        } else null // 省略 = 永不过期
        // serverTime 解析不了就用本地时钟
        val serverNow = parseServerTime(data.optString("serverTime")) ?: localNowMillis
        // version and username become "" when they are absent.
        return AccountResult.Success(
            AccountProfile(
                username = user.optString("username"),
                membershipExpiresAtMillis = expiresAt,
                serverTimeMillis = serverNow,
                serverVersion = data.optString("version"),
            )
        )
    }

    /**
     * Stricter than readNodes: the first bad item fails the whole list, and the failure reports
     * its 1-based position.
     */
    internal fun readPlans(envelope: Envelope): AccountResult<List<MembershipPlan>> {
        val items = envelope.data?.optJSONArray("items")
            ?: return AccountResult.Failure(AccountError(AccountErrorKind.SERVER, "响应里没有套餐列表"))
        val plans = ArrayList<MembershipPlan>(items.length())
        for (i in 0 until items.length()) {
            // 不静默跳过：任一项不是对象就整批判错
            val item = items.optJSONObject(i)
                ?: return AccountResult.Failure(AccountError(AccountErrorKind.SERVER, "套餐列表格式不正确（第 ${i + 1} 项不是对象）"))
            // priceCents and remark are not checked, so a price of 0 is accepted.
            val plan = MembershipPlan(
                id = item.optLong("id", 0L),
                name = item.optString("name"),
                months = item.optInt("months", 0),
                priceCents = item.optLong("priceCents", 0L),
                remark = item.optString("remark"),
            )
            // {"id":3,"name":"","months":12} fails here and reports name="".
            if (plan.id <= 0 || plan.name.isEmpty() || plan.months <= 0) {
                return AccountResult.Failure(
                    AccountError(
                        AccountErrorKind.SERVER,
                        "套餐数据不完整（id=${plan.id} name=\"${plan.name}\" months=${plan.months}）"
                    )
                )
            }
            plans.add(plan)
        }
        return AccountResult.Success(plans)
    }

    /**
     * `2026-06-30T06:21:26Z` / `…+08:00` → epoch 毫秒。GregorianCalendar 设 isLenient=false，
     * 并回读比对各字段，非法日期回 null。
     */
    internal fun parseServerTime(raw: String?): Long? {
        // Null or blank input returns null without trying the regex.
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        // The regex checks only the digit layout; out-of-range values are rejected later by the
        // calendar.
        val match = SERVER_TIME.matchEntire(value) ?: return null
        fun part(i: Int): Int = match.groupValues[i].toInt()
        val year = part(1); val month = part(2); val day = part(3)
        val hour = part(4); val minute = part(5); val second = part(6)
        // Fraction digits are padded or cut to three: ".5" gives 500 ms and ".123456" gives 123
        // ms.
        val millis = match.groupValues[7].let {
            if (it.isEmpty()) 0 else it.padEnd(3, '0').substring(0, 3).toInt()
        }
        // 时区后缀：Z 表示 UTC；否则按 ±hh:mm 偏移换算回 UTC
        val zone = match.groupValues[8]
        val offsetMinutes = if (zone == "Z" || zone == "z") {
            0
        } else {
            // For "+08:00", substring(1,3) is "08" and substring(4,6) is "00", which gives an
            // offset of +480 minutes.
            val hours = zone.substring(1, 3).toInt()
            val minutes = zone.substring(4, 6).toInt()
            // Offsets with hours above 23 or minutes above 59 are rejected.
            if (hours > 23 || minutes > 59) return null
            val sign = if (zone[0] == '-') -1 else 1
            sign * (hours * 60 + minutes)
        }
        return try {
            // The calendar is set to UTC, non-lenient, and cleared so that no field keeps the
            // current time.
            val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US).apply {
                isLenient = false
                clear()
                set(year, month - 1, day, hour, minute, second)
                set(GregorianCalendar.MILLISECOND, millis)
            }
            // Reading timeInMillis validates the fields; with leniency off, a value such as month
            // 13 throws IllegalArgumentException, which is caught below.
            val millisUtc = calendar.timeInMillis
            // A second check: the instant is read back and compared field by field, and any
            // difference returns null.
            if (!matchesUtc(millisUtc, year, month, day, hour, minute, second, millis)) return null
            // Subtracting the offset converts local time to UTC: 08:00+08:00 minus 480 × 60,000 ms
            // gives 00:00Z.
            millisUtc - offsetMinutes * 60_000L
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Converts millis back to calendar fields in UTC and requires every field, down to the
     * millisecond, to equal the parsed input.
     */
    private fun matchesUtc(
        millis: Long, year: Int, month: Int, day: Int,
        hour: Int, minute: Int, second: Int, millisecond: Int,
    ): Boolean {
        val check = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US)
        check.timeInMillis = millis
        return check.get(GregorianCalendar.YEAR) == year &&
            check.get(GregorianCalendar.MONTH) == month - 1 &&
            check.get(GregorianCalendar.DAY_OF_MONTH) == day &&
            check.get(GregorianCalendar.HOUR_OF_DAY) == hour &&
            check.get(GregorianCalendar.MINUTE) == minute &&
            check.get(GregorianCalendar.SECOND) == second &&
            check.get(GregorianCalendar.MILLISECOND) == millisecond
    }

    // RFC 3339 时间：可选小数秒 + Z 或 ±hh:mm 偏移
    private val SERVER_TIME = Regex(
        """^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d{1,9}))?(Z|z|[+-]\d{2}:\d{2})$"""
    )

    /**
     * body is "" when no stream was available, and retryAfterSeconds is null when the header is
     * absent or not an integer.
     */
    private data class RawResponse(val status: Int, val body: String, val retryAfterSeconds: Int?)
}

/**
 * Failure is AccountResult<Nothing>, so it passes through unchanged as AccountResult<R>; transform
 * never runs.
 */
private inline fun <T, R> AccountResult<T>.flatMap(transform: (T) -> AccountResult<R>): AccountResult<R> =
    when (this) {
        is AccountResult.Success -> transform(value)
        is AccountResult.Failure -> this
    }

/**
 * Wraps the transform result in Success; logout uses it to turn any successful envelope into true.
 */
private inline fun <T, R> AccountResult<T>.map(transform: (T) -> R): AccountResult<R> =
    when (this) {
        is AccountResult.Success -> AccountResult.Success(transform(value))
        is AccountResult.Failure -> this
    }
