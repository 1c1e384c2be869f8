/*
 * Turns one pointer gesture on a favorites row into a secondary-press report, a click or a drag
 * reorder. A secondary press reports its position and swallows every event until all pointers
 * lift. Otherwise, once movement passes touch slop, a drag starts: it reports securityKey as
 * selected and moves the item one row at a time through onPositionChanged. It also reports the
 * leftover offset, and release clears both. Callbacks and the list sit in State and are read at
 * each use, so updates during the gesture are seen.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.positionChange
import dzx.chan.client.api.data.FavoriteItem

internal class FavoriteDragHandler(
    private val onSelectionChange: (String?) -> Unit,
    private val onOffsetChange: (Float) -> Unit,
    private val securityKey: String,
    private val itemHeight: Float,
    private val onPressOffset: State<(Offset) -> Unit>,
    private val onDismiss: State<() -> Unit>,
    private val onClick: State<() -> Unit>,
    private val favorites: State<List<FavoriteItem>>,
    private val onPositionChanged: State<(Int, Int) -> Unit>,
) {

    suspend fun AwaitPointerEventScope.runScope(): Unit {
        val down = awaitPointerEvent()
        // If the first event has no pressed pointer, the gesture ends without any callback.
        val downChange = down.changes.firstOrNull { it.pressed } ?: return
        // A secondary-button press is reported with its position and swallows the gesture until release.
        if (down.type == PointerEventType.Press && down.buttons.isSecondaryPressed) {
            onPressOffset.value.invoke(downChange.position)
            downChange.consume()
            while (true) {
                val event = awaitPointerEvent()
                event.changes.forEach { it.consume() }
                if (event.changes.none { it.pressed }) return
            }
        }
        var dragging = false
        var selectedIndex: Int? = null
        var totalDrag = Offset.Zero
        var pendingDrag = 0f
        val touchSlop = viewConfiguration.touchSlop
        while (true) {
            val event = awaitPointerEvent()
            // Only the pointer that pressed first drives the gesture; events from other pointers
            // are skipped.
            val change = event.changes.firstOrNull { it.id == downChange.id } ?: continue
            if (change.changedToUp()) {
                if (dragging) onDismiss.value.invoke() else onClick.value.invoke()
                onSelectionChange(null)
                onOffsetChange(0f)
                return
            }
            val dragAmount = change.positionChange()
            if (dragAmount == Offset.Zero) continue
            totalDrag += dragAmount
            // Below touch slop the change is not consumed and no callback fires.
            if (!dragging && totalDrag.getDistance() < touchSlop) continue
            if (!dragging) {
                dragging = true
                pendingDrag = 0f
                // The index is looked up once when the drag starts, then follows the moves made
                // below.
                selectedIndex = favorites.value.indexOfFirst {
                    securityLabel(it.security) == securityKey
                }
                onSelectionChange(securityKey)
                onOffsetChange(0f)
            }

            change.consume()
            val items = favorites.value
            val dragIndex = selectedIndex ?: items.indexOfFirst {
                securityLabel(it.security) == securityKey
            }
            // A key missing from the list gives -1 and blocks any move.
            if (dragIndex !in items.indices) continue
            // Guards the division below against a zero or negative height.
            val safeItemHeight = itemHeight.coerceAtLeast(1f)
            // Vertical movement accumulates until it spans at least one whole item.
            pendingDrag += dragAmount.y
            // toInt truncates toward zero, so with height 40 a pending 95 gives 2 and -30 gives 0;
            // each direction needs a full row.
            val targetDelta = (pendingDrag / safeItemHeight).toInt()
            if (targetDelta == 0) {
                onOffsetChange(pendingDrag)
                continue
            }
            // The target is clamped to the range pinnedRange gives for the dragged index.
            val targetIndex = (dragIndex + targetDelta).coerceIn(items.pinnedRange(dragIndex))
            if (targetIndex != dragIndex) {
                onPositionChanged.value.invoke(dragIndex, targetIndex)
                selectedIndex = targetIndex
                // Only the rows actually moved are removed: from 3 to 5 with pending 95 and height
                // 40 leaves 15.
                pendingDrag -= (targetIndex - dragIndex) * safeItemHeight
            }
            onOffsetChange(pendingDrag)
        }
    }
}
