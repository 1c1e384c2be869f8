package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

/**
 * Each field defaults to zero, so missing keys decode as zero.
 */
@Serializable
data class FeedbackSummary(
    val unreadFeedbackCount: Long = 0,
    val revision: Long = 0,
    val replyRevision: Long = 0,
)
