/*
 * Log levels ranked by severity, from 0 for DEBUG to 3 for ERROR.
 */
package com.garvafen.vpn.data

enum class LogLevel(val label: String, val severity: Int) {
    DEBUG("debug", 0),
    INFO("info", 1),
    WARN("warn", 2),
    ERROR("error", 3),
}
