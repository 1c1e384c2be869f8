package dzx.chan.client.message

import kotlinx.serialization.Serializable

/**
 * Result of `/user/messages/sync`: the message revision, the popups waiting for this client, the
 * unread count, and the server's clock (epoch ms) with when to check again.
 */
@Serializable
data class MessageSync(
    val revision: Long = 0,
    val pending: List<MessageItem> = emptyList(),
    val serverNow: Long? = null,
    val nextCheckAt: Long? = null,
    val unreadCount: Long = 0,
    val marketingPopup: Boolean = false,
    val activeIds: List<String> = emptyList(),
)
