/*
 * Shows a modal dialog for changing the account password, driven by state held on AppViewModel.
 * The dialog picks between the entry form and a result view depending on whether vm.pwDone is set.
 * The form binds its three fields to vm.pwOld, pwNew and pwConfirm, shows vm.pwError, and calls
 * vm.submitPasswordChange. While vm.pwBusy is true, the fields, submit and cancel are all
 * disabled. The result view builds its message from the returned PasswordChange.
 */
package com.garvafen.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.garvafen.vpn.net.PasswordChange
import com.garvafen.vpn.ui.theme.AppColors

@Composable
fun ChangePasswordDialog(vm: AppViewModel, onDismiss: () -> Unit) {
  Dialog(
      onDismissRequest = onDismiss,
      properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
  ) {
    Box(
        modifier = Modifier.fillMaxSize().padding(vertical = 24.dp, horizontal = 24.dp).imePadding(),
        contentAlignment = Alignment.Center,
    ) {
      Column(
          modifier = Modifier
              .fillMaxWidth()
              .widthIn(max = 420.dp)
              .heightIn(max = 620.dp)
              .shadow(18.dp, dialogShape, clip = false, ambientColor = AppColors.shadow, spotColor = AppColors.shadow)
              .background(AppColors.surface, dialogShape)
              .verticalScroll(rememberScrollState())
              .padding(20.dp),
      ) {
        // Reading into a local lets the null check smart-cast it for PasswordDone.
        val done = vm.pwDone
        if (done == null) PasswordForm(vm, onDismiss) else PasswordDone(done, onDismiss)
      }
    }
  }
}

@Composable
private fun PasswordForm(vm: AppViewModel, onDismiss: () -> Unit) {
  Text("修改密码", color = AppColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
  Spacer(Modifier.height(8.dp))
  HintText("修改成功后，该账号在其它设备上的登录会被退出，本机保持登录。")
  Spacer(Modifier.height(16.dp))

  Column {
    FieldLabel("当前密码")
    AppTextField(
        value = vm.pwOld, onValueChange = { vm.pwOld = it },
        enabled = !vm.pwBusy, isPassword = true,
    )
  }
  Spacer(Modifier.height(12.dp))
  Column {
    FieldLabel("新密码（6-128 位）")
    AppTextField(
        value = vm.pwNew, onValueChange = { vm.pwNew = it },
        enabled = !vm.pwBusy, isPassword = true,
    )
  }
  Spacer(Modifier.height(12.dp))
  Column {
    FieldLabel("确认新密码")
    AppTextField(
        value = vm.pwConfirm, onValueChange = { vm.pwConfirm = it },
        enabled = !vm.pwBusy, isPassword = true, imeAction = ImeAction.Done,
    )
  }

  // The local copy is likewise needed for the smart cast to a non-null message.
  val error = vm.pwError
  if (error != null) {
    Spacer(Modifier.height(14.dp))
    NoticeBox(error, NoticeTone.ERROR)
  }

  Spacer(Modifier.height(20.dp))
  // While busy, the button shows the submitting label and a progress indicator and is disabled, so
  // a second submit cannot start.
  PrimaryButton(if (vm.pwBusy) "提交中…" else "修改密码", { vm.submitPasswordChange() }, enabled = !vm.pwBusy, showProgress = vm.pwBusy)
  Spacer(Modifier.height(6.dp))
  Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
    LinkButton("取消", onDismiss, enabled = !vm.pwBusy, color = AppColors.textSecondary)
  }
}

@Composable
private fun PasswordDone(change: PasswordChange, onClose: () -> Unit) {
  Text("修改密码", color = AppColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
  Spacer(Modifier.height(14.dp))
  NoticeBox(
      "密码修改成功。${passwordChangeSummary(change)}",
      if (change.currentDeviceKept) NoticeTone.SUCCESS else NoticeTone.WARNING,
  )
  Spacer(Modifier.height(20.dp))
  PrimaryButton("完成", onClose)
}

private fun passwordChangeSummary(change: PasswordChange): String {
  // For example, revokedTokens = 3 names three other devices, while 0 (or any non-positive count)
  // gives the no-logins sentence.
  val kick = if (change.revokedTokens > 0) "其它 ${change.revokedTokens} 台设备上的登录已被退出。" else "其它设备上目前没有需要退出的登录。"
  val keep = if (change.currentDeviceKept) "本机保持登录。" else "但本机的登录状态已失效，请退出登录后重新登录。"
  // Each part ends with its own full stop, so the sentences join without a separator.
  return "$kick$keep"
}
