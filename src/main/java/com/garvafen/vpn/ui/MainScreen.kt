/*
 * Builds the VPN app's main Compose screen: a status header, a body that switches between home,
 * membership and profile tabs, a bottom tab bar, and the password, about and logout dialogs.
 * Tunnel status comes from VpnBus.state, a flow collected into Compose state. A connect click
 * passes the view model's membership and node checks, then the system VPN consent check, and only
 * then starts the foreground VPN service with a connect intent. Disconnect clicks, membership
 * expiry signals and logout all stop the tunnel by sending the same service a disconnect intent.
 * pendingNode is the state that links a connect click to the consent result callback.
 */
package com.garvafen.vpn.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.garvafen.vpn.AppLog
import com.garvafen.vpn.model.NodeEntry
import com.garvafen.vpn.ui.theme.AppColors
import com.garvafen.vpn.vpn.GarvaFenVpnService
import com.garvafen.vpn.vpn.TunnelConfig
import com.garvafen.vpn.vpn.TunnelState
import com.garvafen.vpn.vpn.VpnBus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MainScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val vpnState by VpnBus.state.collectAsState()
    // Keyed on the context, so the version name is looked up once, not on every recomposition.
    val appVersionName = remember(context) { appVersionName(context) }
    // The tab, About dialog and pending node (kept by id) survive configuration changes. The
    // connect error is reset by them.
    var currentTab by rememberSaveable { mutableStateOf(MainTab.HOME) }
    // Null means no message is shown; each connect click clears it before the checks run again.
    var connectError by remember { mutableStateOf<String?>(null) }
    // The saver keeps only the node id and looks it up in vm.nodes on restore. A node that has
    // left that list comes back as null, and the consent callback then shows the permission error
    // instead of connecting.
    var pendingNode by rememberSaveable(
        stateSaver = Saver<NodeEntry?, Long>({ it?.id }, { id -> vm.nodes.firstOrNull { it.id == id } }),
    ) { mutableStateOf(null) }
    // Held with plain remember, so an open logout confirmation closes on a configuration change,
    // unlike the About dialog.
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showAboutDialog by rememberSaveable { mutableStateOf(false) }
    // Highest expiry signal already acted on. It is saveable so that recreating the screen does
    // not stop the tunnel again for a signal that was already handled.
    var handledMembershipExpirySignal by rememberSaveable { mutableStateOf(0) }

    val notificationPermissionLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (!granted) {
                // Only logs a warning: starting the tunnel does not depend on this permission.
                AppLog.warn("通知权限被拒；隧道仍可建立，但状态通知不会显示")
            }
        }

    // Keyed on Unit, so it runs once when the screen enters composition. POST_NOTIFICATIONS is a
    // runtime permission only from Android 13, so older versions skip the request.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    val vpnPermissionLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            val node = pendingNode
            // Cleared before acting, so a later consent result cannot reuse an old node.
            pendingNode = null
            // A refused consent and a node lost across recreation both end in the same error
            // message.
            if (result.resultCode == Activity.RESULT_OK && node != null) {
                startTunnel(context, node)
            } else {
                connectError = "未授予 VPN 权限，无法建立连接"
            }
        }

    // Runs again whenever the signal value changes. For example, signal 2 with 1 already handled
    // records 2 and stops the tunnel, while a restart of the effect with 2 already handled does
    // nothing.
    LaunchedEffect(vm.membershipExpirySignal) {
        // Stop the tunnel once per new expiry signal.
        val membershipExpirySignal = vm.membershipExpirySignal
        if (membershipExpirySignal > handledMembershipExpirySignal) {
            handledMembershipExpirySignal = membershipExpirySignal
            stopTunnel(context)
        }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (currentTab == MainTab.HOME) {
            MainHeader(state = vpnState)
        }
        // weight(1f) gives the tab content all the height left after the header and the tab bar,
        // which keeps the bar at the bottom.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            when (currentTab) {
                MainTab.HOME ->
                    HomeTab(
                        vm = vm,
                        tunnel = vpnState,
                        issue = connectError,
                        onConnectClick = {
                            connectError = null
                            scope.launch {
                                // The checks run in a fixed order: membership, node validation,
                                // then selection. The first failure sets connectError and ends the
                                // coroutine before any permission prompt or service start.
                                val membershipMessage = vm.ensureMembershipAllowsConnect()
                                if (membershipMessage != null) {
                                    connectError = membershipMessage
                                    return@launch
                                }
                                val validationError = vm.validateSelectedNode()
                                if (validationError != null) {
                                    connectError = validationError
                                    return@launch
                                }
                                val node = vm.selectedNode
                                if (node == null) {
                                    connectError = "请先在上方选择一个节点"
                                    return@launch
                                }
                                // prepare returns null when the app already holds VPN consent, so
                                // the tunnel starts at once. Otherwise the node is parked in
                                // pendingNode and the launcher's result callback decides.
                                val prepareIntent = VpnService.prepare(context)
                                if (prepareIntent != null) {
                                    pendingNode = node
                                    vpnPermissionLauncher.launch(prepareIntent)
                                } else {
                                    startTunnel(context, node)
                                }
                            }
                        },
                        onDisconnectClick = { stopTunnel(context) },
                    )

                MainTab.MEMBERSHIP ->
                    MembershipTab(vm = vm)

                MainTab.PROFILE ->
                    ProfileTab(
                        vm = vm,
                        versionName = appVersionName,
                        onLogoutClick = { showLogoutDialog = true },
                        onChangePasswordClick = { vm.openPasswordDialog() },
                        onAboutClick = { showAboutDialog = true },
                    )
            }
        }
        AppTabBar(
            selected = currentTab,
            onSelect = { currentTab = it },
        )
    }

    // Visibility of this dialog lives in the view model, unlike the About and logout flags held by
    // this composable.
    if (vm.passwordDialogVisible) {
        ChangePasswordDialog(
            vm = vm,
            onDismiss = { vm.dismissPasswordDialog() },
        )
    }

    if (showAboutDialog) {
        AboutDialog(
            appVersionName = appVersionName,
            onDismiss = { showAboutDialog = false },
        )
    }

    if (showLogoutDialog) {
        LogoutDialog(
            onDismiss = { showLogoutDialog = false },
            onConfirm = {
                showLogoutDialog = false
                scope.launch {
                    // vpnState is read when the coroutine runs. An active tunnel gets a stop
                    // request and a 400 ms pause before logout. Without an active tunnel, logout
                    // proceeds at once.
                    if (vpnState.active) {
                        stopTunnel(context)
                        delay(400)
                    }
                    vm.logout()
                }
            },
        )
    }
}

