/*
 * Renders the home tab as one centred, scrollable column built from the view model's node and
 * membership flags and the tunnel snapshot passed in. The node dropdown, the circular button and
 * the notices all read that same snapshot, so while the tunnel is active node selection locks and
 * the button acts as disconnect. A polling hint for dropped packets is shown only while connected.
 */
package com.garvafen.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garvafen.vpn.R
import com.garvafen.vpn.ui.theme.AppColors
import com.garvafen.vpn.vpn.TunnelState
import com.garvafen.vpn.vpn.VpnBus
import kotlinx.coroutines.delay

/** 首页标签：节点选择、居中圆形连接按钮与各类提示。 */
@Composable
fun HomeTab(
    vm: AppViewModel,
    tunnel: VpnBus.State,
    issue: String?,
    onConnectClick: () -> Unit,
    onDisconnectClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A running membership check also counts as connecting, so the button shows its loading state
    // even when the tunnel is in none of the three handshake stages.
    val connecting = tunnel.tunnel == TunnelState.CONNECTING || tunnel.tunnel == TunnelState.AUTHENTICATING || tunnel.tunnel == TunnelState.CONFIGURING || vm.membershipChecking
    val connected = tunnel.tunnel == TunnelState.CONNECTED
    // Colours change only on CONNECTED, so during the handshake stages the ring keeps the white
    // and accent colours.
    val ringColor = if (connected) AppColors.success else Color.White
    val ringOnColor = if (connected) AppColors.surface else AppColors.accent
    val ringGlow = if (connected) AppColors.successGlow else AppColors.accentGlow

    // BoxWithConstraints supplies maxHeight, which the heightIn below uses so the column fills at
    // least the viewport; Arrangement.Center can then centre short content while taller content
    // still scrolls.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (vm.hasNodes) {
                // Selection is disabled whenever tunnel.active is true, so the node cannot change
                // under a running tunnel.
                DropdownSelector(
                    options = vm.nodes.map { it.displayText },
                    selectedIndex = vm.selectedNodeIndex,
                    enabled = !tunnel.active,
                    onSelect = { vm.selectNode(it) },
                    leadingIcon = R.drawable.ic_globe,
                )
            } else {
                NoticeBox("当前账号没有可用节点，请联系管理员在后台添加或启用节点", NoticeTone.INFO)
            }

            Spacer(Modifier.height(20.dp))

            // An active tunnel can always be disconnected; otherwise connecting needs at least one
            // node and no membership block, e.g. active=false, hasNodes=true,
            // membershipBlocksConnect=true leaves the button disabled.
            CircleActionButton(
                label = if (tunnel.active) "断开" else "连接",
                onClick = { if (tunnel.active) onDisconnectClick() else onConnectClick() },
                ring = ringColor,
                ringOn = ringOnColor,
                ringGlow = ringGlow,
                enabled = tunnel.active || (vm.hasNodes && !vm.membershipBlocksConnect),
                loading = connecting,
            )

            Spacer(Modifier.height(18.dp))

            // 会员状态
            MembershipStatusLine(vm)

            if (vm.membershipBlocksConnect) {
                Spacer(Modifier.height(10.dp))
                NoticeBox(vm.membershipBlockedNotice, NoticeTone.ERROR)
            }

            Spacer(Modifier.height(20.dp))

            // The hint and its polling coroutine exist only while connected; leaving CONNECTED
            // cancels the loop and drops the remembered count, so the next connection starts again
            // from 0.
            if (connected) DroppedHint()

            // 提示与错误
            vm.mainNotice?.let {
                Spacer(Modifier.height(16.dp))
                NoticeBox(it, NoticeTone.WARNING)
            }
            if (issue != null) {
                Spacer(Modifier.height(16.dp))
                NoticeBox(issue, NoticeTone.ERROR)
            }
            // An error still held in the state is hidden while a session is active.
            if (tunnel.error != null && !tunnel.active) {
                Spacer(Modifier.height(16.dp))
                NoticeBox(tunnel.error, NoticeTone.ERROR)
            }
        }
    }
}

/** 每秒轮询 VpnBus.stats.droppedUp，有丢弃的拥塞包时显示提示。 */
@Composable
private fun DroppedHint() {
    var dropped by remember { mutableStateOf(0L) }
    LaunchedEffect(Unit) {
        while (true) {
            val s = VpnBus.stats
            // When stats is null the last count is kept rather than reset.
            if (s != null) dropped = s.droppedUp
            // The delay is the loop's suspension point, where cancellation ends it.
            delay(1000)
        }
    }
    if (dropped > 0) {
        HintText("已丢弃 $dropped 个拥塞包（隧道来不及发出去，上层会重传）")
    }
}
