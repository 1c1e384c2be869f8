/*
 * Serializable bundle of an id, a token and a MessageItem, none of them optional.
 */
package dzx.chan.client.message

import kotlinx.serialization.Serializable

@Serializable
data class MessageClaim(
    val id: String,
    val token: String,
    val item: MessageItem,
)
