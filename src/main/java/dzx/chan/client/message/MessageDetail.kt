/*
 * Serializable MessageItem with an optional MessageNode body, which may be omitted and then
 * defaults to null.
 */
package dzx.chan.client.message

import kotlinx.serialization.Serializable

@Serializable
data class MessageDetail(
    val item: MessageItem,
    val body: MessageNode? = null,
)
