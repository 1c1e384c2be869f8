/*
 * Tracks which equity point the pointer is over, writing its index into the shared state on Enter
 * and Move and setting it to null on Exit. The loop has no exit, so it runs until the enclosing
 * pointer input coroutine is cancelled.
 */
package quant.chan.client.screen.backtest

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import kotlin.math.roundToInt

internal class HoverIndexTracker(
    private val items: List<BacktestEquityPoint>,
    private val hoverIndex: MutableState<Int?>,
) {
    suspend fun AwaitPointerEventScope.track() {
        while (true) {
            val event = awaitPointerEvent()
            when (event.type) {
                PointerEventType.Enter,
                PointerEventType.Move,
                -> {
                    val position = event.changes.firstOrNull()?.position ?: continue
                    if (items.isEmpty() || size.width <= 0) continue
                    // Map the horizontal pointer position to the nearest point index.
                    val xFraction = (position.x / size.width).coerceIn(0f, 1f)
                    // With 5 items and x at 60% of the width, 0.6 * 4 = 2.4 rounds to 2; a single
                    // item uses a factor of 1, and the clamp keeps the index at 0.
                    val index = (xFraction * (items.size - 1).coerceAtLeast(1)).roundToInt()
                        .coerceIn(0, items.lastIndex)
                    hoverIndex.value = index
                }
                PointerEventType.Exit -> {
                    hoverIndex.value = null
                }
            }
        }
    }
}
