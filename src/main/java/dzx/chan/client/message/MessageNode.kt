package dzx.chan.client.message

import kotlinx.serialization.Serializable

/**
 * 消息节点 — 聊天消息的结构化表示
 * 可包含文本、属性、子节点列表以及标记列表
 */
@Serializable
data class MessageNode(
    val type: String,
    val text: String? = null,
    val attrs: MessageAttrs? = null,
    val content: List<MessageNode> = emptyList(),
    val marks: List<MessageMark> = emptyList()
)
