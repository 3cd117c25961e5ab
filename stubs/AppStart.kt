// The app's start in its host, Robolectric (a stand-in for a phone): starts the account and node
// stand-ins, points ClientConfig's account server at the former, opens MainActivity, prints the texts
// that the first screen shows, and exits. README: mvn -B -q test -Dtest=AppStart
package com.garvafen.vpn.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garvafen.vpn.MainActivity
import com.garvafen.vpn.data.ClientConfig
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val accounts = AccountServer().apply { start() }
        val node = NodeServer.fromSeed().apply { start() }
        try {
            ClientConfig.load(ApplicationProvider.getApplicationContext())
                .copy(apiServer = accounts.address)
                .save(ApplicationProvider.getApplicationContext())
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitUntil(10_000) { compose.onAllNodesWithText("正在恢复登录状态…").fetchSemanticsNodes().isEmpty() }
                println("account stand-in: ${accounts.address}, node stand-in: localhost:${node.port}")
                texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
            }
        } finally {
            node.stop()
            accounts.stop()
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
