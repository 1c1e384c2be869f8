/*
 * Used as a coroutine block, it reloads the session store from its first page.
 */
package app.chan.client

import dzx.chan.client.feedback.SessionStore
import kotlinx.coroutines.CoroutineScope

internal class FlushStoreLambda : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SessionStore.getStore().loadPages(page = 1)
    }
}
