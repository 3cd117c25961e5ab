package com.garvafen.vpn.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvafen.vpn.ui.theme.AppColors

val dialogShape = RoundedCornerShape(16.dp)
private val fieldShape = RoundedCornerShape(10.dp)

@Composable
fun CircleIconBadge(icon: Int, foreground: Color, background: Color) {
    Box(Modifier.size(64.dp).background(background, CircleShape), contentAlignment = Alignment.Center) {
        Icon(painterResource(icon), null, Modifier.size(30.dp), foreground)
    }
}

@Composable
fun HintText(text: String) {
    Text(text, color = AppColors.textMuted, fontSize = 12.5.sp, lineHeight = 18.sp)
}

@Composable
fun CardSurface(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().background(AppColors.surface, dialogShape).padding(16.dp)) { content() }
}

@Composable
fun VerticalStack(spacing: Dp, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing), content = content)
}

@Composable
fun FieldLabel(text: String) {
    Text(text, Modifier.padding(bottom = 6.dp), AppColors.textSecondary, 13.sp, fontWeight = FontWeight.Medium)
}

/** Single-line outlined field; password fields are masked. */
@Composable
fun AppTextField(
    value: String, onValueChange: (String) -> Unit, enabled: Boolean, isPassword: Boolean = false, imeAction: ImeAction = ImeAction.Next,
) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), enabled, singleLine = true, shape = fieldShape,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text, imeAction = imeAction),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = AppColors.textPrimary, unfocusedTextColor = AppColors.textPrimary,
            disabledTextColor = AppColors.textMuted, cursorColor = AppColors.accent,
            focusedBorderColor = AppColors.accent, unfocusedBorderColor = AppColors.disabled,
            disabledBorderColor = AppColors.disabled,
        ),
    )
}

@Composable
fun NoticeBox(text: String, tone: NoticeTone) {
    val (fg, bg) = when (tone) {
        NoticeTone.INFO -> AppColors.accent to AppColors.accentSoft
        NoticeTone.WARNING -> AppColors.warning to AppColors.warningSoft
        NoticeTone.ERROR -> AppColors.danger to AppColors.dangerSoft
        NoticeTone.SUCCESS -> AppColors.success to AppColors.successSoft
    }
    Text(text, Modifier.fillMaxWidth().background(bg, fieldShape).padding(12.dp, 10.dp), fg, 13.sp, lineHeight = 19.sp)
}

/** Full-width accent button; the spinner sits beside the text, which always stays visible. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, showProgress: Boolean = false) {
    Button(
        onClick, Modifier.fillMaxWidth().height(48.dp), enabled, RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(AppColors.accent, Color.White, AppColors.accent.copy(alpha = 0.55f), Color.White),
    ) {
        if (showProgress) {
            CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, danger: Boolean = false) {
    val color = if (danger) AppColors.danger else AppColors.textSecondary
    OutlinedButton(onClick, Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(12.dp), border = BorderStroke(1.dp, color)) {
        Text(text, color = color, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun LinkButton(text: String, onClick: () -> Unit, enabled: Boolean = true, color: Color = AppColors.accent) {
    TextButton(onClick = onClick, enabled = enabled) {
        Text(text, color = if (enabled) color else AppColors.textMuted, fontSize = 14.sp)
    }
}

@Composable
fun StatusPill(text: String, foreground: Color, background: Color) {
    Text(text, Modifier.background(background, CircleShape).padding(12.dp, 5.dp), foreground, 12.5.sp, fontWeight = FontWeight.Medium)
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, AppColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun Separator() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(AppColors.disabled))
}

@Composable
fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = AppColors.textSecondary, fontSize = 14.sp)
        Spacer(Modifier.width(12.dp))
        Text(value, Modifier.weight(1f), AppColors.textPrimary, 14.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.End)
    }
}

@Composable
fun ActionRow(label: String, onClick: () -> Unit, trailing: String? = null) {
    Row(Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), AppColors.textPrimary, 14.5.sp)
        if (trailing != null) Text(trailing, Modifier.padding(end = 8.dp), AppColors.textMuted, 13.sp)
        Text(">", color = AppColors.textMuted, fontSize = 14.sp)
    }
}

/** Tappable field showing the selected option; opens a menu of all options when enabled. */
@Composable
fun DropdownSelector(options: List<String>, selectedIndex: Int, enabled: Boolean, onSelect: (Int) -> Unit, leadingIcon: Int) {
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clip(fieldShape).background(AppColors.surface).border(1.dp, AppColors.disabled, fieldShape)
                .clickable(enabled = enabled, role = Role.DropdownList) { expanded = true }.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painterResource(leadingIcon), null, Modifier.size(20.dp), if (enabled) AppColors.accent else AppColors.textMuted)
            Spacer(Modifier.width(10.dp))
            Text(
                options.getOrNull(selectedIndex) ?: "请选择节点", Modifier.weight(1f),
                if (enabled) AppColors.textPrimary else AppColors.textMuted, 14.5.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text("▾", color = AppColors.textMuted, fontSize = 14.sp)
        }
        // Also closes if the selector becomes disabled while open.
        DropdownMenu(expanded && enabled, { expanded = false }, containerColor = AppColors.surface) {
            options.forEachIndexed { index, option ->
                DropdownMenuItem(
                    { Text(option, color = if (index == selectedIndex) AppColors.accent else AppColors.textPrimary) },
                    { expanded = false; onSelect(index) },
                )
            }
        }
    }
}

/** Round button with a glow halo; the spinner shows under the label while loading. */
@Composable
fun CircleActionButton(
    label: String, onClick: () -> Unit, ring: Color, ringOn: Color, ringGlow: Color, enabled: Boolean, loading: Boolean,
) {
    val onFill = if (enabled) ringOn else AppColors.textMuted
    Box(Modifier.size(190.dp).background(if (enabled) ringGlow else Color.Transparent, CircleShape), contentAlignment = Alignment.Center) {
        Box(
            Modifier.size(150.dp)
                .shadow(10.dp, CircleShape, ambientColor = AppColors.shadow, spotColor = AppColors.shadow)
                .background(if (enabled) ring else AppColors.disabled, CircleShape)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(label, color = onFill, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                if (loading) {
                    Spacer(Modifier.height(8.dp))
                    CircularProgressIndicator(Modifier.size(18.dp), color = onFill, strokeWidth = 2.dp)
                }
            }
        }
    }
}

@Composable
fun AboutDialog(appVersionName: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭", color = AppColors.accent) } },
        title = { Text("泡泡加速") },
        text = { Text("版本 $appVersionName") },
    )
}

/** The installed versionName, or "" when it cannot be read. */
fun appVersionName(context: Context): String =
    try { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "" } catch (e: Exception) { "" }
