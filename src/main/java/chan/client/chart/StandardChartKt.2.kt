package chan.client.chart

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import app.chan.client.GlobalState
import chan.client.chart.drawing.ChartDrawing
import chan.client.chart.drawing.DrawingScope
import chan.client.chart.drawing.DrawingScopeState
import chan.client.chart.drawing.DrawingState
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.explanation.SelectionHolder
import dzx.chan.client.chart.explanation.TradePointObservation
import dzx.chan.client.chart.explanation.TradePointSnapshot
import app.chan.client.chart.indicator.PrimaryChart
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartState
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import chan.client.chart.indicator.fibonacci.LineType2
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartMouseViewModel
import app.chan.client.chart.model.ChartSharedState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun StandardChartContent(
    initialSnapshot: TradePointSnapshot,
    selectionHolder: SelectionHolder?,
    drawingState: DrawingState,
    pointerEnabled: Boolean,
    crosshairController: CrosshairController,
    coroutineScope: CoroutineScope,
    interactionState: State<DrawingState>,
    frameThrottler: ChartFrameThrottler,
    secondaryConfig: SecondaryChartConfig,
    primaryViewModel: PrimaryChartViewModel,
    chartMouseViewModel: ChartMouseViewModel,
    primaryConfig: PrimaryChartConfig,
    labelPosition: ChartAxisLabelPosition,
    isCrosshairVisible: Boolean,
    chartTouchHandler: ChartInteractionListener,
    onFibonacciChanged: (LineType2) -> Unit,
    fibonacciConfigState: State<LineType2>,
    labelText: String,
    labelEnabled: Boolean,
    drawingRecords: List<ChartDrawing>,
    drawingScopeState: DrawingScopeState,
    drawingScope: DrawingScope,
    scopeState: State<GlobalState>,
    drawingCallback: (Any?, Any?, Any?) -> Unit,
    isHovering: Boolean,
    overlayPlacement: OverlayPlacement,
    tradePointState: MutableState<TradePointObservation?>,
    selectedIndexState: MutableIntState,
    hasActiveDrawing: Boolean,
    chartModelState: State<ChartSharedState>,
    chartMouseState: State<ChartMouseState>,
    indicatorState: State<PrimaryChartState>,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // An observed trade point brings its own snapshot; the initial snapshot is used only while
        // none is observed.
        val snapshot = tradePointState.value?.snapshot ?: initialSnapshot
        // An observed trade point uses the stored index; otherwise the holder's selection, or -2 when none.
        val selectedIndex = if (tradePointState.value != null) {
            selectedIndexState.intValue
        } else {
            selectionHolder?.current?.index ?: -2
        }
        // PrimaryChart receives null rather than the drawing state unless a drawing is active.
        val activeDrawing = if (hasActiveDrawing) drawingState else null
        val chartKey = scopeState.value.chartKey
        // Gesture handling is attached only when pointer input is enabled; otherwise the chart
        // gets a plain Modifier and no gesture or tap handlers.
        val gestureModifier = if (pointerEnabled) {
            // Each handler is remembered against the values it captures, so the same instance is
            // reused across recompositions and rebuilt only when one of those values changes.
            val onTransform = remember(interactionState) {
                { pan: Offset, centroid: Offset, zoom: Float ->
                    handleTransform(interactionState, pan, centroid, zoom)
                }
            }
            val onFlush = remember(frameThrottler) { frameThrottler::flush }
            val onPress = remember(interactionState) {
                { position: Offset -> handlePress(interactionState, position) }
            }
            val onRelease = remember(interactionState) {
                { handleRelease(interactionState) }
            }
            // The tap handler is remembered per interaction state, like the transform, press and
            // release handlers above.
            val tapHandler = remember(interactionState) { TapSelectionHandler(interactionState) }
            Modifier
                .chartGestures(crosshairController, coroutineScope, onTransform, onFlush, onPress, onRelease)
                .pointerInput(Unit, tapHandler)
        } else {
            Modifier
        }
        // Reading these State values during composition makes this content recompose whenever any
        // of them changes.
        val chartModel = chartModelState.value
        val chartMouse = chartMouseState.value
        val indicator = indicatorState.value
        val macdIndicatorConfig = secondaryConfig.macdIndicatorConfig
        val onIndicatorChange = remember(primaryViewModel) { primaryViewModel::onIndicatorChange }
        val onMouseEvent = remember(chartMouseViewModel) { chartMouseViewModel::onMouseEvent }
        // The callback captures onFibonacciChanged, so it is a key too; otherwise a new callback
        // from the caller would never be used.
        val onFibonacciSelected = remember(primaryViewModel, fibonacciConfigState, onFibonacciChanged) {
            { lineType: LineType2 ->
                handleFibonacciSelected(primaryViewModel, onFibonacciChanged, fibonacciConfigState, lineType)
            }
        }
        // The keys list every value this lambda captures. Keep them in step with the call below,
        // or a stale drawing scope or state is used.
        val onDrawingChange = remember(drawingScopeState, drawingScope, scopeState, drawingState) {
            { previous: ChartDrawing, updated: ChartDrawing ->
                handleDrawingChange(drawingState, drawingScope, drawingScopeState, scopeState, previous, updated)
            }
        }
        val onDrawingAction = remember(drawingScopeState, drawingScope, scopeState, drawingState) {
            { drawing: ChartDrawing ->
                handleDrawingAction(drawingState, drawingScope, drawingScopeState, scopeState, drawing)
            }
        }
        // Only drawingScope and scopeState are captured here, so drawing state changes do not
        // rebuild this callback.
        val onDrawingToggle = remember(drawingScope, scopeState) {
            { key: String, enabled: Boolean ->
                handleDrawingToggle(drawingScope, scopeState, key, enabled)
            }
        }
        val onDrawingCallback = remember(drawingCallback) {
            { position: Offset -> handleDrawingCallback(drawingCallback, position) }
        }
        PrimaryChart(
            Modifier.fillMaxSize().then(gestureModifier),
            chartModel,
            chartMouse,
            indicator,
            primaryConfig,
            labelPosition,
            isCrosshairVisible,
            macdIndicatorConfig,
            chartTouchHandler,
            onIndicatorChange,
            onMouseEvent,
            onFibonacciSelected,
            labelText,
            labelEnabled,
            snapshot,
            selectedIndex,
            activeDrawing,
            drawingRecords,
            chartKey,
            drawingScopeState,
            onDrawingChange,
            onDrawingAction,
            onDrawingToggle,
            onDrawingCallback,
        )
        // The overlay is placed after PrimaryChart in the Box so it draws above the chart. It
        // appears only while hovering with the bottom-start-on-hover placement.
        if (isHovering && overlayPlacement == OverlayPlacement.BottomStartOnHover) {
            DrawingOverlay(
                drawingState,
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 4.dp, bottom = 4.dp),
            )
        }
    }
}
