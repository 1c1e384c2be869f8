/*
 * Suspends until the store syncs the read state of the given detail; the scope is unused.
 */
package dzx.chan.client.feedback

import dzx.chan.client.api.data.FeedbackDetail
import kotlinx.coroutines.CoroutineScope

internal class DetailSendCoroutine(
    private val store: FeedbackStore,
    private val detail: FeedbackDetail
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        store.syncReadState(detail)
    }
}
