// Stand-in for the real account API server (the admin service AccountApi talks to); tests and local
// runs only. Plain HTTP on 127.0.0.1 (a given port, else an ephemeral one), state in memory, loaded from stubs/seed.json.
// Users created through register get a 30-day membership from the moment of registration.
package com.garvafen.vpn.stubs

import com.garvafen.vpn.model.MembershipPlan
import com.garvafen.vpn.model.NodeEntry
import com.garvafen.vpn.net.AccountApi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A user account; [expiresAt] is epoch millis, null = permanent. */
class User(val name: String, var password: String, var expiresAt: Long?, var disabled: Boolean = false)

/** Seed data from stubs/seed.json; every [load] returns fresh, independent objects. */
class Seed(val users: List<User>, val nodes: List<NodeEntry>, val plans: List<MembershipPlan>) {
    companion object {
        fun load(file: File = File("stubs/seed.json")): Seed {
            val json = JSONObject(file.readText())
            fun items(key: String): List<JSONObject> =
                json.getJSONArray(key).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
            return Seed(
                users = items("users").map {
                    val expires = if (it.isNull("expiresAt")) null else parseTime(it.getString("expiresAt"))
                    User(it.getString("name"), it.getString("password"), expires, it.optBoolean("disabled"))
                },
                nodes = items("nodes").map {
                    NodeEntry(it.getLong("id"), it.getString("name"), it.getString("address"), it.getInt("port"),
                        it.getString("token"), it.optString("remark"))
                },
                plans = items("plans").map {
                    MembershipPlan(it.getLong("id"), it.getString("name"), it.getInt("months"),
                        it.getLong("priceCents"), it.optString("remark"))
                },
            )
        }

        fun parseTime(text: String): Long = OffsetDateTime.parse(text).toInstant().toEpochMilli()

        fun formatTime(millis: Long): String = Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString()
    }
}

class AccountServer(seed: Seed = Seed.load(), port: Int = 0) {
    val users: MutableMap<String, User> = ConcurrentHashMap(seed.users.associateBy { it.name })
    val nodes: MutableList<NodeEntry> = CopyOnWriteArrayList(seed.nodes)
    val plans: MutableList<MembershipPlan> = CopyOnWriteArrayList(seed.plans)

    /** Issued app tokens: token → username. Remove entries to revoke. */
    val tokens: MutableMap<String, String> = ConcurrentHashMap()

    /** Failed login times per name, for the rate limit (dispatcher thread only). */
    private val failures = HashMap<String, MutableList<Long>>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    val port: Int get() = server.address.port
    val address: String get() = "127.0.0.1:$port"

