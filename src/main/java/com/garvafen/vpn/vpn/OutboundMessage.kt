package com.garvafen.vpn.vpn

import com.garvafen.vpn.net.FrameType

/** 待发送到隧道的一帧：由写循环按入队顺序发出。 */
class OutboundMessage(val type: FrameType, val payload: ByteArray)
