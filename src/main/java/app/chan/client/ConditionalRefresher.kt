/*
 * Starts a sync on the global view model's sync channel, but only while logged in.
 */
package app.chan.client

import kotlinx.coroutines.CoroutineScope

class ConditionalRefresher(private val globalViewModel: GlobalViewModel) {
    suspend fun runConditionalRefresh(scope: CoroutineScope) {
        if (GlobalViewModel.instance.isLoggedIn) {
            globalViewModel.syncChannel.sync()
        }
    }
}
