package dzx.chan.client.chart.indicator.macd

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener

/**
 * Pointer input handler for 2D transform gestures (pan + pinch-to-zoom).
 *
 * Detects drag and zoom gestures and forwards them to the active
 * [ChartInteractionListener] via its [ChartInteractionListener.onDrag] method.
 *
 * @param state Reference to the current [ChartInteractionListener] of the MACD indicator.
 */
internal class TransformGestureHandler(
  private val state: State<ChartInteractionListener>,
) : PointerInputEventHandler {
  /** Forwards transform gesture events to the chart's drag/zoom callback. */
  override suspend fun PointerInputScope.invoke() {
    // panZoomLock is off, so a pan and a pinch can both apply in one gesture. Rotation is ignored.
    // The listener is read from state on each event, so a new listener takes effect without
    // restarting detection.
    detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, _ ->
      state.value.onDrag(centroid, pan, zoom)
    }
  }
}
