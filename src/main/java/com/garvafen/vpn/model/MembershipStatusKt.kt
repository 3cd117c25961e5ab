@file:JvmName("MembershipStatusKt")

package com.garvafen.vpn.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 把毫秒时间戳格式化为本地时间 "yyyy-MM-dd HH:mm"。 */
fun Long.formatLocalDateTime(): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(this))
