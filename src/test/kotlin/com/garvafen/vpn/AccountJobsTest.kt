package com.garvafen.vpn

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.garvafen.vpn.data.ClientConfig
import com.garvafen.vpn.stubs.AccountServer
import com.garvafen.vpn.stubs.Seed
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountJobsTest : AppTest() {
    private val saved get() = ClientConfig.load(app)

    @Test
    fun startShowsLoginAndLogs() {
        launch()
        waitFor("用户名")
        assertTrue(File(app.filesDir, "logs/client.log").readText().contains("客户端启动"))
    }

    @Test
    fun registerValidatesThenOpensMain() {
        launch()
        click("没有账号？去注册")
        click("注册")
        waitFor("请输入用户名")
        type(0, "erin")
        type(1, "12345")
        click("注册")
        waitFor("密码至少 6 位")
        type(1, "123456")
        type(2, "123457")
        click("注册")
        waitFor("两次输入的密码不一致")
        type(0, "alice")
        type(2, "123456")
        click("注册")
        waitFor("该用户名已被占用")
        type(0, "erin")
        click("注册")
        waitFor("首页")
        assertTrue(accounts.users.containsKey("erin"))
    }

    @Test
    fun loginShowsServerMessageThenNodesAndSaves() {
        launch()
        type(0, "alice")
        type(1, "wrong-pass")
        click("登录")
        waitFor("账号或密码错误")
        type(1, "alice-pass")
        click("登录")
        waitFor("本地节点 A（localhost:19443）")
        assertEquals("alice", saved.accountName)
        assertEquals("alice", accounts.tokens[saved.accountToken])
    }

    @Test
    fun restoreRevokedClearsAndUnreachableRetries() {
        launch(name = "alice", token = "revoked")
        waitFor("登录已失效")
        assertEquals("", saved.accountToken)

        val port = ServerSocket(0).use { it.localPort }
        launch(name = "alice", token = "kept", apiServer = "127.0.0.1:$port")
        waitFor("自动登录失败")
        val later = AccountServer(Seed.load(), port).apply { start() }
        try {
            later.tokens["kept"] = "alice"
            click("重试自动登录")
            waitFor("首页")
        } finally {
            later.stop()
        }
    }

    @Test
    fun membershipPageShowsStatusPlansAndRefreshes() {
        login("bob", "bob-pass1")
        click("会员")
        waitFor("会员有效期至 2099")
        waitFor("¥13.33 / 月")
        assertTrue(has("stand-in 1.0"))
        accounts.users.getValue("bob").expiresAt = null
        accounts.plans.add(accounts.plans[0].copy(id = 9, months = 0))
        click("刷新")
        waitFor("套餐数据不完整")
        assertTrue(has("会员：永不过期"))
    }

    @Test
    fun profileShowsAccountServerAndAbout() {
        login("alice", "alice-pass")
        click("我的")
        waitFor(accounts.address)
        assertTrue(has("2 个"))
        click("关于")
        waitFor("版本 1.0.0")
    }

    @Test
    fun changePasswordRevokesOtherSessions() {
        accounts.tokens["other-device"] = "alice"
        login("alice", "alice-pass")
        click("我的")
        compose.onAllNodesWithText("修改密码").onLast().performClick()
        type(0, "alice-pass")
        type(1, "alice-pass")
        type(2, "alice-pass")
        compose.onAllNodesWithText("修改密码").onLast().performClick()
        waitFor("新密码不能与当前密码相同")
        type(0, "wrong-pass")
        type(1, "alice-new")
        type(2, "alice-new")
        compose.onAllNodesWithText("修改密码").onLast().performClick()
        waitFor("当前密码不正确")
        type(0, "alice-pass")
        compose.onAllNodesWithText("修改密码").onLast().performClick()
        waitFor("其它 1 台设备上的登录已被退出")
        assertEquals(setOf(saved.accountToken), accounts.tokens.keys)
    }

    @Test
    fun logoutStopsTheTunnelRevokesTokenAndKeepsName() {
        login("alice", "alice-pass")
        connect()
        waitFor("已连接")
        click("我的")
        click("退出登录")
        click("退出")
        serve()
        waitInactive()
        waitFor("没有账号？去注册")
        compose.waitUntil(20_000) { accounts.tokens.isEmpty() }
        assertEquals("", saved.accountToken)
        assertEquals("alice", saved.accountName)
        assertTrue(has("alice"))
    }

    @Test
    fun expiredSessionReturnsToLogin() {
        login("alice", "alice-pass")
        accounts.revokeTokens("alice")
        click("会员")
        waitFor("登录已失效")
        assertEquals("", saved.accountToken)
    }
}
