package com.garvafen.vpn

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garvafen.vpn.data.ClientConfig
import com.garvafen.vpn.stubs.AccountServer
import com.garvafen.vpn.stubs.NodeServer
import com.garvafen.vpn.vpn.GarvaFenVpnService
import com.garvafen.vpn.vpn.VpnBus
import java.io.FileDescriptor
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/** The host's TUN: establish() hands the app one end of an AF_UNIX stream socket pair (no kernel TUN here). */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @Implementation
    protected fun establish(): ParcelFileDescriptor? = nextTun

    companion object {
        @JvmStatic var nextTun: ParcelFileDescriptor? = null
        @Resetter @JvmStatic fun reset() { nextTun = null }
    }
}

class FakeTun {
    private val app: SocketChannel
    private val host: SocketChannel

    init {
        val dir = Files.createTempDirectory("tun")
        val address = UnixDomainSocketAddress.of(dir.resolve("s"))
        ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { server ->
            server.bind(address)
            app = SocketChannel.open(address)
            host = server.accept()
        }
        Files.delete(address.path); Files.delete(dir)
        val fd = app.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(app) as FileDescriptor
        // Closing really closes the socket, which wakes the app's blocked read with -1.
        ShadowVpnServiceBuilder.nextTun = object : ParcelFileDescriptor(fd) {
            override fun close() { runCatching { app.shutdownInput(); app.shutdownOutput() }; app.close() }
        }
    }

    fun write(packet: ByteArray) { host.write(ByteBuffer.wrap(packet)) }

    fun read(): ByteArray = ByteBuffer.allocate(65536).let { b -> b.array().copyOf(host.read(b)) }
}

/** What the job tests share: the stand-ins, the saved settings, the app's start and a user's taps. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val accounts = AccountServer().apply { start() }
    val node = NodeServer.fromSeed()
    private var scenario: ActivityScenario<MainActivity>? = null
    private var service: ServiceController<GarvaFenVpnService>? = null

    @After
    fun stopAll() {
        service?.destroy()
        scenario?.close()
        ShadowVpnServiceBuilder.nextTun?.close()
        node.stop()
        accounts.stop()
    }

    fun launch(name: String = "", token: String = "", apiServer: String = accounts.address) {
        scenario?.close()
        // A test stands for a fresh process: drop the static factory that still holds the last test's Application.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        ClientConfig.load(app).copy(accountName = name, accountToken = token, apiServer = apiServer).save(app)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun login(name: String, password: String) {
        launch()
        type(0, name)
        type(1, password)
        click("登录")
        waitFor("首页")
    }

    fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits for a text; on a timeout, prints the screens to show what was there instead. */
    fun waitFor(text: String) = try {
        compose.waitUntil(20_000) { has(text) }
    } catch (e: ComposeTimeoutException) {
        println(compose.onAllNodes(isRoot()).printToString(99))
        throw e
    }

    fun waitInactive() = compose.waitUntil(20_000) { !VpnBus.state.value.active }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun type(field: Int, text: String) = compose.onAllNodes(hasSetTextAction())[field].performTextReplacement(text)

    /** Connects to the chosen node through 连接, the host's consent and TUN; returns the TUN. */
    fun connect(): FakeTun {
        node.start()
        val tun = FakeTun()
        click("连接")
        lateinit var activity: Activity
        scenario!!.onActivity { activity = it }
        // The system's VPN consent dialog (beside MainScreen's notification permission request): the user allows it.
        var consent: Intent? = null
        compose.waitUntil(20_000) {
            consent = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
                .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
            consent != null
        }
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        serve()
        return tun
    }

    /** Android's part: hands what the app started with startService to GarvaFenVpnService. */
    fun serve() {
        compose.waitUntil(20_000) { shadowOf(app).peekNextStartedService() != null }
        val controller = service ?: Robolectric.buildService(GarvaFenVpnService::class.java).create().also { service = it }
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 0)
    }
}
