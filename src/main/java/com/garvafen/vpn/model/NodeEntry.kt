package com.garvafen.vpn.model

/**
 * 服务端节点：名称、地址、端口、接入令牌与备注。
 */
data class NodeEntry(
    val id: Long,
    val name: String,
    val address: String,
    val port: Int,
    val token: String,
    val remark: String,
) {
    /** 列表展示文本："节点名（地址:端口）"。 */
    val displayText: String get() = "$name（$address:$port）"
}
