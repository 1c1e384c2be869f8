/*
 * Serializable request holding one required Long, throughReplySeq, which has no default.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackReadRequest(
    val throughReplySeq: Long,
)
