/*
 * Turns pointer gestures on a chart into calls on the current listener. Taps become a hover at the
 * tap point. Transform gestures become either a "time" mouse move at the centroid or a drag with
 * pan and zoom, depending on the session host's platform type. Both detectors run at once in child
 * coroutines of one coroutineScope, so invoke suspends until both end. The listener is read
 * through State at every event, so a newer value takes effect without restarting input.
 */
package dzx.chan.client.chart.indicator.time

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener
import dzx.chan.client.enum.PlatformType
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import app.chan.client.util.SessionStore

class ChartGestureHandler(private val listener: State<ChartInteractionListener>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        coroutineScope {
            launch { detectTapGestures(onTap = { offset -> onTap(listener, offset) }) }
            launch {
                detectTransformGestures(false) { centroid, pan, zoom, _ ->
                    onTransform(listener, centroid, pan, zoom)
                }
            }
        }
    }

    private fun onTap(listener: State<ChartInteractionListener>, tapOffset: Offset) {
        listener.value.onHover(tapOffset)
    }

    private fun onTransform(
        listener: State<ChartInteractionListener>,
        centroid: Offset,
        pan: Offset,
        zoom: Float,
    ) {
        // On a tablet, pan and zoom are dropped and only the centroid is reported.
        if (PlatformType.Tablet == SessionStore.host.platformType) {
            listener.value.onMouseMove(centroid, "time")
        } else {
            listener.value.onDrag(centroid, pan, zoom)
        }
    }
}
