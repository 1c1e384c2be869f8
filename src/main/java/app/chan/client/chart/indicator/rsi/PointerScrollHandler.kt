/*
 * Turns raw pointer events on the RSI pane into listener calls. Leaving the pane triggers a reset,
 * and vertical scroll above a threshold is forwarded and consumed. Every other event also reports
 * the first pointer's position under the "rsi" key. The listener is read through State on each
 * event, so the latest one is always used.
 */
package app.chan.client.chart.indicator.rsi

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener
import kotlin.math.abs

internal class PointerScrollHandler(
    private val state: State<ChartInteractionListener>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Loops until the pointer-input coroutine is cancelled, and each awaited event is
            // fully handled before the next is read.
            while (true) {
                val event = awaitPointerEvent()
                handlePointerEvent(state, event)
            }
        }
    }
}

private fun handlePointerEvent(state: State<ChartInteractionListener>, event: PointerEvent) {
    // Exit returns early, so no position is reported for a pointer that has just left.
    if (event.type == PointerEventType.Exit) {
        state.value.onReset()
        return
    }

    // Only vertical scroll movement above a small threshold is forwarded and consumed
    for (change in event.changes) {
        val delta = change.scrollDelta.y
        if (abs(delta) > 0.1f) {
            // The whole scrollDelta, x included, is passed on once its y part passes the
            // threshold.
            state.value.onTap(change.scrollDelta)
            change.consume()
        }
    }
    event.changes.firstOrNull()?.let { change ->
        state.value.onMouseMove(change.position, "rsi")
    }
}
