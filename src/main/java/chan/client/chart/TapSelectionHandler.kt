/*
 * Pointer-input handler that detects taps and reports each tap offset as a hover to the chart
 * touch handler.
 */
package chan.client.chart

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapSelectionHandler(private val state: State<ChartTouchHandler>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { state.onTapOffset(it) },
        )
    }

    /**
     * The handler is read from the State on each tap, so a replaced handler is used without
     * restarting tap detection.
     */
    private fun State<ChartTouchHandler>.onTapOffset(offset: Offset) {
        value.onHover(offset)
    }
}
