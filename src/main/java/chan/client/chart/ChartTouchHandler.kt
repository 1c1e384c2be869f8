/*
 * Turns pointer events on the main chart into drawing edits, interval-nesting changes, trade-point
 * selections and interval selections. It reads the mouse, shared, chart and global state from
 * Compose state holders at event time. It writes results back through actions on the shared and
 * mouse view models and through the mutable trade-point and selection-index states. Hover handling
 * runs through a fixed order of checks, and the first one that matches returns. The order is
 * loading, the drawing tool, the end of an icon drag, removing a nesting label, a trade point hit,
 * a rectangle coordinate, disabled selection, and finally a nesting lookup. Every path that leaves
 * early still calls onIntervalResult, except two: the warning path and an icon drag that does not
 * land on a valid market index.
 */
package chan.client.chart

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import co.touchlab.kermit.Logger
import app.chan.client.GlobalState
import trading.chan.client.chart.coordinate.IntervalNestingIconCoordinate
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import trading.chan.client.chart.coordinate.RectCoordinate
import chan.client.chart.drawing.ChartDrawing
import chan.client.chart.drawing.DrawingOutcome
import chan.client.chart.drawing.DrawingScope
import chan.client.chart.drawing.DrawingScopeState
import chan.client.chart.drawing.DrawingState
import chan.client.chart.drawing.DrawingTool
import dzx.chan.client.chart.explanation.DivergenceResolver
import dzx.chan.client.chart.explanation.SelectionHolder
import dzx.chan.client.chart.explanation.TradePointObservation
import dzx.chan.client.chart.explanation.TradePointObservationTracker
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.model.ChartMouseAction
import app.chan.client.chart.model.ChartSharedAction
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartMouseViewModel
import app.chan.client.chart.model.ChartNavigationAction
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.ChartSharedViewModel
import app.chan.client.chart.model.ChartViewModel
import app.chan.client.chart.model.NestingTimeParam
import app.chan.client.chart.model.StandardChartState
import dzx.chan.client.userinfo.ToasterViewModel
import kotlin.math.max
import kotlin.math.min

// =============================================================================
// ChartTouchHandler — implements ChartInteractionListener
// Captures all needed state via constructor parameters.
// Calls onIntervalResult callback for selection callbacks.
// =============================================================================

