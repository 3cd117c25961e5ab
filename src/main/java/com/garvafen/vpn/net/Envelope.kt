package com.garvafen.vpn.net

import org.json.JSONObject

/** A response envelope: success flag, error text, offending field and optional data payload. */
data class Envelope(val ok: Boolean, val error: String, val field: String, val data: JSONObject?)
