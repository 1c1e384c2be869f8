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
import androidx.compose.ui.unit.IntOffset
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
    private val onPin: (Security, Boolean) -> Unit,
    private val onRemove: () -> Unit,
    private val onSwipe: (Security, Boolean) -> Unit,
    private val onTap: (Security) -> Unit,
    private val onToggle: (Security, Boolean) -> Unit,
    private val onItemChecked: (String) -> Unit,
    private val state: FavoriteListCmpState,
    private val menuState: MutableState<FavoriteItemMenuState?>,
    private val isTabletLayout: Boolean,
    private val menuRequest: MutableState<FavoriteMenuRequest?>,
    private val pendingRemoval: MutableState<FavoriteItem?>,
    private val menuVisible: MutableState<Boolean?>,
    private val menuOffset: MutableState<IntOffset?>,
    private val menuSecurity: Security?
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
            // Built from the pinned flag and handed to the row below as menuOffsets.
            val menu = rememberMenuCallback(
                isPinned = item.added,
                item = security,
                menuAction = menuAction
            )
            ContextMenuBox(
                item = item,
                menuEntries = menuEntries,
                onPin = onPin,
                onRemove = onRemove,
                onSwipe = onSwipe,
                onTap = onTap,
                onToggle = onToggle
            ) {
                FavoriteItemWithMenu(
                    key = key,
                    item = item,
                    menuState = menuState,
                    menuEntries = menuEntries,
                    onPin = onPin,
                    onRemove = onRemove,
                    onTap = onTap,
                    onToggle = onToggle,
                    state = state,
                    isTabletLayout = isTabletLayout,
                    menuRequest = menuRequest,
                    pendingRemoval = pendingRemoval,
                    menuVisible = menuVisible,
                    menuOffset = menuOffset,
                    menuSecurity = menuSecurity,
                    menuOffsets = menu,
                    menuItem = security
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
        }
    }
}
