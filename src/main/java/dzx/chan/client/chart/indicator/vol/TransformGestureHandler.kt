/*
 * Forwards pan and pinch-zoom gestures on the volume panel, with their centroid, to the current
 * listener's onDrag.
 */
package dzx.chan.client.chart.indicator.vol

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener

internal class TransformGestureHandler(
    private val state: State<ChartInteractionListener>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Passing false leaves pan and zoom unlocked so both arrive together; the rotation value
        // is ignored.
        detectTransformGestures(false) { centroid, pan, zoom, rotation ->
            state.value.onDrag(centroid, pan, zoom)
        }
    }
}
