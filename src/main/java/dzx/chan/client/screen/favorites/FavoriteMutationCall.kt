/*
 * Wraps one favorites mutation for a security under a given account and epoch. It forwards the
 * toggle's group ids to the view model's repository and returns the repository's Result unchanged.
 */
package dzx.chan.client.screen.favorites

import chan.client.api.FavoriteRepository
import dzx.chan.client.api.data.FavoriteMutationResponse
import dzx.chan.client.model.Security
import kotlinx.coroutines.CoroutineScope

private class FavoriteMutationCall(
    private val viewModel: FavoriteListViewModel,
    private val security: Security,
    private val account: String,
    private val epoch: Long,
    private val toggle: FavoritesAction.FavoritesToggle
) {
    /**
     * As a CoroutineScope extension, this can only be called with a scope as receiver.
     */
    suspend fun CoroutineScope.invokeRepository(): Result<FavoriteMutationResponse> {
        val repository: FavoriteRepository = viewModel.favoriteRepository
        return repository.addFavorite(
            security = security,
            account = account,
            accountEpoch = epoch,
            groupIds = toggle.groupIds
        )
    }
}
