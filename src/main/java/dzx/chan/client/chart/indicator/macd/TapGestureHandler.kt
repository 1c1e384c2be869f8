package dzx.chan.client.chart.indicator.macd

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener

/**
 * Pointer input handler for tap gestures.
 *
 * Detects tap events and forwards them to the active [ChartInteractionListener]
 * via its [ChartInteractionListener.onHover] method.
 *
 * @param state Reference to the current [ChartInteractionListener] of the MACD indicator.
 */
internal class TapGestureHandler(
  private val state: State<ChartInteractionListener>,
) : PointerInputEventHandler {
  /** Listens for tap gestures and forwards them to the chart's hover handler. */
  override suspend fun PointerInputScope.invoke() {
    // Only taps are detected, and each one goes to onHover. Reading state at tap time always
    // reaches the current listener.
    detectTapGestures(
      onTap = { offset -> state.value.onHover(offset) },
    )
  }
}
