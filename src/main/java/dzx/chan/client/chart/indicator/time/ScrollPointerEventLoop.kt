package dzx.chan.client.chart.indicator.time

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import app.chan.client.chart.model.ChartInteractionListener
import kotlin.math.abs

class ScrollPointerEventLoop(private val listener: State<ChartInteractionListener>) {
    suspend fun AwaitPointerEventScope.invokeScoped() {
        // This loop only ends when the enclosing coroutine is cancelled.
        while (true) {
            val event = awaitPointerEvent()

            // When the pointer leaves, the listener is reset and the rest of the event is skipped.
            if (event.type == PointerEventType.Exit) {
                listener.value.onReset()
                continue
            }

            // Vertical wheel scrolling
            event.changes.forEach { change ->
                val delta = change.scrollDelta
                // Wheel deltas of 0.1 or less are ignored and left unconsumed.
                if (abs(delta.y) > 0.1f) {
                    listener.value.onTap(delta)
                    change.consume()
                }
            }

            // Position of the first pointer
            val position = event.changes.firstOrNull()?.position
            // Every event that is not an exit and has a pointer reports its position as a "time"
            // pointer move.
            if (position != null) {
                listener.value.onMouseMove(position, "time")
            }
        }
    }
}
