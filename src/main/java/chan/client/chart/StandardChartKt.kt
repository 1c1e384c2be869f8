package chan.client.chart

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import app.chan.client.GlobalState
import chan.client.chart.drawing.ChartDrawing
import chan.client.chart.drawing.DrawingEdit
import chan.client.chart.drawing.DrawingScope
import chan.client.chart.drawing.DrawingScopeState
import chan.client.chart.drawing.DrawingSessionState
import chan.client.chart.drawing.DrawingState
import chan.client.chart.drawing.DrawingStore
import chan.client.chart.drawing.LocalDrawingRecord
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import dzx.chan.client.chart.explanation.SelectionHolder
import dzx.chan.client.chart.explanation.TradePointLifecycleFacts
import dzx.chan.client.chart.explanation.TradePointObservation
import dzx.chan.client.chart.explanation.TradePointSnapshot
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartConfigIntent
import app.chan.client.chart.indicator.PrimaryChartState
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import chan.client.chart.indicator.fibonacci.SaveLineConfig
import app.chan.client.chart.model.ChartAction
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.ChartSharedViewModel
import app.chan.client.chart.model.StandardChartState
import dzx.chan.client.userinfo.ToasterViewModel

private fun readStandardChartState(state: State<StandardChartState>): StandardChartState {
    return state.value
}

private fun readSettingsState(state: State<GlobalState>): GlobalState {
    return state.value
}

private fun readPrimaryConfig2(state: State<PrimaryChartConfig>): PrimaryChartConfig {
    return state.value
}

private fun readIndicatorState2(state: State<PrimaryChartState>): PrimaryChartState {
    return state.value
}

private fun readSecondaryConfig2(state: State<SecondaryChartConfig>): SecondaryChartConfig {
    return state.value
}

private fun readPrimaryConfigAgain(state: State<PrimaryChartConfig>): PrimaryChartConfig {
    return state.value
}

private fun readSecondaryConfigAgain(state: State<SecondaryChartConfig>): SecondaryChartConfig {
    return state.value
}

private fun readBoolean(state: State<Boolean>): Boolean {
    return state.value
}

private fun readTradePoint(state: MutableState<TradePointObservation?>): TradePointObservation? {
    return state.value
}

private fun writeTradePoint(state: MutableState<TradePointObservation?>, value: TradePointObservation?) {
    state.value = value
}

private fun readIntState2(state: MutableIntState): Int {
    return state.intValue
}

