/*
 * Loops inside a pointer-input scope, calling onExit when the pointer leaves and onMove with the
 * first change's position on enter or move. Other event types are ignored.
 */
package dzx.chan.client.chart.timeshare

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.trackPointerEvents(
    onExit: State<() -> Unit>,
    onMove: State<(Offset) -> Unit>
) {
    // There is no exit condition, so the loop ends only when the coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        when (event.type) {
            PointerEventType.Exit -> onExit.value()
            PointerEventType.Enter, PointerEventType.Move -> {
                val change = event.changes.firstOrNull()
                if (change != null) {
                    onMove.value(change.position)
                }
            }
        }
    }
}
