/*
 * Reacts to each member level and status pair by resetting the favorites view model and rewriting
 * its state in one atomic step. Realtime quotes and time-share curves are always emptied, and each
 * item's latest price is cleared when the global membership check is false. The resulting item
 * list is then handed back to the view model.
 */
package dzx.chan.client.screen.favorites

import app.chan.client.GlobalViewModel
import chan.client.api.LatestPriceSupport
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import kotlinx.coroutines.flow.FlowCollector

internal class FavoriteListRefresher(
    private val viewModel: FavoriteListViewModel
) : FlowCollector<Pair<MemberLevel, MemberStatus>> {
    override suspend fun emit(value: Pair<MemberLevel, MemberStatus>) {
        updateFavorites(value)
    }

    /**
     * resetState runs before the compare-and-set loop. If another writer changes the state between
     * the read and the write, the loop re-reads the state instead of overwriting it.
     */
    private suspend fun updateFavorites(memberInfo: Pair<MemberLevel, MemberStatus>) {
        viewModel.resetState()
        val mutableStateFlow = viewModel.mutableState
        while (true) {
            val currentState = mutableStateFlow.value
            // 非会员：清除各项的最新价
            val filteredList = if (GlobalViewModel.instance.hasActiveMembership) currentState.favoriteItemList
            else currentState.favoriteItemList.map {
                it.copy(
                    security = LatestPriceSupport.withLatestPrice(
                        security = it.security,
                        latestPrice = null,
                    )
                )
            }
            val nextState = currentState.copy(
                favoriteItemList = filteredList,
                latestRealtimeQuotes = emptyMap(),
                timeShareCurves = emptyMap()
            )
            if (mutableStateFlow.compareAndSet(currentState, nextState)) {
                break
            }
        }

        // The list is read back from stateFlow after the loop, so it reflects the state current at
        // that moment.
        viewModel.onFavoriteItemsUpdated(viewModel.stateFlow.value.favoriteItemList)
    }
}
