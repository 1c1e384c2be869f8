/*
 * Suspends while the store submits the fixed text as a reply; scope is unused.
 */
package dzx.chan.client.feedback

import kotlinx.coroutines.CoroutineScope

internal class TextSendCoroutine(
    private val store: FeedbackStore,
    private val text: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        store.submitReply(text)
    }
}