internal class ChartTouchHandler(
    // Interaction dependencies
    private val sharedViewModel: ChartSharedViewModel,
    private val drawingEnabled: Boolean,
    private val drawingState: DrawingState,
    private val mouseViewModel: ChartMouseViewModel,
    private val sharedState: State<ChartSharedState>,
    private val frameThrottler: FrameThrottler,
    private val mouseState: State<ChartMouseState>,
    private val onIntervalResult: (Offset, List<NestingTimeParam>, PrimaryChartCoordinate?) -> Unit,
    // Drawing persistence dependencies
    private val drawingScope: DrawingScope?,
    private val drawingScopeState: DrawingScopeState?,
    private val drawings: List<ChartDrawing>,
    // Trade point dependencies
    private val tradePointEnabled: Boolean,
    private val chartViewModel: ChartViewModel,
    private val observationTracker: TradePointObservationTracker,
    private val logger: Logger,
    // State accessors needed for mode checks and block bodies
    private val chartState: State<StandardChartState>,
    private val globalState: State<GlobalState>,
    private val primaryConfig: State<PrimaryChartConfig>,
    private val tradePointState: MutableState<TradePointObservation?>,
    private val selectionIndex: MutableIntState,
    private val selectionHolder: SelectionHolder?,
    private val selectionOwner: Any,
    private val selectionTag: String,
) : ChartInteractionListener {

    override fun onMouseMove(position: Offset, flag: String) {
        // The pointer offset is only tracked for the drawing tool when drawing is enabled.
        if (drawingEnabled) drawingState.pointerOffset = position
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

    override fun onDrag(start: Offset, end: Offset, zoom: Float) {
        // While the mouse state is dragging, drag frames are not throttled or forwarded. The drag
        // is finished later in onHoverChanged through DragEnd.
        val snap = mouseState.value
        if (!snap.isDragging) {
            frameThrottler.onFrame(start, end, zoom)
        }
    }

    /**
     * A plain hover is handled as a non-shortcut hover change. Interval selection then needs
     * intervalSelectionEnabled, because the shortcut setting cannot apply.
     */
    override fun onHover(position: Offset) {
        onHoverChanged(position, isShortcut = false)
    }

    override fun onHoverChanged(position: Offset, isShortcut: Boolean) {
        // While the chart is loading, nothing is resolved and the observer is cleared.
        if (chartState.value.isLoading) {
            onIntervalResult(position, emptyList(), null)
            return
        }
        val mouseSnapshot = mouseViewModel.state.value
        // Pointers on a nesting icon, on a nesting label, or in the middle of a drag are kept away
        // from the drawing tool, so those interactions keep working when drawing is on.
        val interactiveArea = mouseSnapshot.isDragging ||
            mouseSnapshot.hoveredCoordinate is IntervalNestingIconCoordinate ||
            mouseSnapshot.intervalNestingLabelCoordinates.any { it.contains(position) }
        val skipDrawing = drawingEnabled && drawingScope != null && !interactiveArea
        if (skipDrawing) {
            // The drawing tool only gets the tap when scope data has loaded and has no local
            // error.
            if (drawingScopeState != null && !drawingScopeState.loading && !drawingScopeState.localError) {
                when (val outcome = drawingState.onTap(sharedState.value, position, drawings)) {
                    DrawingOutcome.Pass -> Unit
                    DrawingOutcome.Handled -> {
                        onIntervalResult(position, emptyList(), null)
                        return
                    }

                    is DrawingOutcome.Commit -> {
                        // The change is recorded for undo with a null previous value, and only
                        // when the save reports success. The observer is cleared either way.
                        if (saveDrawing(drawingScope, drawingScopeState, globalState, outcome.drawing)) {
                            drawingState.recordChange(null, outcome.drawing)
                        }
                        onIntervalResult(position, emptyList(), null)
                        return
                    }
                }
            } else if (drawingState.mode != DrawingTool.SELECT) {
                ToasterViewModel.showWarning("画线数据尚未就绪或本机保存失败")
                return
            }
        }
        if (mouseSnapshot.isDragging) {
            // DragEnd is sent before the new range is computed. The hovered icon is taken from the
            // snapshot read before the drag ended.
            mouseViewModel.handleAction(ChartMouseAction.DragEnd(position))
            val hoveredCoordinate = mouseSnapshot.hoveredCoordinate
            if (hoveredCoordinate != null && hoveredCoordinate is IntervalNestingIconCoordinate) {
                val shared = sharedViewModel.stateFlow.value
                val target = shared.intervalNestings.getOrNull(hoveredCoordinate.index)
                if (target != null) {
                    // The drop position is turned into a market index. A drop outside the loaded
                    // markets leaves the nesting unchanged and does not call the observer.
                    val dragTargetIndex = shared.xToIndex(position.x)
                    if (dragTargetIndex in shared.markets.indices) {
                        // The dragged end and the fixed end are sorted into start and end. For
                        // example, dragging the start icon of a nesting with endIndex 20 to index
                        // 25 gives start 20 and end 25. A missing opposite index falls back to the
                        // drop index, so start and end are both the drop index.
                        val startIdx = if (hoveredCoordinate.isStart) {
                            min(dragTargetIndex, (target.endIndex ?: Int.MAX_VALUE))
                        } else {
                            min(dragTargetIndex, (target.startIndex ?: Int.MAX_VALUE))
                        }
                        val endIdx = if (hoveredCoordinate.isStart) {
                            max(dragTargetIndex, (target.endIndex ?: Int.MIN_VALUE))
                        } else {
                            max(dragTargetIndex, (target.startIndex ?: Int.MIN_VALUE))
                        }
                        val startData = shared.markets[startIdx]
                        val endData = shared.markets[endIdx]
                        // Equal closes count as not bullish. The start extreme then takes the high
                        // and the end extreme takes the low.
                        val isBullish = endData.close > startData.close
                        val newNestings = shared.intervalNestings.toMutableList()
                        // The start time is taken from the bar before the start index, clamped to
                        // bar 0. So startIdx 0 and startIdx 1 both use the time of markets[0].
                        val startTime = shared.markets[max(startIdx - 1, 0)].time
                        val endTime = endData.time
                        val startExtremePrice = if (isBullish) startData.low else startData.high
                        val endExtremePrice = if (isBullish) endData.high else endData.low
                        val updatedNesting = target.copy(
                            startTime = startTime, endTime = endTime,
                            startIndex = startIdx, endIndex = endIdx,
                            startExtremePrice = startExtremePrice, endExtremePrice = endExtremePrice,
                        )
                        // Only the dragged nesting is replaced in a copy of the list. The whole
                        // list is sent to the shared view model and then sent to the observer as
                        // NestingTimeParam entries.
                        newNestings[hoveredCoordinate.index] = updatedNesting
                        sharedViewModel.onAction(ChartSharedAction.ChangeIntervalNestings(newNestings))
                        val observerEntries = newNestings.map { nesting ->
                            NestingTimeParam(
                                nesting.startTime, nesting.endTime, nesting.startExtremePrice,
                                nesting.endExtremePrice, nesting.highlightSource,
                            )
                        }
                        onIntervalResult(position, observerEntries, null)
                    }
                }
            }
            return
        }
        try {
            val source = mouseState.value
            val activeCoordinate = source.hoveredCoordinate
            // When labels overlap, the last label in the list that contains the point wins.
            val activeNestingLabel = source.intervalNestingLabelCoordinates.asReversed().find { it.contains(position) }
            if (activeNestingLabel != null) {
                val shared = sharedState.value
                // The clicked nesting is removed by its label index. The label coordinates are
                // then cleared so no stale label stays hittable until they are set again.
                val filtered = shared.intervalNestings.filterIndexed { idx, _ -> idx != activeNestingLabel.index }
                sharedViewModel.onAction(ChartSharedAction.ChangeIntervalNestings(filtered))
                mouseViewModel.handleAction(ChartMouseAction.ChangeIntervalNestingLabelCoordinates(emptyList()))
                val observerEntries = filtered.map { nesting ->
                    NestingTimeParam(
                        nesting.startTime, nesting.endTime, nesting.startExtremePrice,
                        nesting.endExtremePrice, nesting.highlightSource,
                    )
                }
                onIntervalResult(position, observerEntries, null)
                return
            }
            val matchedPoint = if (tradePointEnabled) {
                // A trade point is only taken when the feature is on, the resolver finds a match
                // at the position, and the config shows that point's type and source.
                val matched = DivergenceResolver.findMatchAtTime(
                    chartViewModel.state.value,
                    mouseSnapshot.tradePointCoordinates,
                    position,
                )
                if (matched != null && primaryConfig.value.isTradePointVisible(matched.type, matched.source)) {
                    matched
                } else {
                    null
                }
            } else {
                null
            }
            if (matchedPoint != null) {
                tradePointState.value = observationTracker.observe(matchedPoint)
                // The selection index is set to -2, and the same -2 is passed to the selection
                // holder. The holder is only called when the chart has a security.
                selectionIndex.intValue = -2
                chartViewModel.state.value.security?.let {
                    selectionHolder?.select(
                        selectionOwner,
                        it.type,
                        it.code,
                        chartState.value.klineFreq,
                        selectionTag,
                        matchedPoint,
                        -2,
                    )
                }
                // After a trade point hit, the nesting list is not changed. The observer gets the
                // current nestings from the shared state flow.
                val observerEntries = sharedViewModel.stateFlow.value.intervalNestings.map { nesting ->
                    NestingTimeParam(
                        nesting.startTime, nesting.endTime, nesting.startExtremePrice,
                        nesting.endExtremePrice, nesting.highlightSource,
                    )
                }
                onIntervalResult(position, observerEntries, null)
                return
            }
            // A hover on a rectangle coordinate leaves nestings unchanged and reports them with a
            // null coordinate.
            if (activeCoordinate is RectCoordinate) {
                val shared = sharedState.value
                val observerEntries = shared.intervalNestings.map { nesting ->
                    NestingTimeParam(
                        nesting.startTime, nesting.endTime, nesting.startExtremePrice,
                        nesting.endExtremePrice, nesting.highlightSource,
                    )
                }
                onIntervalResult(position, observerEntries, null)
                return
            }
            // Selection goes ahead when intervalSelectionEnabled is on, or when the event is a
            // shortcut and shortcut selection is on. Otherwise the current nestings are reported
            // unchanged.
            if (!primaryConfig.value.intervalSelectionEnabled && (!isShortcut || !primaryConfig.value.intervalSelectionShortcutEnabled)) {
                val observerEntries = sharedViewModel.stateFlow.value.intervalNestings.map { nesting ->
                    NestingTimeParam(
                        nesting.startTime, nesting.endTime, nesting.startExtremePrice,
                        nesting.endExtremePrice, nesting.highlightSource,
                    )
                }
                onIntervalResult(position, observerEntries, null)
                return
            }
            // An empty lookup leaves the shared nestings as they are. The observer still gets an
            // empty list together with the active coordinate.
            val nestings = chartViewModel.findNestings(activeCoordinate)
            if (nestings.isNotEmpty()) {
                sharedViewModel.onAction(ChartSharedAction.ChangeIntervalNestings(nestings))
            }
            val observerEntries = nestings.map { nesting ->
                NestingTimeParam(
                    nesting.startTime, nesting.endTime, nesting.startExtremePrice,
                    nesting.endExtremePrice, nesting.highlightSource,
                )
            }
            onIntervalResult(position, observerEntries, activeCoordinate)
        } catch (e: Exception) {
            logger.e { "onTap: $e" }
            onIntervalResult(position, emptyList(), null)
        }
    }

    override fun onCancel() {
        // A cancel asks the shared view model to refresh.
        sharedViewModel.onAction(ChartSharedAction.Refresh)
    }

    override fun onScroll(startIndex: Int, endIndex: Int) {
        // Scrolling is left to the interface default. The visible range is not forwarded here,
        // unlike in ChartTouchForwarder.
        super.onScroll(startIndex, endIndex)
    }

    override fun onNavigate(action: ChartNavigationAction) {
        sharedViewModel.onAction(ChartSharedAction.NavigateViewport(action))
    }
}
