/*
 * Handles each triple of account, epoch and favorite revision from the global state. When the
 * account or epoch differs from the view model's, it adopts the new values and drops pending
 * securities and session jobs. It then resets the revision and sync key, atomically clears the
 * list and quote data, and publishes a new group session. For the logged-in account, it may then
 * advance the local favorite revision to the session's.
 */
package dzx.chan.client.screen.favorites

import app.chan.client.GlobalViewModel
import chan.client.api.FavoriteUtils
import app.chan.client.sync.UserSyncIdentity
import kotlinx.coroutines.flow.FlowCollector

internal class SessionChangeCollector(
    private val viewModel: FavoriteListViewModel
) : FlowCollector<Triple<String, Long, Long>> {
    override suspend fun emit(value: Triple<String, Long, Long>) {
        onSessionChanged(value)
    }

    private suspend fun onSessionChanged(tripleState: Triple<String, Long, Long>) {
        val (account, userId, revision) = tripleState
        if (account != viewModel.currentAccount || userId != viewModel.currentEpoch) {
            viewModel.currentAccount = account
            viewModel.currentEpoch = userId
            viewModel.resetState()
            viewModel.pendingSecurities.clear()
            // setFavoriteItems(emptyList()) runs only when the new epoch differs from
            // lastSyncedEpoch. The state rewrite below empties favoriteItemList in either case.
            if (viewModel.lastSyncedEpoch != userId) {
                // 跨账号：清旧数据
                viewModel.setFavoriteItems(emptyList())
            }
            viewModel.sessionJobs.cancelAll()
            viewModel.setFavoriteRevision(0L)
            viewModel.setLoading(true)
            viewModel.requestCounter++
            viewModel.setSyncKey(null)
            val mutableStateFlow = viewModel.mutableState
            // Compare-and-set retry loop: if another writer changes the state between the read and
            // the write, the copy is rebuilt from the newer value.
            while (true) {
                val currentState = mutableStateFlow.value
                val nextState = currentState.copy(
                    isLoading = false,
                    isListFullChanged = true,
                    favoriteRevision = 0L,
                    favoriteItemList = emptyList(),
                    realtimePriceChangeVersions = emptyMap(),
                    latestRealtimeQuotes = emptyMap(),
                    timeShareCurves = emptyMap()
                )
                if (mutableStateFlow.compareAndSet(currentState, nextState)) {
                    break
                }
            }
            viewModel.sessionState.value = FavoriteGroupSession(
                identity = UserSyncIdentity(account = account, accountEpoch = userId)
            )
        }
        // This check runs for every triple, not only after a session change. It requires the
        // triple's account to equal the global logged-in account.
        if (GlobalViewModel.instance.isLoggedIn && account == GlobalViewModel.instance.account) {
            val localRevision = viewModel.stateFlow.value.favoriteRevision
            if (FavoriteUtils.needsCatchUp(
                    localFavoriteRevision = localRevision,
                    sessionFavoriteRevision = revision,
                    hasPendingSync = viewModel.hasPendingSync
                )
            ) {
                viewModel.updateFavoriteRevision(revision)
            }
        }
    }
}
