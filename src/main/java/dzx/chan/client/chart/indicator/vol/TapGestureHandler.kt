/*
 * Forwards each completed tap on the volume panel, with its position, to the current listener's
 * onHover.
 */
package dzx.chan.client.chart.indicator.vol

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener

internal class TapGestureHandler(
    private val state: State<ChartInteractionListener>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Reading state.value inside the callback sends each tap to the listener that is current
        // at that moment.
        detectTapGestures(onTap = {
            state.value.onHover(it)
        })
    }
}
