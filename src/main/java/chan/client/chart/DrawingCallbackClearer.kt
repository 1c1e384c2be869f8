/*
 * When its Compose effect is disposed, sets the drawing state's primary, secondary and tertiary
 * action callbacks to null, so no handlers are left attached.
 */
package chan.client.chart

import androidx.compose.runtime.DisposableEffectResult
import chan.client.chart.drawing.DrawingState

class DrawingCallbackClearer(private val drawingState: DrawingState) : DisposableEffectResult {
    override fun dispose() {
        drawingState.onPrimaryAction = null
        drawingState.onSecondaryAction = null
        drawingState.onTertiaryAction = null
    }
}