    init {
        server.createContext("/") { exchange ->
            try {
                respond(exchange, answer(exchange))
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** Revokes every token of [username]. */
    fun revokeTokens(username: String) {
        tokens.values.removeIf { it == username }
    }

    private class Reply(
        val status: Int,
        val data: JSONObject? = null,
        val error: String = "",
        val field: String = "",
        val retryAfter: Long? = null,
    )

    private fun ok(data: JSONObject) = Reply(200, data)

    private fun fail(status: Int, error: String, field: String = "", retryAfter: Long? = null) =
        Reply(status, error = error, field = field, retryAfter = retryAfter)

    private fun answer(exchange: HttpExchange): Reply = try {
        route(exchange)
    } catch (_: JSONException) {
        fail(400, "请求体不是合法 JSON")
    } catch (e: Exception) {
        fail(500, "stand-in 内部错误：${e.message}")
    }

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val method = when (path) {
            AccountApi.ME_PATH, AccountApi.NODES_PATH, AccountApi.PLANS_PATH -> "GET"
            AccountApi.LOGIN_PATH, AccountApi.REGISTER_PATH, AccountApi.LOGOUT_PATH,
            AccountApi.CHANGE_PASSWORD_PATH -> "POST"
            else -> return fail(404, "接口不存在：$path")
        }
        if (exchange.requestMethod != method) return fail(405, "该接口只支持 $method")
        if (path == AccountApi.LOGIN_PATH) return login(body(exchange))
        if (path == AccountApi.REGISTER_PATH) return register(body(exchange))

        val token = exchange.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim().orEmpty()
        val user = tokens[token]?.let { users[it] } ?: return fail(401, "登录已失效，请重新登录")
        if (user.disabled) return fail(403, "账号已被停用，请联系管理员")
        return when (path) {
            AccountApi.LOGOUT_PATH -> ok(JSONObject()).also { tokens.remove(token) }
            AccountApi.ME_PATH -> ok(
                JSONObject()
                    .put("user", JSONObject().put("username", user.name)
                        .apply { user.expiresAt?.let { put("expiresAt", Seed.formatTime(it)) } })
                    .put("serverTime", Seed.formatTime(System.currentTimeMillis()))
                    .put("version", "stand-in 1.0")
            )
            AccountApi.NODES_PATH -> ok(items(nodes.map {
                JSONObject().put("id", it.id).put("name", it.name).put("address", it.address)
                    .put("port", it.port).put("token", it.token).put("remark", it.remark)
            }))
            AccountApi.PLANS_PATH -> ok(items(plans.map {
                JSONObject().put("id", it.id).put("name", it.name).put("months", it.months)
                    .put("priceCents", it.priceCents).put("remark", it.remark)
            }))
            else -> changePassword(user, token, body(exchange))
        }
    }

    private fun register(body: JSONObject): Reply {
        val name = body.text("username").trim()
        val password = body.text("password")
        AccountApi.validateUsername(name)?.let { return fail(400, it, "username") }
        AccountApi.validatePassword(password)?.let { return fail(400, it, "password") }
        if (users.containsKey(name)) return fail(409, "该用户名已被占用，请换一个", "username")
        val user = User(name, password, System.currentTimeMillis() + 30 * 86_400_000L)
        users[name] = user
        return issue(user)
    }

    private fun login(body: JSONObject): Reply {
        val name = body.text("username").trim()
        val now = System.currentTimeMillis()
        val recent = failures.getOrPut(name) { ArrayList() }.apply { removeAll { it <= now - 60_000 } }
        if (recent.size >= 5) {
            val wait = (recent.first() + 60_000 - now + 999) / 1000
            return fail(429, "登录失败次数过多，请稍后再试", retryAfter = wait)
        }
        val user = users[name]
        if (user == null || user.password != body.text("password")) {
            recent.add(now)
            return fail(401, "账号或密码错误", "password")
        }
        if (user.disabled) return fail(403, "账号已被停用，请联系管理员")
        failures.remove(name)
        return issue(user)
    }

    private fun changePassword(user: User, token: String, body: JSONObject): Reply {
        if (body.text("oldPassword") != user.password) return fail(401, "当前密码不正确", "oldPassword")
        val newPassword = body.text("newPassword")
        AccountApi.validatePassword(newPassword)?.let { return fail(400, it, "newPassword") }
        user.password = newPassword
        val others = tokens.filter { it.value == user.name && it.key != token }.keys
        others.forEach { tokens.remove(it) }
        return ok(JSONObject().put("revokedTokens", others.size).put("currentDeviceKept", true))
    }

    private fun issue(user: User): Reply {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = user.name
        return ok(JSONObject().put("token", token).put("user", JSONObject().put("username", user.name)))
    }

    private fun items(list: List<JSONObject>) = JSONObject().put("items", JSONArray(list))

    private fun body(exchange: HttpExchange) = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))

    /** String value; absent or JSON null → "". */
    private fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key)

    private fun respond(exchange: HttpExchange, reply: Reply) {
        val envelope = JSONObject()
            .put("ok", reply.status == 200)
            .put("error", reply.error)
            .put("field", reply.field)
            .put("data", reply.data ?: JSONObject.NULL)
        val bytes = envelope.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        reply.retryAfter?.let { exchange.responseHeaders.set("Retry-After", it.toString()) }
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
