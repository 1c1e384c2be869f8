/*
 * Holds feedback data as one immutable value: the unread count and revisions, the paged item list
 * with its load flags, the opened detail, and read and submit progress, each with its own error
 * text.
 */
package dzx.chan.client.feedback

import dzx.chan.client.api.data.FeedbackDetail
import dzx.chan.client.api.data.FeedbackItem

/**
 * The defaults describe the starting point: page 1, no items, nothing loading, and revision -1
 * while replyRevision starts at 0.
 */
data class FeedbackState(
    val unreadCount: Long = 0,
    val revision: Long = -1L,
    val replyRevision: Long = 0,
    val noticeVisible: Boolean = false,
    val items: List<FeedbackItem> = emptyList(),
    val page: Int = 1,
    val total: Long = 0,
    val loading: Boolean = false,
    val error: String? = null,
    val detail: FeedbackDetail? = null,
    val detailLoading: Boolean = false,
    val detailError: String? = null,
    val readError: String? = null,
    val submitting: Boolean = false,
    val submitError: String? = null,
    val appending: Boolean = false,
)
