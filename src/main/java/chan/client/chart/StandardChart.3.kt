package chan.client.chart

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import app.chan.client.GlobalState
import chan.client.chart.drawing.DrawingActions
import chan.client.chart.drawing.DrawingScope
import chan.client.chart.drawing.DrawingScopeState
import chan.client.chart.drawing.DrawingStore
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.explanation.TradePointObservation
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChart
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartIndicatorType
import app.chan.client.chart.model.ChartAction
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.ChartViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ChartInteractionLayer(
    useTouch: Boolean,
    controller: CrosshairController,
    scope: CoroutineScope,
    forwarderState: State<ChartTouchForwarder>,
    throttler: FrameThrottler,
    secondaryConfig: SecondaryChartConfig,
    primaryConfig: PrimaryChartConfig,
    axisLabelPosition: ChartAxisLabelPosition,
    highlight: Boolean,
    forwarder: ChartTouchForwarder,
    onIndicatorSelected: ((SecondaryChartIndicatorType) -> Unit)?,
    showTime: Boolean,
    sharedState: State<ChartSharedState>,
    mouseState: State<ChartMouseState>,
) {
    // ── Touch crosshair gestures ──
    val touchModifier = if (useTouch) {
        // The callbacks read forwarderState.value when each gesture fires, so they reach the
        // current forwarder rather than the one present when the modifier was built.
        Modifier.touchChartCrosshairGestures(
            controller = controller,
            scope = scope,
            onCrosshairFlush = { centroid, pan, zoom ->
                forwarderState.value.onDrag(centroid, pan, zoom)
            },
            onCrosshairUpdate = throttler::flush,
            onCrosshairSetEnd = { offset ->
                forwarderState.value.onLabelClick(offset, "secondary")
            },
            onResetZoomOnClick = {
                forwarderState.value.onReset()
            },
        ).pointerInput(Unit) {
            // pointerInput is keyed on Unit and is never restarted on recomposition, so this tap
            // handler also reads the forwarder through the State. Taps and the crosshair set-end
            // both report label clicks as "secondary".
            detectTapGestures(onTap = { offset ->
                forwarderState.value.onLabelClick(offset, "secondary")
            })
        }
    } else Modifier

    // Time labels show when either the caller's flag or the secondary config asks for them.
    SecondaryChart(
        modifier = Modifier.fillMaxSize().then(touchModifier),
        primaryState = readChartModel(sharedState),
        mouseState = readMouseState(mouseState),
        config = secondaryConfig,
        crosshairCfg = primaryConfig.crosshair,
        axisLabelPosition = axisLabelPosition,
        highlight = highlight,
        touchForwarder = forwarder,
        onIndicatorSelected = onIndicatorSelected,
        showTime = showTime || secondaryConfig.timeVisible,
    )
}

/**
 * The drawing controller and context are read from the settings state when the action runs, so a
 * changed setting applies to the next click.
 */
private fun onClearDrawings(scope: DrawingScope, settingsState: State<GlobalState>) {
    DrawingActions.clearDrawings(
        readSettingsState(settingsState).drawingController,
        scope,
        readSettingsState(settingsState).drawingContext,
    )
}

private fun onSetDrawingEnabled(
    scope: DrawingScope,
    settingsState: State<GlobalState>,
    drawingId: String,
    enabled: Boolean,
) {
    DrawingActions.setDrawingEnabled(
        readSettingsState(settingsState).drawingController,
        scope,
        drawingId,
        enabled,
        readSettingsState(settingsState).drawingContext,
    )
}

private fun onUndoDrawing(scope: DrawingScope, settingsState: State<GlobalState>) {
    DrawingActions.undo(
        readSettingsState(settingsState).drawingController,
        scope,
        readSettingsState(settingsState).drawingContext,
    )
}

private fun onRedoDrawing(scope: DrawingScope, settingsState: State<GlobalState>) {
    DrawingActions.redo(
        readSettingsState(settingsState).drawingController,
        scope,
        readSettingsState(settingsState).drawingContext,
    )
}

// Applies an edit to a drawing only when the scope allows editing and the edited drawing was saved
private fun onEditDrawing(
    store: DrawingStore,
    scopeState: DrawingScopeState,
    scope: DrawingScope,
    sharedState: State<ChartSharedState>,
    selectionState: State<*>,
    drawingId: String,
) {
    if (canEditDrawing(scopeState, scope)) {
        // A null edit or a null updated drawing leaves the store unchanged.
        store.editDrawing(readChartModel(sharedState), drawingId)?.let { edit ->
            edit.updated?.let { updated ->
                if (saveDrawing(scope, scopeState, selectionState, updated, before = edit.original)) {
                    // The store swaps in the updated drawing only after the save succeeds, so it
                    // never holds an edit that was not saved.
                    store.replaceDrawing(edit.original, updated)
                }
            }
        }
    }
}

private fun onIndexSelected(state: MutableIntState, index: Int) {
    writeIntState(state, index)
}

/**
 * Dismissing clears the shown observation by writing null to its state.
 */
private fun onDismissObservation(state: MutableState<TradePointObservation?>) {
    writeSelectedDrawing(state, null)
}

private fun onFreqSelected(viewModel: ChartViewModel, freq: KlineFreq) {
    // The frequency change goes through the view model as an action instead of being set here.
    viewModel.dispatch(ChartAction.SetFreq(freq))
}
