/*
 * Renders the membership page as one scrolling column: a status card, a plans card and a closing
 * hint that the client takes no payment. Every value shown is read from AppViewModel properties,
 * and the only actions are the first-composition load and the refresh link, which calls
 * refreshMembershipPage. Both cards branch on view model flags (refreshing, plansLoaded, blocked,
 * error) instead of holding state of their own. The state-to-colour helpers are public and shared
 * by the status pill and the compact MembershipStatusLine, so both show a state in the same tone.
 */
package com.garvafen.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvafen.vpn.model.MembershipPlan
import com.garvafen.vpn.model.MembershipState
import com.garvafen.vpn.model.MembershipStatus
import com.garvafen.vpn.ui.theme.AppColors

/**
 * Membership page. Shows the membership state, expiry and the plans list as
 * reported by the server. No on-device payment is offered on this page.
 */
@Composable
fun MembershipTab(vm: AppViewModel, modifier: Modifier = Modifier) {
    // A Unit key starts this effect once each time the tab enters composition. Leaving and
    // returning starts it again, so any at-most-once rule has to be kept inside the view model
    // method.
    LaunchedEffect(Unit) { vm.loadMembershipPageOnce() }
    Column(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        MembershipStatusCard(vm)
        Spacer(Modifier.height(14.dp))
        MembershipPlansCard(vm)
        Spacer(Modifier.height(14.dp))
        HintText(MEMBERSHIP_NO_PAYMENT_HINT)
    }
}

@Composable
private fun MembershipStatusCard(model: AppViewModel) {
    val status = model.membershipStatus
    CardSurface {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("会员状态", Modifier.weight(1f))
                // The label and the enabled flag both follow membershipPageRefreshing, so the link
                // is passed enabled = false while a refresh is running.
                LinkButton(
                    if (model.membershipPageRefreshing) "刷新中…" else "刷新",
                    { model.refreshMembershipPage() },
                    enabled = !model.membershipPageRefreshing,
                )
            }
            Spacer(Modifier.height(12.dp))
            // Status can be null before any load. A null state falls through to the else branches
            // of both colour helpers and is drawn in the danger colours.
            StatusPill(
                text = model.membershipSummaryText,
                foreground = membershipForeground(status?.state),
                background = membershipBackground(status?.state),
            )
            Spacer(Modifier.height(14.dp))
            Separator()
            Spacer(Modifier.height(14.dp))
            InfoRow("到期时间", membershipExpiryText(status))
            Spacer(Modifier.height(10.dp))
            // A null status, or a null remainingText, shows the "could not confirm" fallback
            // instead of an empty row.
            InfoRow("剩余时间", status?.remainingText ?: "未能确认")
            if (model.serverVersion.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                InfoRow("服务端版本", model.serverVersion)
            }
            // The blocked notice and the page error are independent checks. Both can appear
            // together, with the blocked notice first.
            if (model.membershipBlocksConnect) {
                Spacer(Modifier.height(14.dp))
                NoticeBox(model.membershipBlockedNotice, NoticeTone.ERROR)
            }
            model.membershipPageError?.let {
                Spacer(Modifier.height(14.dp))
                NoticeBox(it, NoticeTone.ERROR)
            }
        }
    }
}

@Composable
private fun MembershipPlansCard(model: AppViewModel) {
    CardSurface {
        Column {
            SectionTitle("会员套餐")
            Spacer(Modifier.height(12.dp))
            Separator()
            // The branches are checked in order. plansLoaded comes before the empty check so that
            // a list which has not been read yet is not reported as "no plans for sale". Inside
            // that branch, the refreshing flag decides between the loading text and the retry
            // hint.
            when {
                !model.plansLoaded -> {
                    Spacer(Modifier.height(14.dp))
                    HintText(
                        if (model.membershipPageRefreshing) "正在读取套餐…"
                        else "套餐列表尚未读取，点上方「刷新」重试"
                    )
                }
                model.plans.isEmpty() -> {
                    Spacer(Modifier.height(14.dp))
                    HintText(MEMBERSHIP_NO_PLAN_TEXT)
                }
                else -> {
                    Spacer(Modifier.height(14.dp))
                    // Separators are drawn only before rows with index > 0, so three plans get two
                    // separators and a single plan gets none.
                    model.plans.forEachIndexed { index, plan ->
                        if (index > 0) {
                            Spacer(Modifier.height(12.dp))
                            Separator()
                            Spacer(Modifier.height(12.dp))
                        }
                        PlanRow(plan)
                    }
                }
            }
        }
    }
}

@Composable
private fun PlanRow(plan: MembershipPlan) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the name column takes weight(1f). The price column is measured first at its natural
        // width, so long names and subtitles are ellipsized instead of pushing the price off the
        // row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = plan.name,
                color = AppColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = plan.subtitleText,
                color = AppColors.textMuted,
                fontSize = 12.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = plan.priceText,
                color = AppColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // An empty unitPriceText drops both the line and its spacer, so only the price is
            // shown.
            if (plan.unitPriceText.isNotEmpty()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    text = plan.unitPriceText,
                    color = AppColors.textMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** Compact one-line membership summary with a status dot. */
@Composable
fun MembershipStatusLine(vm: AppViewModel, modifier: Modifier = Modifier) {
    val status = vm.membershipStatus
    val tone = membershipForeground(status?.state)
    // The dot and the text use the same tone, which comes from the same helper the status card
    // uses.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(tone, CircleShape),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = vm.membershipSummaryText,
            color = tone,
            fontSize = 12.5.sp,
            lineHeight = 18.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Foreground tone for the current membership state. */
fun membershipForeground(state: MembershipState?): Color = when (state) {
    // ACTIVE and PERMANENT share the success tone. Any other state, including null, gets danger.
    MembershipState.ACTIVE, MembershipState.PERMANENT -> AppColors.success
    MembershipState.EXPIRING -> AppColors.warning
    else -> AppColors.danger
}

/**
 * This mirrors membershipForeground with the soft variants. The two whens must list the same
 * states, or the pill's text and background would come from different tone families.
 */
fun membershipBackground(state: MembershipState?): Color = when (state) {
    MembershipState.ACTIVE, MembershipState.PERMANENT -> AppColors.successSoft
    MembershipState.EXPIRING -> AppColors.warningSoft
    else -> AppColors.dangerSoft
}

/**
 * The null-status check must come first, because the second branch reads status directly. A loaded
 * status whose expiresAtMillis is null is shown as never expiring, not as unknown.
 */
private fun membershipExpiryText(status: MembershipStatus?): String = when {
    status == null -> "—"
    status.expiresAtMillis == null -> "永不过期"
    else -> status.localExpiryText
}

/**
 * This is shown only when the plans have loaded and the list is empty.
 */
private const val MEMBERSHIP_NO_PLAN_TEXT = "后台目前没有可售的套餐档位，请联系管理员。"
private const val MEMBERSHIP_NO_PAYMENT_HINT =
    "本客户端不提供在线支付，也不能在客户端开卡或续费。需要开通或续费请联系管理员；管理员在后台开卡后，点上面的「刷新」这里就会显示新的到期时间。"
