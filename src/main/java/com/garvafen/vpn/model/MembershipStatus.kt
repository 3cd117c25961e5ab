/*
 * Turns an optional expiry timestamp and the current time into a membership state and a signed
 * remaining duration through evaluate, and all display texts are then derived from those three
 * stored values on each read. A null expiry yields PERMANENT with no remaining time, and only
 * EXPIRED blocks connecting. humanize formats durations for both counting down and time elapsed
 * since expiry.
 */
package com.garvafen.vpn.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 会员状态：到期时间、剩余时长及对应的展示文本。
 */
data class MembershipStatus(
    val state: MembershipState,
    val expiresAtMillis: Long?,
    val remainingMillis: Long?,
) {
    /** 处于 [MembershipState.EXPIRED] 状态时为 true。 */
    val isExpired: Boolean get() = state == MembershipState.EXPIRED

    /** 是否允许连接：过期状态一律不可连。 */
    val canConnect: Boolean get() = !isExpired

    /** 状态短文本。 */
    val stateText: String get() = when (state) {
        MembershipState.PERMANENT -> "永不过期"
        MembershipState.ACTIVE -> "有效"
        MembershipState.EXPIRING -> "即将到期"
        MembershipState.EXPIRED -> "已到期"
    }

    /** 状态完整摘要：到期后展示为「会员已过期」并说明无法连接。 */
    val summaryText: String get() = when (state) {
        MembershipState.PERMANENT -> "会员：永不过期"
        MembershipState.EXPIRED -> "会员已过期（${localExpiryText}），无法连接"
        else -> "会员有效期至 $localExpiryText，${remainingText}"
    }

    /** 剩余时间短文本：无剩余时长 → 永不过期 / 已到期 → 已过期 N / 否则 剩余 N。 */
    val remainingText: String get() {
        // From evaluate, rem is null only for PERMANENT; for EXPIRED it is zero or negative, and
        // humanize takes its absolute value, so the text reads as time since expiry.
        val rem = remainingMillis
        return when {
            rem == null -> "永不过期"
            state == MembershipState.EXPIRED -> "已过期 ${humanize(rem)}"
            else -> "剩余 ${humanize(rem)}"
        }
    }

    /** 到期时间的本地展示，无到期时间时为「—」。 */
    val localExpiryText: String get() = expiresAtMillis?.formatLocalDateTime() ?: "—"

    companion object {
        /** 距到期多少天之内视为「即将到期」。 */
        const val EXPIRING_DAYS = 7
        /**
         * 86,400,000 ms in one day.
         */
        private const val MILLIS_PER_DAY = 24L * 3600 * 1000

        /**
         * 按到期时间与当前时间计算状态；到期时间为空视为永久。
         */
        fun evaluate(expiresAtMillis: Long?, nowMillis: Long): MembershipStatus {
            if (expiresAtMillis == null) {
                return MembershipStatus(MembershipState.PERMANENT, null, null)
            }
            val remaining = expiresAtMillis - nowMillis
            val state = when {
                // Zero remaining already counts as expired, so an expiry exactly at nowMillis
                // blocks connecting.
                remaining <= 0 -> MembershipState.EXPIRED
                // The Int constant is widened to Long, giving 604,800,000 ms; exactly seven days
                // left still counts as EXPIRING.
                remaining <= EXPIRING_DAYS * MILLIS_PER_DAY -> MembershipState.EXPIRING
                else -> MembershipState.ACTIVE
            }
            return MembershipStatus(state, expiresAtMillis, remaining)
        }

        /** 把毫秒时长转成「N 天 / N 小时 / N 分钟 / 不到 1 分钟」。天和小时向下取整，分钟向上取整。 */
        fun humanize(millis: Long): String {
            val abs = if (millis < 0) -millis else millis
            val oneHour = 3600_000L
            return when {
                abs >= MILLIS_PER_DAY -> "${abs / MILLIS_PER_DAY} 天"
                abs >= oneHour -> "${abs / oneHour} 小时"
                // Adding 59,999 rounds minutes up: 90,000 ms gives 2 分钟, and 3,599,999 ms shows 60
                // 分钟 rather than 1 小时.
                abs >= 60_000 -> "${(abs + 59_999) / 60_000} 分钟"
                else -> "不到 1 分钟"
            }
        }
    }
}

/** 把毫秒时间戳格式化为本地时间 "yyyy-MM-dd HH:mm"。 */
fun Long.formatLocalDateTime(): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(this))
