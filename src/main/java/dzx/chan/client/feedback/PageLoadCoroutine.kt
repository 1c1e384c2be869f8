/*
 * Suspends while the store loads the page number fixed at construction; scope is unused.
 */
package dzx.chan.client.feedback

import kotlinx.coroutines.CoroutineScope

internal class PageLoadCoroutine(
    private val store: FeedbackStore,
    private val page: Int
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        store.loadPages(page = page)
    }
}
