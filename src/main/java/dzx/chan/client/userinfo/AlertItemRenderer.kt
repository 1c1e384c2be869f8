/*
 * Renders one row of a lazy alert list: the item at the index is cast to TradePointAlertResponse,
 * marked selected when its id matches the store's selected response, and passed to AlertItemRow
 * with its two actions.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dzx.chan.client.api.data.TradePointAlertResponse

class AlertItemRenderer(
    private val items: List<Any?>
) {
    @Composable
    fun render(index: Int) {
        renderItem(index)
    }

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        renderItem(index)
    }

    @Composable
    private fun renderItem(index: Int) {
        val response = items[index] as TradePointAlertResponse
        val isSelected = TradePointReminderStore.selectedResponse?.id == response.id
        // Keying remember on the response keeps the same action objects across recompositions
        // until the row's item changes.
        val refreshAction = remember(response) { AlertRefreshAction(response) }
        val reloadAction = remember(response) { AlertReloadAction(response) }
        AlertItemRow(response, isSelected, refreshAction, reloadAction)
    }
}
