package dzx.chan.client.chart.indicator.macd

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener
import kotlin.math.abs

/**
 * Pointer input handler for scroll wheel, hover tracking, and label click events.
 *
 * Monitors pointer events for scroll wheel movement, pointer exit, and label
 * position tracking. Vertical scroll deltas exceeding a threshold are consumed and
 * forwarded to [ChartInteractionListener]. Pointer exit events trigger
 * [ChartInteractionListener.onReset], and otherwise the current pointer position is
 * forwarded as a label click.
 *
 * @param state Reference to the current [ChartInteractionListener] of the MACD indicator.
 */
internal class ScrollPointerHandler(
  private val state: State<ChartInteractionListener>,
) : PointerInputEventHandler {
  /** Monitors scroll, pointer exit, and label-click events in a pointer event loop. */
  override suspend fun PointerInputScope.invoke() {
    awaitPointerEventScope {
      while (true) {
        val event = awaitPointerEvent()
        // An exit resets the panel and skips the label update below, so the position where the
        // pointer left is never forwarded.
        if (event.type == PointerEventType.Exit) {
          state.value.onReset()
          continue
        }
        event.changes.forEach { change ->
          if (abs(change.scrollDelta.y) > 0.1f) {
            state.value.onTap(change.scrollDelta)
            change.consume()
          }
        }
        // Every non-exit event, including moves and scrolls, reports the first change's position.
        // An event with no changes reports nothing.
        event.changes.firstOrNull()?.position?.let { position ->
          state.value.onMouseMove(position, "macd")
        }
      }
    }
  }
}
