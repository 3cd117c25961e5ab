/*
 * Enumerates four notice tones: info, warning, error and success.
 */
package com.garvafen.vpn.ui

enum class NoticeTone {
    INFO,
    WARNING,
    ERROR,
    SUCCESS
}
