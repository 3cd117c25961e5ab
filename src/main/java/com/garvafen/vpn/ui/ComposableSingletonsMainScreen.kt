package com.garvafen.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.garvafen.vpn.ui.theme.AppColors

/**
 * Composable lambdas of the logout confirmation dialog, kept as single instances across recompositions.
 */
internal object ComposableSingletonsMainScreen {
    // Confirm button label of the logout dialog
    internal val confirmButton: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "退出",
            color = AppColors.danger
        )
    }

    // Cancel button label of the logout dialog
    internal val cancelButton: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "取消"
        )
    }

    // Title of the logout dialog
    internal val logoutTitle: @Composable () -> Unit = {
        Text(
            text = "退出登录",
            fontWeight = FontWeight.SemiBold
        )
    }

    // Explanation text of the logout dialog
    internal val logoutMessage: @Composable () -> Unit = {
        Text(
            text = "会先断开当前连接，并清除本机保存的登录状态（下次需要重新输入密码）。",
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }
}
