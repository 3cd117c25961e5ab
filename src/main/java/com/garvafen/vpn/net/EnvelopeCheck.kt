package com.garvafen.vpn.net

/**
 * EnvelopeCheck —— 信封解析判定的结果。
 */
sealed interface EnvelopeCheck {
    /** 解析成功的信封。 */
    data class Parsed(val envelope: Envelope) : EnvelopeCheck

    /** 否决：[reason] 是给人看的否决原因。 */
    data class Malformed(val reason: String) : EnvelopeCheck
}
