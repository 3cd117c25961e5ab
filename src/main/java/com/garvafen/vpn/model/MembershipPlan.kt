/*
 * A purchasable plan whose derived properties format its price, term and subtitle as text.
 * unitPriceText stays empty for plans of one month or less.
 */
package com.garvafen.vpn.model

data class MembershipPlan(
    val id: Long,
    val name: String,
    val months: Int,
    val priceCents: Long,
    val remark: String,
) {
    val priceText: String get() = formatMoney(priceCents)
    val termText: String get() = "$months 个月"
    /**
     * Integer division truncates, so 1000 cents over 3 months shows 333 cents, or ¥3.33.
     */
    val unitPriceText: String get() = if (months > 1) "${formatMoney(priceCents / months)} / 月" else ""
    val subtitleText: String get() = if (remark.isNotEmpty()) "$termText｜$remark" else termText

    companion object {
        fun formatMoney(cents: Long): String {
            val sign = if (cents < 0) "-" else ""
            // Long.MIN_VALUE has no positive counterpart, so it is clamped to Long.MAX_VALUE
            val abs = if (cents == Long.MIN_VALUE) Long.MAX_VALUE else kotlin.math.abs(cents)
            val yuan = abs / 100
            val fen = (abs % 100).toInt()
            // 1250 cents gives 12 and 50, and trimming the zero yields ¥12.5. 1205 cents yields
            // ¥12.05.
            return if (fen == 0) "¥$sign$yuan" else "¥$sign$yuan." + fen.toString().padStart(2, '0').trimEnd('0')
        }
    }
}
