/*
 * Serves as a Compose effect's disposal result, clearing the drawing state's anchor lock when it
 * is enabled.
 */
package chan.client.chart.drawing

import androidx.compose.runtime.DisposableEffectResult

class ChartDisposeEffect(
    private val enabled: Boolean,
    private val state: DrawingState,
) : DisposableEffectResult {
    override fun dispose() {
        if (enabled) {
            state.anchorsLocked = false
        }
    }
}
