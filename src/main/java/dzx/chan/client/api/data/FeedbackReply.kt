package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

/**
 * Every field lacks a default, so decoding fails when any key is missing.
 */
@Serializable
data class FeedbackReply(
    val id: String,
    val replySeq: Long,
    val content: String,
    val createTime: String,
)
