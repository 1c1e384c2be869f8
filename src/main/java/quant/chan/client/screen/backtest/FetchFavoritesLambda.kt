/*
 * Fetches the favorites list from the favorite repository and returns its Result without
 * unwrapping it.
 */
package quant.chan.client.screen.backtest

import dzx.chan.client.api.data.FavoriteListResponse
import kotlinx.coroutines.CoroutineScope

class FetchFavoritesLambda(private val vm: BacktestViewModel) {
    suspend fun runSuspend(scope: CoroutineScope): Result<FavoriteListResponse> = vm.favoriteRepository.fetchFavorites()
}
