/*
 * Two Compose screens: a login and registration form and a centered loading screen that repeats
 * the same badge and title. The form keeps no state of its own. Each field reads a property of
 * AppViewModel and writes every change straight back to it. Each button calls a method on the
 * model. The model's isBusy flag disables every input and link while an operation runs. It also
 * switches the submit button into its progress state.
 */
package com.garvafen.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvafen.vpn.R
import com.garvafen.vpn.ui.theme.AppColors

/**
 * Login / registration screen:
 *  - heading with app badge and title,
 *  - card with username, password and (when needed) confirm-password fields,
 *    startup notice, error message and the primary submit button,
 *  - a link to switch between login and registration mode,
 *  - a link to retry automatic login when a stored token can be restored.
 */
@Composable
fun LoginScreen(model: AppViewModel, modifier: Modifier = Modifier) {
    // Scrolling comes before padding, so the padding scrolls with the content. This lets the form
    // scroll when the keyboard or a small screen leaves too little height.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircleIconBadge(R.drawable.ic_stat_vpn, AppColors.accent, AppColors.accentSoft)
        Spacer(Modifier.height(14.dp))
        Text("泡泡加速", color = AppColors.textPrimary, fontSize = 23.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        HintText("登录后即可使用账号下的全部线路")
        Spacer(Modifier.height(26.dp))

        CardSurface {
            VerticalStack(spacing = 14.dp) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    FieldLabel("用户名")
                    // The field is controlled. The text shown is always model.username, and each
                    // keystroke is stored there before it appears.
                    AppTextField(
                        value = model.username,
                        onValueChange = { model.username = it },
                        enabled = !model.isBusy,
                    )
                }
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Only the label changes with the mode. The length range it mentions is not
                    // checked anywhere in this file.
                    FieldLabel(if (model.isRegisterMode) "密码（6-128 位）" else "密码")
                    AppTextField(
                        value = model.password,
                        onValueChange = { model.password = it },
                        enabled = !model.isBusy,
                        isPassword = true,
                    )
                }
                // Whether this field appears depends on model.needsConfirm, not isRegisterMode.
                // This field is the only one given ImeAction.Done; the others use AppTextField's
                // default action.
                if (model.needsConfirm) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        FieldLabel("确认密码")
                        AppTextField(
                            value = model.confirmPassword,
                            onValueChange = { model.confirmPassword = it },
                            enabled = !model.isBusy,
                            isPassword = true,
                            imeAction = ImeAction.Done,
                        )
                    }
                }
                // Both notices can appear at once, with the info notice above the error. A null
                // value hides that notice.
                model.startupNotice?.let { NoticeBox(text = it, tone = NoticeTone.INFO) }
                model.message?.let { NoticeBox(text = it, tone = NoticeTone.ERROR) }
                // The same isBusy value disables the button and shows its progress indicator, so
                // this button cannot start a second submit while one is running.
                PrimaryButton(
                    text = model.submitText,
                    onClick = { model.submit() },
                    enabled = !model.isBusy,
                    showProgress = model.isBusy,
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        // The button label and the mode change both come from the model. Switching is blocked
        // while busy, just like the fields.
        LinkButton(
            text = model.switchText,
            onClick = { model.switchMode() },
            enabled = !model.isBusy,
        )
        // This link is hidden rather than disabled during busy work. It shows only when a
        // restorable token exists and nothing is running.
        if (model.hasRestorableToken && !model.isBusy) {
            LinkButton(text = "重试自动登录", onClick = { model.retryRestore() })
        }
        Spacer(Modifier.height(16.dp))
    }
}

/** Centered loading screen shown while the saved login state is being restored. */
@Composable
fun StartupScreen(modifier: Modifier = Modifier) {
    // Unlike the login form, this column does not scroll and centers its content vertically.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircleIconBadge(R.drawable.ic_stat_vpn, AppColors.accent, AppColors.accentSoft)
        Spacer(Modifier.height(14.dp))
        Text("泡泡加速", color = AppColors.textPrimary, fontSize = 23.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(18.dp))
        // No progress value is passed, so the indicator spins without showing how far the restore
        // has got.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
            color = AppColors.accent,
        )
        Spacer(Modifier.height(12.dp))
        HintText("正在恢复登录状态…")
    }
}
