/*
 * Serializable client id plus active ids; a missing activeIds field decodes as an empty list.
 */
package dzx.chan.client.message

import kotlinx.serialization.Serializable

@Serializable
data class MessageSyncRequest(
    val clientId: String,
    val activeIds: List<String> = emptyList()
)
