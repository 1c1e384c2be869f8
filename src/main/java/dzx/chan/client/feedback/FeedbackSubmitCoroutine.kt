/*
 * Refreshes the summary and reloads pages, then submits the current text as a reply unless flag is
 * set.
 */
package dzx.chan.client.feedback

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FeedbackSubmitCoroutine(
    private val store: FeedbackStore,
    private val flag: MutableState<Boolean>,
    private val text: MutableState<String?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        store.refreshSummary()
        store.loadPages()
        // Checked after both loads, so a set flag or null text still refreshes.
        if (flag.value) return
        val nextText = text.value ?: return
        store.submitReply(nextText)
    }
}
