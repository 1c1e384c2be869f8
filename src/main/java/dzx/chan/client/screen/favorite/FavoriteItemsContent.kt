package dzx.chan.client.screen.favorite

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dzx.chan.client.api.data.FavoriteItem
import dzx.chan.client.model.Security
import dzx.chan.client.screen.favorites.FavoriteListCmpState

/**
 * Every row drawn by ItemContent reads and writes the same MutableState instances and callbacks
 * held here.
 */
class FavoriteItemsContent(
    private val items: List<FavoriteItem>,
    private val selectedKeys: Set<String>?,
    private val menuAction: (Boolean, Security) -> Unit,
    private val menuEntries: List<FavoriteItemMenuEntry>,
    // A drag released: the order is saved.
    private val onDragEnd: () -> Unit,
    // A drag moved the row at the first index of items to the second.
    private val onMove: (Int, Int) -> Unit,
    private val onTap: (Security) -> Unit,
    // The tablet row's remove action.
    private val onRemove: (Security) -> Unit,
    private val onItemChecked: (String) -> Unit,
    private val state: FavoriteListCmpState,
    // The tablet row swiped open, and the one last pinned from its actions.
    private val openRow: MutableState<String?>,
    private val isTabletLayout: Boolean,
    private val pinnedRow: MutableState<String?>,
    // The row being dragged, how far, and the height of a row.
    private val draggedKey: MutableState<String?>,
    private val dragOffset: MutableState<Float>,
    private val rowHeight: MutableState<Float>,
    // The charted security, whose row is highlighted.
    private val chartSecurity: Security?
) {
    @Composable
    fun ItemContent(scope: LazyItemScope, index: Int) {
        // index must be within items, or the lookup throws.
        val item = items[index]
        val security = item.security
        val key = security.securityKey()
        // Any non-null set, even an empty one, puts the row in selection mode. Null means normal
        // mode with the context menu.
        if (selectedKeys != null) {
            // Selection mode: both the checkbox and the row toggle the item's key
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The new checked value is ignored and onItemChecked gets only the key, so the box
                // always shows what selectedKeys holds.
                Checkbox(
                    checked = key in selectedKeys,
                    onCheckedChange = { onItemChecked(key) },
                )
                // The tablet layout is not used while selecting. A topic with no version yet falls
                // back to 0L, and a topic with no curve passes null.
                FavoriteItemCmp(
                    item = item,
                    curvePoints = state.timeShareCurves[security.subscribeQuoteTopic],
                    isTabletLayout = false,
                    quotePriceChangeVersion = state.realtimePriceChangeVersions[security.subscribeQuoteTopic] ?: 0L,
                    modifier = androidx.compose.ui.Modifier
                        .weight(1f)
                        .clickable(onClick = { onItemChecked(key) })
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
        } else {
            // Built from the pinned flag, as the first entry of the row's menu.
            val menu = rememberMenuCallback(
                isPinned = item.pinned == true,
                item = security,
                menuAction = menuAction
            )
            val row = FavoriteListContent(
                label = key,
                items = items,
                textState = openRow,
                onToggle = onTap,
                security = security,
                onRangeChange = onMove,
                onDismiss = onDragEnd,
                isTablet = isTabletLayout,
                item = item,
                state = state,
                onPinToggle = onRemove,
                onPinChange = { s, pinned -> menuAction(pinned, s) },
                pinnedState = pinnedRow,
                searchState = draggedKey,
                firstFloatState = dragOffset,
                secondFloatState = rowHeight,
                otherSecurity = chartSecurity
            )
            ContextMenuBox(security = security, menuEntries = listOf(menu) + menuEntries) { row.Content(it) }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
        }
    }
}
