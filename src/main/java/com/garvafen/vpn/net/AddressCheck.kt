package com.garvafen.vpn.net

/** Result of validating a server address. */
sealed interface AddressCheck {
    /** The address is usable. [normalized] is the normalized form of it. */
    data class Valid(val normalized: String) : AddressCheck

    /** The address is not usable. [reason] is a short explanation. */
    data class Invalid(val reason: String) : AddressCheck
}
