/*
 * Suspending effect body that switches the shared screen state to AppScreen.Favorite whenever an
 * alert request is present; the scope argument is never used.
 */
package app.chan.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dzx.chan.client.screen.AppScreen
import dzx.chan.client.userinfo.TradePointAlertNavigationRequest
import kotlinx.coroutines.CoroutineScope

internal class FavoriteRedirectEffect(
    private val alert: State<TradePointAlertNavigationRequest?>,
    private val screen: MutableState<AppScreen>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null alert leaves the current screen as it is.
        if (alert.value != null) screen.value = AppScreen.Favorite
    }
}
