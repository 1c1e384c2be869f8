/*
 * Pairs a required feedback item with its replies, which default to empty when absent.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackDetail(
    val item: FeedbackItem,
    val replies: List<FeedbackReply> = emptyList()
)
