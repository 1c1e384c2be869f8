/*
 * Immutable snapshot of message data: paged items with loading and appending flags, unread count
 * and total, the selected item's detail with its own loading and error, read errors, and notice
 * claims.
 */
package dzx.chan.client.message

data class MessageState(
    val revision: Long = -1,
    val unread: Long = 0,
    val marketingPopup: Boolean = true,
    val items: List<MessageItem> = emptyList(),
    val page: Int = 1,
    val total: Long = 0,
    val loading: Boolean = false,
    val kind: String? = null,
    val error: String? = null,
    val detail: MessageDetail? = null,
    val selectedId: String? = null,
    val detailLoading: Boolean = false,
    val detailError: String? = null,
    val readError: String? = null,
    val notice: List<MessageClaim> = emptyList(),
    val appending: Boolean = false,
)
