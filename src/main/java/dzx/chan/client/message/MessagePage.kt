package dzx.chan.client.message

import kotlinx.serialization.Serializable

/**
 * 消息分页响应。
 */
@Serializable
data class MessagePage(
    val items: List<MessageItem> = emptyList(),
    val total: Long = 0L,
    val page: Int = 1,
    val size: Int = 20
)
