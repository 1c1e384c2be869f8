/*
 * Turns a press and drag across a component into seek calls, mapping each pointer x to an index
 * from 0 to count. track handles one gesture: it seeks on the first press and on each later event
 * whose first pointer is down, then returns once no pointer is pressed.
 */
package quant.chan.client.screen.backtest

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.roundToInt

internal class DragSeekTracker(
    private val onSeek: (Int) -> Unit,
    private val count: Int,
) {
    suspend fun AwaitPointerEventScope.track() {
        val firstEvent = awaitPointerEvent()
        // If the first event has no pressed pointer, the gesture is ignored and nothing is
        // consumed.
        val firstChange = firstEvent.changes.firstOrNull { it.pressed } ?: return
        seekToPosition(onSeek, count, firstChange.position.x)
        firstChange.consume()
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull()
            if (change != null && change.pressed) {
                seekToPosition(onSeek, count, change.position.x)
                change.consume()
            }
            if (event.changes.none { it.pressed }) break
        }
    }

    private fun AwaitPointerEventScope.seekToPosition(
        onSeek: (Int) -> Unit,
        count: Int,
        x: Float,
    ) {
        val width = size.width.toFloat().coerceAtLeast(1f)
        val progress = (x / width).coerceIn(0f, 1f)
        // Example: x 150 on width 300 with count 20 gives 0.5 and index 10; the far edge yields
        // count itself.
        onSeek((progress * count).roundToInt().coerceIn(0, count))
    }
}
