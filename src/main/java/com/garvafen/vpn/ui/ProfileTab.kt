/*
 * Builds the profile screen as one vertically scrolling column. It reads the session and node list
 * from the view model plus a version string from the caller. The screen only displays state:
 * logout, password change and the about entry are handed to caller-supplied callbacks, so
 * navigation and logout work happen outside this code. AccountAvatar turns the same username shown
 * on the account card into a one-letter badge.
 */
package com.garvafen.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvafen.vpn.ui.theme.AppColors

/**
 * 「我的」页 —— 滚动内容 + 顶部 statusBars 内边距。
 * 账户卡（头像 + 用户名 + 节点地址 + 分割线 + 可用节点数 + 修改密码入口）+ 关于卡 +
 * 危险色「退出登录」次按钮 + 提示文案。
 */
@Composable
fun ProfileTab(
    vm: AppViewModel,
    versionName: String,
    onLogoutClick: () -> Unit,
    onChangePasswordClick: () -> Unit,
    onAboutClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no session, or no username in it, the dash placeholder is both displayed and passed to
    // AccountAvatar. Because the dash is a non-empty string, the avatar then shows the dash itself
    // rather than "?".
    val username = vm.session?.username ?: "—"

    // The status-bar inset comes before verticalScroll, so it stays outside the scrolling area.
    // The 20dp padding comes after, so it sits inside the scrolled content and moves with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        // —— 账户卡 ——
        CardSurface {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AccountAvatar(username)
                    Spacer(Modifier.width(14.dp))
                    // weight(1f) gives this column the row width left after the 46dp avatar and
                    // 14dp spacer. That limit is what lets long usernames and server addresses end
                    // in an ellipsis instead of pushing past the card.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = username,
                            color = AppColors.textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(3.dp))
                        Text(
                            text = vm.session?.apiServer ?: "—",
                            color = AppColors.textMuted,
                            fontSize = 12.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // 分割线
                Spacer(Modifier.height(14.dp))
                Separator()
                Spacer(Modifier.height(14.dp))
                // When hasNodes is false the row reads "暂无" whatever nodes.size holds; otherwise
                // three nodes display as "3 个".
                InfoRow(
                    label = "可用节点",
                    value = if (vm.hasNodes) "${vm.nodes.size} 个" else "暂无",
                )
                Spacer(Modifier.height(14.dp))
                Separator()
                ActionRow(label = "修改密码", onClick = onChangePasswordClick)
            }
        }

        Spacer(Modifier.height(14.dp))

        // —— 关于卡 ——
        CardSurface {
            // The trailing text is versionName exactly as the caller passed it.
            ActionRow(label = "关于", onClick = onAboutClick, trailing = versionName)
        }

        Spacer(Modifier.height(20.dp))

        // —— 退出登录（危险色次按钮）——
        SecondaryButton(
            text = "退出登录",
            onClick = onLogoutClick,
            danger = true,
        )

        Spacer(Modifier.height(8.dp))
        // The hint only describes logout. Nothing in this screen disconnects or clears saved
        // state; that is left to whatever onLogoutClick runs.
        HintText(text = "退出后会断开当前连接，并清除本机保存的登录状态；下次进入需要重新输入密码")
    }
}

/** 账户头像：46×46 圆、accent 底、白色 19sp 首字母 */
@Composable
private fun AccountAvatar(username: String) {
    // An empty username gives "?". Otherwise the first character is uppercased, so "alice" becomes
    // "A".
    val initial = username.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    Box(
        modifier = Modifier
            .size(46.dp)
            .background(AppColors.accent, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initial,
            color = Color.White,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
