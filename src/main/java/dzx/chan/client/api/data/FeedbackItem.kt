package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

/**
 * One feedback the user sent; replies up to [readReplySeq] have been read, [latestReplySeq] is the newest.
 */
@Serializable
data class FeedbackItem(
    val id: String,
    val content: String = "",
    val createTime: String? = null,
    val status: String = "",
    val latestReplySeq: Long = 0,
    val readReplySeq: Long = 0,
)
