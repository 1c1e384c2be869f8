package app.chan.client.chart.indicator

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import trading.chan.client.chart.coordinate.SegmentDivergenceCoordinate
import chan.client.chart.drawing.ChartDrawing
import chan.client.chart.drawing.DrawingEditorWrapper
import chan.client.chart.drawing.DrawingScopeState
import chan.client.chart.drawing.DrawingState
import chan.client.chart.drawing.LocalDrawingRecord
import chan.client.chart.drawing.drawingCanvas
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle
import dzx.chan.client.chart.explanation.TradePointBasisHighlight
import dzx.chan.client.chart.explanation.TradePointSnapshot
import chan.client.chart.indicator.fibonacci.FibonacciDrawingSnapshot
import chan.client.chart.indicator.fibonacci.FibonacciRange
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import chan.kernel.SegmentDivergencePoint

// Chart area of the primary chart: a column whose weighted box stacks the candles,
// overlays, drawings, labels and the scale control, with gesture handling on the box.
@Composable
private fun BoxScope.PrimaryChartContent(
    touchMode: Boolean,
    pointerKey: Float,
    layoutState: State<*>,
    scrollState: State<*>,
    drawingState: DrawingState?,
    zoomState: State<*>,
    boundsState: State<*>,
    cursorState: State<*>,
    onViewportChange: (Float) -> Unit,
    focusState: State<*>,
    selectionState: MutableState<*>,
    dragStartState: MutableState<*>,
    dragOffsetState: MutableState<*>,
    pressState: MutableState<*>,
    longPressState: MutableState<*>,
    hoverState: MutableState<*>,
    sharedState: ChartSharedState,
    config: PrimaryChartConfig,
    fibonacciRange: FibonacciRange,
    textMeasurer: TextMeasurer,
    textColor: Color,
    priceFormatter: (Double) -> String,
    timeFormatter: (Long) -> String,
    volumeFormatter: (Double) -> String,
    colorMode: MarketColorMode,
    upCandleStyle: UpCandleStyle,
    onCandleClick: (Int) -> Unit,
    selectedDivergence: SegmentDivergencePoint?,
    fibonacciSnapshot: FibonacciDrawingSnapshot?,
    fibonacciDrawings: List<*>,
    onFibonacciChange: (FibonacciDrawingSnapshot) -> Unit,
    divergenceCoordinates: List<SegmentDivergenceCoordinate>,
    tradePoint: TradePointSnapshot?,
    highlightIndex: Int,
    drawingRecords: List<LocalDrawingRecord>,
    mouseState: ChartMouseState,
    labelState: ChartLabelState,
    axisLabelPosition: ChartAxisLabelPosition,
    extraLabels: List<*>,
    labelText: String?,
    drawingText: String?,
    drawingScope: DrawingScopeState,
    onDrawingUpdate: (ChartDrawing, ChartDrawing) -> Unit,
    onDrawingDelete: (ChartDrawing) -> Unit,
    onDrawingStyleChange: (ChartDrawing, ChartDrawing) -> Unit,
    focusRequester: FocusRequester,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // Both branches give the chart box weight 1f, so it takes all the column height left after
        // any unweighted siblings.
        val chartModifier = if (touchMode) {
            Modifier
                .weight(1f)
                .pointerInput(pointerKey) {
                    // The touch detector is keyed on pointerKey. When pointerKey changes, the
                    // running gesture coroutine is cancelled and started again, ending any gesture
                    // in progress.
                    detectTouchChartGestures(
                        pointerKey,
                        drawingState,
                        onViewportChange,
                        focusState,
                        layoutState,
                        scrollState,
                        zoomState,
                        boundsState,
                        cursorState,
                    )
                }
        } else {
            // Keyed on Unit, this detector starts once and keeps the argument values it captured
            // then. Later changes reach it only through the State objects it reads during events.
            Modifier
                .weight(1f)
                .pointerInput(Unit) {
                    detectMouseChartGestures(
                        drawingState,
                        focusState,
                        dragStartState,
                        dragOffsetState,
                        pressState,
                        longPressState,
                        hoverState,
                        layoutState,
                        scrollState,
                        zoomState,
                        boundsState,
                        onViewportChange,
                        cursorState,
                        selectionState,
                    )
                }
        }
        // Box children are drawn in declaration order, so each later layer paints over the earlier
        // ones; reordering these calls changes what covers what.
        Box(modifier = chartModifier) {
            PrimaryCandleChart(
                sharedState,
                config,
                fibonacciRange,
                textMeasurer,
                textColor,
                priceFormatter,
                timeFormatter,
                volumeFormatter,
                colorMode,
                upCandleStyle,
                onCandleClick,
            )
            if (selectedDivergence != null) {
                // zIndex 2f lifts the panel above every sibling left at the default zIndex,
                // including the crosshair and labels declared after it. The top padding keeps it
                // 24dp below the box edge.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .zIndex(2f)
                        .padding(top = 24.dp)
                ) {
                    SegmentDivergencePanel(selectedDivergence, sharedState, { clearSelection(selectionState) })
                }
            }
            if (config.fibonacciVisible && fibonacciSnapshot != null) {
                FibonacciOverlay(
                    sharedState,
                    fibonacciSnapshot,
                    fibonacciDrawings,
                    config.fibonacciIndicatorConfig.elementType,
                    onFibonacciChange,
                )
            }
            SegmentDivergenceLabels(divergenceCoordinates, textMeasurer, colorMode)
            // Without a selected divergence, highlight the one under the mouse cursor.
            SegmentDivergenceHighlight(
                sharedState,
                selectedDivergence ?: divergenceCoordinates.firstOrNull {
                    // The safe cast yields null instead of throwing when the cursor coordinate is
                    // of another kind.
                    it.point == (mouseState.coordinate as? SegmentDivergenceCoordinate)?.point
                }?.point,
            )
            TradePointBasisHighlight(
                sharedState,
                tradePoint?.takeIf { config.isTradePointVisible(it.kind, it.level) },
                highlightIndex,
            )
            if (drawingState != null) {
                drawingCanvas(
                    sharedState,
                    drawingState,
                    drawingRecords.filter { !it.deleted }.map { it.drawing },
                )
            }
            // Declared after the drawing canvas, the indicator layer paints over user drawings.
            // The crosshair, legend and axis labels then paint over the indicator layer.
            PrimaryIndicatorLayer(sharedState, config, textMeasurer, colorMode, upCandleStyle, onViewportChange)
            CrosshairLayer(sharedState, mouseState, config, colorMode, upCandleStyle)
            HoverLegend(mouseState, config)
            AxisLabels(
                sharedState,
                mouseState,
                labelState,
                config,
                axisLabelPosition,
                colorMode,
                priceFormatter,
                timeFormatter,
                volumeFormatter,
                extraLabels,
                labelText != null,
            )
            // The editor appears only when no drawing is in progress and the selected id matches a
            // record that is not deleted. With no match, no editor is shown.
            if (drawingState != null && !drawingState.isDrawing) {
                drawingRecords
                    .firstOrNull { !it.deleted && it.drawing.id == drawingState.selectedDrawingId }
                    ?.let { record ->
                        DrawingEditorWrapper(
                            sharedState,
                            drawingState,
                            record,
                            drawingText,
                            drawingScope,
                            { previous: ChartDrawing, updated: ChartDrawing ->
                                updateDrawing(onDrawingUpdate, previous, updated)
                            },
                            onDrawingDelete,
                            onDrawingStyleChange,
                        )
                    }
            }
            // The config flag alone is not enough; isScaleVisible must also allow the button for
            // this input mode and axis label position.
            if (config.scaleVisible && isScaleVisible(touchMode, axisLabelPosition)) {
                ScaleButton(
                    sharedState,
                    config,
                    colorMode,
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(end = 4.dp),
                    { handleScaleClick(focusState, focusRequester) },
                )
            }
        }
    }
}
