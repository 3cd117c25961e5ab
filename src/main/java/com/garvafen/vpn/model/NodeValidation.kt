/*
 * check tests a NodeEntry against three rules in a fixed order and returns Ok or an Invalid
 * carrying only the first failure's message. A node with a blank address and a blank token
 * therefore reports just the missing address.
 */
package com.garvafen.vpn.model

/**
 * 节点信息校验：检查节点的 address/port/token，
 * 有问题时 [Invalid] 带给最终用户看的说明——缺哪项或端口不合法，以及请管理员到后台补全的指引。
 */
sealed interface NodeValidation {
    /** 节点信息完整可用。 */
    data object Ok : NodeValidation

    data class Invalid(val reason: String) : NodeValidation

    companion object {
        /** 校验顺序固定（address → port → token），命中第一个问题即返回。 */
        fun check(node: NodeEntry): NodeValidation = when {
            node.address.isBlank() -> Invalid(
                "节点「${node.name}」没有配置服务端地址，请联系管理员在后台补全",
            )
            // Port 0 or 70000 is rejected here, while 65535 passes.
            node.port !in 1..65535 -> Invalid(
                "节点「${node.name}」的端口 ${node.port} 不合法（应为 1-65535），" +
                    "请管理员在后台修正",
            )
            node.token.isBlank() -> Invalid(
                "节点「${node.name}」没有配置接入令牌，请联系管理员在后台补全",
            )
            else -> Ok
        }
    }
}
