/*
 * Turns raw pointer events over the volume panel into listener calls: leaving the panel resets it,
 * a vertical wheel scroll is forwarded and consumed, and every other event reports the first
 * pointer's position.
 */
package dzx.chan.client.chart.indicator.vol

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener
import kotlin.math.abs

internal class DragGestureHandler(
    private val state: State<ChartInteractionListener>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // The listener is read from state on each event, so a replaced listener takes
                // effect without restarting this loop.
                if (event.type == PointerEventType.Exit) state.value.onReset()
                else {
                    // Vertical scroll wheel
                    event.changes.forEach {
                        if (abs(it.scrollDelta.y) > .1f) {
                            state.value.onTap(it.scrollDelta)
                            it.consume()
                        }
                    }
                    event.changes.firstOrNull()?.position?.let { state.value.onMouseMove(it, "vol") }
                }
            }
        }
    }
}
