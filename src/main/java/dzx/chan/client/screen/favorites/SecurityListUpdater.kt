/*
 * Calls updateSecurity on the view model for each security, sequentially in list order.
 */
package dzx.chan.client.screen.favorites

import dzx.chan.client.model.Security
import kotlinx.coroutines.CoroutineScope

private class SecurityListUpdater(
    private val securities: List<Security>,
    private val viewModel: FavoriteListViewModel
) {
    suspend fun CoroutineScope.runSuspend() {
        securities.forEach { viewModel.updateSecurity(it) }
    }
}
