/*
 * On disposal, cancels the frame throttler, calls resetToChart on the crosshair, then calls the
 * hover callback with null and 0.0.
 */
package dzx.chan.client.chart.timeshare

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import chan.client.chart.CrosshairController
import chan.client.chart.FrameThrottler2

internal class ChartDisposable(
    private val throttler: FrameThrottler2<*>,
    private val crosshair: CrosshairController,
    private val onHover: State<(TimeShareStructureEvent?, Double) -> Unit>,
) : DisposableEffectResult {

    override fun dispose() {
        throttler.cancel()
        crosshair.resetToChart()
        // This reads through State, so the latest callback set by recomposition is the one that
        // gets null.
        onHover.value(null, 0.0)
    }
}
