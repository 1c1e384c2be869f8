/*
 * Holds the chart's gesture mode as Compose state and keeps at most one pending timeout job. Each
 * mode change except releaseRetainedCrosshair cancels the earlier job first, so a newer gesture
 * stops an older timer. exitCrosshairMode refuses while a drag is live.
 */
package chan.client.chart

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Stable
internal class CrosshairController {
    var mode by mutableStateOf(ChartGestureMode.CHART)
        private set

    private var activeJob: Job? = null

    /**
     * Returns false and changes nothing during a live drag, so callers can skip pinch handling;
     * otherwise it cancels any timer and returns to CHART.
     */
    fun exitCrosshairMode(): Boolean {
        if (mode == ChartGestureMode.CROSSHAIR_DRAGGING) {
            return false
        }

        activeJob?.cancel()
        activeJob = null
        mode = ChartGestureMode.CHART
        return true
    }

    fun startDragging() {
        activeJob?.cancel()
        activeJob = null
        mode = ChartGestureMode.CROSSHAIR_DRAGGING
    }

    /**
     * retainCrosshair cancels any earlier timer first, and onTimeout runs only if the mode is
     * still CROSSHAIR_RETAINED after the delay.
     */
    fun startRetainTimeout(scope: CoroutineScope, onTimeout: () -> Unit) {
        retainCrosshair()
        activeJob = scope.launch {
            // A retained crosshair is released after three seconds.
            delay(3_000L)
            if (releaseRetainedCrosshair()) {
                onTimeout()
            }
        }
    }

    fun retainCrosshair() {
        activeJob?.cancel()
        activeJob = null
        mode = ChartGestureMode.CROSSHAIR_RETAINED
    }

    fun releaseRetainedCrosshair(): Boolean {
        if (mode != ChartGestureMode.CROSSHAIR_RETAINED) {
            return false
        }

        // No cancel here, because the timeout coroutine calls this from inside its own job.
        activeJob = null
        mode = ChartGestureMode.CHART
        return true
    }

    fun resetToChart() {
        activeJob?.cancel()
        activeJob = null
        mode = ChartGestureMode.CHART
    }
}
