/*
 * Supplies the parts of a favorites row: key and pinned-range helpers that delegate to the
 * favorites package, menu entries, a context menu opened at the press point, the modifier that
 * drives drag-to-reorder, and the tablet swipe row with pin and remove. The row modifier reports
 * the row's height, lifts and shifts the dragged row, and hands each gesture to a
 * FavoriteDragHandler. That handler reads the latest callbacks and list through updated-state
 * holders.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.round
import androidx.compose.ui.zIndex
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.api.data.FavoriteItem
import dzx.chan.client.mobile.components.MobileSwipeAction
import dzx.chan.client.mobile.components.MobileSwipeActionsRow
import dzx.chan.client.model.Security
import dzx.chan.client.screen.favorites.pinnedRange
import dzx.chan.client.screen.favorites.securityKey

/**
 * These extension forms only forward to the package-level helpers, so callers can use member
 * syntax.
 */
fun Security.securityKey(): String = securityKey(this)

internal fun securityLabel(security: Security): String = securityKey(security)

internal fun List<FavoriteItem>.pinnedRange(index: Int): IntRange = pinnedRange(this, index)

/** One entry of a favorite row's context menu: its text and what it does to the row's security. */
class FavoriteItemMenuEntry(val label: String, val onClick: (Security) -> Unit)

/** The pin entry of a row's menu: pins an unpinned row, unpins a pinned one. */
@Composable
fun rememberMenuCallback(isPinned: Boolean, item: Security, menuAction: (Boolean, Security) -> Unit): FavoriteItemMenuEntry =
    remember(isPinned, item, menuAction) { FavoriteItemMenuEntry(if (isPinned) "取消置顶" else "移到最前") { menuAction(!isPinned, it) } }

/** A row that opens its context menu with [menuEntries] where [content] reports a secondary press. */
@Composable
fun ContextMenuBox(security: Security, menuEntries: List<FavoriteItemMenuEntry>, content: @Composable ((Offset) -> Unit) -> Unit) {
    // The press position that opens the menu; null keeps the menu closed.
    var menuAt by remember { mutableStateOf<Offset?>(null) }
    Box {
        content { menuAt = it }
        // The menu is anchored at the press point by an offset box. Choosing an entry closes the
        // menu first, then runs the entry.
        menuAt?.let { at ->
            Box(Modifier.offset { at.round() }) {
                DropdownMenu(expanded = true, onDismissRequest = { menuAt = null }) {
                    menuEntries.forEach { entry ->
                        DropdownMenuItem(text = { MobileCompatibleText(entry.label) }, onClick = { menuAt = null; entry.onClick(security) })
                    }
                }
            }
        }
    }
}

/**
 * The row's size, drag offset and press handling: [FavoriteDragHandler] reads every press; the row
 * being dragged ([searchValue] is its [label]) is drawn [firstFloatValue] below its place, above the others.
 */
@Composable
internal fun applyItemModifier(
    base: Modifier, label: String, items: List<FavoriteItem>, searchValue: String?, firstFloatValue: Float, secondFloatValue: Float,
    requestEdit: (String?) -> Unit, requestFlow: (Float) -> Unit, requestAction: (Float) -> Unit, onClick: () -> Unit,
    openContextMenu: (Offset) -> Unit, onRangeChange: (Int, Int) -> Unit, onDismiss: () -> Unit,
): Modifier {
    // Held as updated state because pointerInput restarts only when label or secondFloatValue
    // changes; the running handler still reaches the newest callbacks and list.
    val press = rememberUpdatedState(openContextMenu)
    val dismiss = rememberUpdatedState(onDismiss)
    val click = rememberUpdatedState(onClick)
    val favorites = rememberUpdatedState(items)
    val moved = rememberUpdatedState(onRangeChange)
    // Only the row whose label equals searchValue is raised and shifted; every other row draws at
    // zero offset.
    val dragged = searchValue == label
    // Each size change reports the row's height in pixels through requestAction.
    return base
        .onSizeChanged { requestAction(it.height.toFloat()) }
        .zIndex(if (dragged) 1f else 0f)
        .pointerInput(label, secondFloatValue) {
            // A new handler is built each time pointerInput restarts; awaitEachGesture then runs
            // it once for every gesture.
            val handler = FavoriteDragHandler(requestEdit, requestFlow, label, secondFloatValue, press, dismiss, click, favorites, moved)
            awaitEachGesture { with(handler) { runScope() } }
        }
        .graphicsLayer { translationY = if (dragged) firstFloatValue else 0f }
}

/** The tablet row: swiped open it offers pin and remove. */
@Composable
fun TabletFavoriteSwipeRow(
    item: FavoriteItem, items: List<FavoriteItem>, isSelected: Boolean, enablePin: Boolean, primaryClick: () -> Unit, secondaryClick: () -> Unit,
    onPinToggle: (Security) -> Unit, onPinChange: (Security, Boolean) -> Unit, onRangeChange: (Int, Int) -> Unit, onDismiss: () -> Unit,
    filterPinned: () -> Unit, modifier: Modifier, content: @Composable (Modifier) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The pin action calls filterPinned, then onPinChange with the opposite of pinned. A null
    // pinned counts as unpinned, so null or false pins the row and true unpins it.
    val actions = listOf(
        MobileSwipeAction(if (item.pinned == true) "取消置顶" else "移到最前", colors.primary, colors.onPrimary, { filterPinned(); onPinChange(item.security, item.pinned != true) }, enabled = enablePin),
        MobileSwipeAction("删除", colors.error, colors.onError, { onPinToggle(item.security) }),
    )
    // content receives the caller's modifier unchanged.
    MobileSwipeActionsRow(isSelected, primaryClick, actions, secondaryClick) { content(modifier) }
}
