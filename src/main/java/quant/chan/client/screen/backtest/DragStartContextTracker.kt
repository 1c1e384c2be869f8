/*
 * Opens a context menu at the position of a secondary-button press and then consumes the rest of
 * that gesture. Any other first event, or one with no pressed pointer, returns without consuming
 * anything, so other handlers still see it.
 */
package quant.chan.client.screen.backtest

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

internal class DragStartContextTracker(
    private val onContextMenu: (Offset) -> Unit,
) {
    suspend fun AwaitPointerEventScope.track() {
        val start = awaitPointerEvent()
        val firstChange = start.changes.firstOrNull { it.pressed } ?: return
        if (start.type != PointerEventType.Press || !start.buttons.isSecondaryPressed) return
        onContextMenu(firstChange.position)
        firstChange.consume()
        // Swallow the rest of the gesture until every pointer is released.
        while (true) {
            val event = awaitPointerEvent()
            event.changes.forEach { it.consume() }
            if (event.changes.none { it.pressed }) break
        }
    }
}
