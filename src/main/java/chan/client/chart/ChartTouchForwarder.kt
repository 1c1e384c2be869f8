/*
 * Routes chart pointer events to the view models without any drawing, trade-point or
 * interval-selection logic. Mouse moves and resets go to the mouse view model as actions. Taps,
 * visible-range changes and navigation go to the shared view model. Drags go to the frame
 * throttler. Hovers report to the observer callback with no nesting entries and no coordinate.
 * Hover changes and cancels are left to the interface's default behaviour.
 */
package chan.client.chart

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import app.chan.client.chart.model.ChartMouseAction
import app.chan.client.chart.model.ChartSharedAction
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartMouseViewModel
import app.chan.client.chart.model.ChartNavigationAction
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.ChartSharedViewModel
import app.chan.client.chart.model.NestingTimeParam

// =============================================================================
// ChartTouchForwarder — read-only interaction listener
// Handles label moves, scrolling, dragging, zooming and hovering, and
// forwards hover results to the observer without any drawing or selection.
// =============================================================================

internal class ChartTouchForwarder(
    private val mouseViewModel: ChartMouseViewModel,
    private val sharedState: State<ChartSharedState>,
    private val sharedViewModel: ChartSharedViewModel,
    private val frameThrottler: FrameThrottler,
    private val onIntervalResult: (Offset, List<NestingTimeParam>, PrimaryChartCoordinate?) -> Unit,
) : ChartInteractionListener {

    /**
     * The current shared state is read at event time and sent with the move, so the mouse view
     * model gets the latest viewport along with the pointer.
     */
    override fun onMouseMove(position: Offset, flag: String) {
        mouseViewModel.handleAction(
            ChartMouseAction.MouseMove(
                position, flag,
                sharedState.value,
            ),
        )
    }

    override fun onReset() {
        mouseViewModel.handleAction(ChartMouseAction.Idle)
    }

    override fun onTap(position: Offset) {
        sharedViewModel.onAction(ChartSharedAction.Scroll(position))
    }

    /**
     * Every drag is throttled, including drags while the mouse state is dragging;
     * ChartTouchHandler skips those.
     */
    override fun onDrag(start: Offset, end: Offset, zoom: Float) {
        frameThrottler.onFrame(start, end, zoom)
    }

    /**
     * The observer always gets the hover position with an empty nesting list and a null
     * coordinate, so any earlier selection shown by the observer is cleared.
     */
    override fun onHover(position: Offset) {
        onIntervalResult(position, emptyList(), null)
    }

    override fun onScroll(startIndex: Int, endIndex: Int) {
        sharedViewModel.onAction(ChartSharedAction.ChangeVisibleRange(startIndex, endIndex))
    }

    override fun onNavigate(action: ChartNavigationAction) {
        sharedViewModel.onAction(ChartSharedAction.NavigateViewport(action))
    }

    /**
     * Only delegates to the interface default.
     */
    override fun onHoverChanged(position: Offset, isShortcut: Boolean) {
        super.onHoverChanged(position, isShortcut)
    }

    override fun onCancel() {
        super.onCancel()
    }
}
