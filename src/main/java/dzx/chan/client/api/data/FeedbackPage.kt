/*
 * Serializable page of feedback items, with total, page number and size that each have defaults.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackPage(
    val items: List<FeedbackItem> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    val size: Int = 20,
)
