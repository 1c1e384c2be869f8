/*
 * Feeds transform gestures on the RSI pane to the listener's onDrag as centroid, pan and zoom, and
 * drops the rotation value f1.
 */
package app.chan.client.chart.indicator.rsi

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener

internal class TransformGestureHandler(
    private val state: State<ChartInteractionListener>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Pan is the offset change and zoom the scale factor since the previous event, where a
        // zoom of 1 means no change.
        detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, rotation ->
            applyTransform(state, centroid, pan, zoom, rotation)
        }
    }
}

private fun applyTransform(
    state: State<ChartInteractionListener>,
    offset: Offset,
    offset1: Offset,
    f: Float,
    f1: Float
) {
    state.value.onDrag(offset, offset1, f)
}
