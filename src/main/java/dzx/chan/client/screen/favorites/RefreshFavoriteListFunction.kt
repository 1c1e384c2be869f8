/*
 * Callable wrapper that delegates one refresh for a sync identity to the view model and returns
 * its Boolean.
 */
package dzx.chan.client.screen.favorites

import app.chan.client.sync.UserSyncIdentity

private class RefreshFavoriteListFunction(
    private val viewModel: FavoriteListViewModel
) {
    suspend operator fun invoke(requestedIdentity: UserSyncIdentity): Boolean {
        return viewModel.refreshFavoriteListOnce(requestedIdentity)
    }
}
