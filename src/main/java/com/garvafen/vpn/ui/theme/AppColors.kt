package com.garvafen.vpn.ui.theme

import androidx.compose.ui.graphics.Color

/** Light palette. Soft colours are pale tints of their base; glow colours are the base made translucent. */
object AppColors {
    val windowBackground = Color(0xFFF4F6FA)
    val surface = Color(0xFFFFFFFF)

    val textPrimary = Color(0xFF1F2430)
    val textSecondary = Color(0xFF4B5363)
    val textMuted = Color(0xFF8A92A3)

    val accent = Color(0xFF3A6FF7)
    val accentSoft = Color(0xFFE7EEFF)
    val accentGlow = Color(0x403A6FF7)

    val success = Color(0xFF1E9E5A)
    val successSoft = Color(0xFFE3F5EB)
    val successGlow = Color(0x401E9E5A)

    val warning = Color(0xFFC77700)
    val warningSoft = Color(0xFFFFF3DE)

    val danger = Color(0xFFD93A3A)
    val dangerSoft = Color(0xFFFDE8E8)

    val disabled = Color(0xFFE4E7ED)
    val shadow = Color(0x33000000)
}