private fun writeIntState2(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readChartModel(state: State<ChartSharedState>): ChartSharedState {
    return state.value
}

private fun readDrawingState2(state: State<DrawingSessionState?>): DrawingSessionState? {
    return state.value
}

/**
 * Returns false with a warning while the scope state is absent, loading or in local error. Once
 * that passes, a null scope returns false without a warning.
 */
private fun canEditDrawing(scopeState: DrawingScopeState?, scope: DrawingScope?): Boolean {
    if (scopeState != null && !scopeState.isLoading && !scopeState.isLocalError) {
        return scope != null
    }
    ToasterViewModel.showWarning("画线数据尚未就绪或本机保存失败，请稍后重试")
    return false
}

private fun saveDrawing(
    scope: DrawingScope?,
    scopeState: DrawingScopeState?,
    state: State<GlobalState>,
    drawing: ChartDrawing,
    force: Boolean = false,
    previous: ChartDrawing? = null,
): Boolean {
    if (!canEditDrawing(scopeState, scope)) {
        return false
    }
    // Repeats the null check because the result of canEditDrawing does not smart-cast scope to
    // non-null.
    if (scope == null) {
        return false
    }
    // Account and accountEpoch are read from the current GlobalState value at the moment of the
    // call.
    DrawingStore.launchSave(
        readSettingsState(state).account,
        scope,
        drawing,
        force,
        previous,
        readSettingsState(state).accountEpoch,
    )
    // True only reports that the checks passed and launchSave was called, not that the save
    // finished.
    return true
}

private fun selectDrawingForEdit(
    drawingState: DrawingState,
    scope: DrawingScope?,
    scopeState: DrawingScopeState?,
    state: State<GlobalState>,
    drawing: ChartDrawing,
) {
    if (drawing.locked) {
        ToasterViewModel.showWarning("请先解锁当前画线")
        return
    }
    // Saves with force and the drawing as its own previous, then records before = drawing, after =
    // null. Undo therefore takes the removal branch. Locked drawings are rejected before any save.
    if (saveDrawing(scope, scopeState, state, drawing, force = true, previous = drawing)) {
        drawingState.recordChange(drawing, null)
        drawingState.setSelectedId(null)
    }
}

private fun restoreSelectedDrawing(
    drawingState: DrawingState,
    list: List<ChartDrawing>,
    scopeState: DrawingScopeState?,
    scope: DrawingScope?,
    state: State<GlobalState>,
) {
    if (!canEditDrawing(scopeState, scope)) {
        return
    }
    val edit = drawingState.popUndo()
        ?: return
    // The stored drawing must still match the current one, otherwise the edit is put back
    if (edit.after != null && list.firstOrNull { it.id == edit.after.id } != edit.after) {
        drawingState.pushUndo(edit)
        ToasterViewModel.showWarning("画线已发生变化，请先重新选择后操作")
        return
    }
    // The branches read the edit's shape: no before means an added drawing, no after means a
    // removed one, both means a modification. An edit with neither is popped and dropped without
    // being pushed to redo.
    if (edit.before === null && edit.after != null) {
        saveDrawing(scope, scopeState, state, edit.after, force = true, previous = edit.after)
        drawingState.pushRedo(edit)
    } else if (edit.before != null && edit.after === null) {
        // The removed drawing comes back as a duplicate, so the redo entry records that copy as
        // before; redo then removes the copy rather than the original.
        val restored = drawingState.duplicate(edit.before)
        saveDrawing(scope, scopeState, state, restored, force = false, previous = null)
        drawingState.setSelectedId(restored.id)
        drawingState.pushRedo(DrawingEdit(before = restored, after = null))
    } else if (edit.before != null) {
        saveDrawing(scope, scopeState, state, edit.before, force = false, previous = edit.after)
        drawingState.pushRedo(edit)
    }
}

private fun restoreTemporaryDrawing(
    drawingState: DrawingState,
    list: List<ChartDrawing>,
    scopeState: DrawingScopeState?,
    scope: DrawingScope?,
    state: State<GlobalState>,
) {
    if (!canEditDrawing(scopeState, scope)) {
        return
    }
    val edit = drawingState.popRedo()
        ?: return
    // The stored drawing must still match the current one, otherwise the edit is put back
    if (edit.before != null && list.firstOrNull { it.id == edit.before.id } != edit.before) {
        drawingState.pushRedo(edit)
        ToasterViewModel.showWarning("画线已发生变化，请先重新选择后操作")
        return
    }
    if (edit.before === null && edit.after != null) {
        // Re-adding goes through a duplicate as well, and the undo entry is rebuilt with that copy
        // as after.
        val restored = drawingState.duplicate(edit.after)
        saveDrawing(scope, scopeState, state, restored, force = false, previous = null)
        drawingState.setSelectedId(restored.id)
        drawingState.pushUndo(DrawingEdit(before = null, after = restored))
    } else if (edit.before != null && edit.after === null) {
        saveDrawing(scope, scopeState, state, edit.before, force = true, previous = edit.before)
        drawingState.setSelectedId(null)
        drawingState.pushUndo(edit)
    } else if (edit.after != null) {
        saveDrawing(scope, scopeState, state, edit.after, force = false, previous = edit.before)
        drawingState.pushUndo(edit)
    }
}

private fun readChartMouseState(state: State<ChartMouseState>): ChartMouseState {
    return state.value
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun resetDrawings(drawingState: DrawingState) {
    drawingState.toggleActive()
}

@Composable
private fun ChartDrawingEntryIcon(drawingState: DrawingState) {
    Icon(
        imageVector = Icons.Outlined.Edit,
        contentDescription = "画线",
        tint = if (drawingState.isActive) {
            // Highlight colour while drawing mode is active; otherwise the theme's variant colour.
            Color(0xFF2474F5)
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
}

private fun consumeSecondaryIndicatorType(type: SecondaryChartIndicatorType) {
}

private fun consumeFibonacciConfig(config: SaveLineConfig) {
}

private fun findDrawingForItem(snapshot: TradePointSnapshot): TradePointLifecycleFacts? {
    return null
}

private fun indicatorDisposableEffect(
    selectionHolder: SelectionHolder?,
    owner: Any?,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Releases this owner from the selection holder on dispose; a null holder does nothing.
    return scope.onDispose {
        selectionHolder?.release(owner)
    }
}

private fun drawingDisposableEffect(
    scope: DrawingScope?,
    state: State<GlobalState>,
    scope2: DisposableEffectScope,
): DisposableEffectResult {
    // Registration uses the account and epoch current when the effect starts. A null scope
    // registers nothing, so dispose has nothing to undo.
    val unregister = if (scope != null) {
        DrawingStore.register(
            account = readSettingsState(state).account,
            scope = scope,
            accountEpoch = readSettingsState(state).accountEpoch,
        )
    } else {
        null
    }
    return scope2.onDispose {
        unregister?.invoke()
    }
}

private fun selectDrawingFromList(
    list: List<LocalDrawingRecord>,
    drawingState: DrawingState,
    scope: DrawingScope?,
    scopeState: DrawingScopeState?,
    state: State<GlobalState>,
) {
    // Deleted records are skipped. If no record has the selected id, nothing happens.
    list.firstOrNull { !it.deleted && it.drawing.id == drawingState.selectedId }?.let { find ->
        selectDrawingForEdit(drawingState, scope, scopeState, state, find.drawing)
    }
}

private fun runRestoreSelected(
    drawingState: DrawingState,
    list: List<ChartDrawing>,
    scopeState: DrawingScopeState?,
    scope: DrawingScope?,
    state: State<GlobalState>,
) {
    restoreSelectedDrawing(drawingState, list, scopeState, scope, state)
}

private fun runRestoreTemporary(
    drawingState: DrawingState,
    list: List<ChartDrawing>,
    scopeState: DrawingScopeState?,
    scope: DrawingScope?,
    state: State<GlobalState>,
) {
    restoreTemporaryDrawing(drawingState, list, scopeState, scope, state)
}

private fun bindDrawingCallbacks(
    drawingState: DrawingState,
    list: List<LocalDrawingRecord>,
    scope: DrawingScope?,
    scopeState: DrawingScopeState?,
    state: State<GlobalState>,
    list2: List<ChartDrawing>,
) {
    // The callbacks capture list and list2 as they are at bind time, so later list changes are not
    // seen until the callbacks are bound again.
    drawingState.setOnFinish(
        block = {
            selectDrawingFromList(
                list = list,
                drawingState = drawingState,
                scope = scope,
                scopeState = scopeState,
                state = state,
            )
        }
    )
    drawingState.setOnRemove(
        block = {
            runRestoreSelected(
                drawingState = drawingState,
                list = list2,
                scopeState = scopeState,
                scope = scope,
                state = state,
            )
        }
    )
    drawingState.setOnReset(
        block = {
            runRestoreTemporary(
                drawingState = drawingState,
                list = list2,
                scopeState = scopeState,
                scope = scope,
                state = state,
            )
        }
    )
}

private fun drawingSelectionDisposableEffect(
    drawingState: DrawingState,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Replaces all three callbacks with no-ops so a disposed chart's lists and state are never
    // reached through DrawingState.
    return scope.onDispose {
        drawingState.setOnRemove(block = {})
        drawingState.setOnReset(block = {})
        drawingState.setOnFinish(block = {})
    }
}

private fun dispatchDrawingEvent(viewModel: ChartSharedViewModel, event: GestureFrame) {
    viewModel.onAction(
        action = ChartAction.Gesture(
            centroid = event.centroid,
            pan = event.pan,
            zoom = event.zoom,
        )
    )
}

private fun handlerDisposableEffect(handler: IChartTouchHandler?, scope: DisposableEffectScope): DisposableEffectResult {
    return scope.onDispose {
        handler?.release()
    }
}

private fun writeBooleanStateUnit(state: MutableState<Boolean>, value: Boolean) {
    writeBooleanState(state, value)
}

private fun runRestoreSelectedLater(
    drawingState: DrawingState,
    list: List<ChartDrawing>,
    scopeState: DrawingScopeState?,
    scope: DrawingScope?,
    state: State<GlobalState>,
) {
    restoreSelectedDrawing(drawingState, list, scopeState, scope, state)
}

private fun runRestoreTemporaryLater(
    drawingState: DrawingState,
    list: List<ChartDrawing>,
    scopeState: DrawingScopeState?,
    scope: DrawingScope?,
    state: State<GlobalState>,
) {
    restoreTemporaryDrawing(drawingState, list, scopeState, scope, state)
}

private fun selectAllDrawings(
    list: List<ChartDrawing>,
    drawingState: DrawingState,
    scope: DrawingScope?,
    scopeState: DrawingScopeState?,
    state: State<GlobalState>,
) {
    // Each drawing is handled separately, so every locked one shows its own warning and the rest
    // still go through.
    list.forEach { selectDrawingForEdit(drawingState, scope, scopeState, state, it) }
}

private fun refreshDrawingOverlay(scope: DrawingScope?, state: State<GlobalState>) {
    // A null scope skips the load silently.
    if (scope != null) {
        DrawingStore.requestLoad(readSettingsState(state).account, scope, readSettingsState(state).accountEpoch)
    }
}

private fun onDrawingDrag(state: State<ChartTouchHandler>, offset: Offset, offset2: Offset, zoom: Float) {
    state.value.onDrag(offset, offset2, zoom)
}

private fun onDrawingTap(state: State<ChartTouchHandler>, offset: Offset) {
    state.value.onLabelClick(offset, "primary")
}

private fun onDrawingCancel(state: State<ChartTouchHandler>) {
    state.value.onReset()
}

private fun applyFibonacciConfig(
    viewModel: PrimaryChartViewModel,
    onConfigChange: (SaveLineConfig) -> Unit,
    state: State<PrimaryChartConfig>,
    config: SaveLineConfig,
) {
    // Only the drawing field of the current Fibonacci config is replaced; the view model gets the
    // intent before onConfigChange runs.
    viewModel.onIntent(
        intent = PrimaryChartConfigIntent.FibonacciConfigChange(
            newFibonacciIndicatorConfig = readPrimaryConfig2(state).fibonacciIndicatorConfig.copy(
                drawing = config,
            ),
        )
    )
    onConfigChange(config)
}

private fun replaceDrawing(
    drawingState: DrawingState,
    scope: DrawingScope?,
    scopeState: DrawingScopeState?,
    state: State<GlobalState>,
    drawing: ChartDrawing?,
    drawing2: ChartDrawing,
) {
    // A null drawing records before = null, which undo treats as an addition.
    if (saveDrawing(scope, scopeState, state, drawing2, force = false, previous = drawing)) {
        drawingState.recordChange(drawing, drawing2)
    }
}

private fun editDrawingEntry(
    drawingState: DrawingState,
    scope: DrawingScope?,
    scopeState: DrawingScopeState?,
    state: State<GlobalState>,
    drawing: ChartDrawing,
) {
    selectDrawingForEdit(drawingState, scope, scopeState, state, drawing)
}

private fun updateDrawingLabel(
    scope: DrawingScope?,
    state: State<GlobalState>,
    label: String,
    force: Boolean,
) {
    // With a null scope the label is not saved and no warning is shown. This path does not go
    // through canEditDrawing.
    if (scope != null) {
        DrawingStore.launchTextSave(
            account = readSettingsState(state).account,
            scope = scope,
            label = label,
            force = force,
            accountEpoch = readSettingsState(state).accountEpoch,
        )
    }
}

private fun invokeDrawingCallback(
    callback: (Offset, List<DrawingInfo>, DrawingInfo?) -> Unit,
    offset: Offset,
) {
    // The callback always receives an empty drawing list and no current drawing.
    callback(offset, emptyList<DrawingInfo>(), null)
}
