/*
 * Bundles a signed-in account's server, token, username, node list and optional membership, and
 * holds one fixed message string constant.
 */
package com.garvafen.vpn.model

data class AccountSession(
    val apiServer: String,
    val token: String,
    val username: String,
    val nodes: List<NodeEntry>,
    val membership: MembershipSnapshot?,
) {
    companion object {
        const val NO_NODE_HINT =
            "\u5f53\u524d\u8d26\u53f7\u6ca1\u6709\u53ef\u7528\u8282\u70b9\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u5728\u540e\u53f0\u6dfb\u52a0\u6216\u542f\u7528\u8282\u70b9"
    }
}