@Composable
private fun MainHeader(state: VpnBus.State) {
    // The message text and both colors come from the same snapshot, so the pill matches the
    // current tunnel state.
    val (pillColor, pillSoftColor) = statusColors(state.tunnel, state.error)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(AppColors.surface)
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(
                    start = 20.dp,
                    end = 20.dp,
                    top = 16.dp,
                    bottom = 12.dp,
                ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "泡泡加速",
            color = AppColors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(12.dp))
        StatusPill(state.message, pillColor, pillSoftColor)
    }
}

@Composable
private fun LogoutDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("退出", color = AppColors.danger)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消", color = AppColors.textSecondary)
            }
        },
        title = { Text("退出登录") },
        text = { Text("确定要退出当前账号吗？") },
    )
}

/**
 * Copies the node's address, port and token into a TunnelConfig. It uses startForegroundService,
 * so under the platform rules the service must call startForeground soon after it starts.
 */
private fun startTunnel(context: Context, node: NodeEntry) {
    val cfg =
        TunnelConfig(
            serverHost = node.address,
            serverPort = node.port,
            token = node.token,
        )
    AppLog.info("正在连接节点 ${node.displayText}")
    ContextCompat.startForegroundService(context, GarvaFenVpnService.connectIntent(context, cfg))
}

/**
 * startService can throw, for example IllegalStateException when the app is not allowed to start
 * services from the background. The exception is logged here so the expiry effect and logout still
 * continue.
 */
private fun stopTunnel(context: Context) {
    try {
        context.startService(GarvaFenVpnService.disconnectIntent(context))
    } catch (e: Exception) {
        AppLog.warn("发送断开请求失败：${e.message}")
    }
}

/**
 * Returns a (strong, soft) color pair. Only DISCONNECTED looks at the error: DISCONNECTED with an
 * error gives the danger colors, and with a null error it gives the muted and disabled colors.
 */
private fun statusColors(state: TunnelState, error: String?): Pair<Color, Color> =
    when (state) {
        TunnelState.CONNECTED -> AppColors.success to AppColors.successSoft
        // Every in-between state, including DISCONNECTING, shares the accent colors.
        TunnelState.CONNECTING,
        TunnelState.AUTHENTICATING,
        TunnelState.CONFIGURING,
        TunnelState.DISCONNECTING,
        -> AppColors.accent to AppColors.accentSoft

        TunnelState.DISCONNECTED ->
            if (error != null) {
                AppColors.danger to AppColors.dangerSoft
            } else {
                AppColors.textMuted to AppColors.disabled
            }
    }
