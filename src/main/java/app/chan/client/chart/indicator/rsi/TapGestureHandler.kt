/*
 * Reports each completed tap on the RSI pane to the listener's onHover, passing the tap position.
 * detectTapGestures handles press and release detection, and the listener is read from State at
 * the moment of the tap.
 */
package app.chan.client.chart.indicator.rsi

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener

internal class TapGestureHandler(
    private val state: State<ChartInteractionListener>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { offset -> handleTap(state, offset) })
    }
}

private fun handleTap(state: State<ChartInteractionListener>, offset: Offset) {
    state.value.onHover(offset)
}
