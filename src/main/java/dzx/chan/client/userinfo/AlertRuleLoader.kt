/*
 * Suspend wrapper that only asks the batch store to refresh.
 */
package dzx.chan.client.userinfo

import kotlinx.coroutines.CoroutineScope

class AlertRuleLoader(
    private val store: AlertRuleBatchStore
) {
    suspend fun runSuspend(coroutineScope: CoroutineScope) {
        store.refresh()
    }
}
