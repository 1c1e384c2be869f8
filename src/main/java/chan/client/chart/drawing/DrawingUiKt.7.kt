package chan.client.chart.drawing

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import app.chan.client.mobile.MobileCompatibleText

@Composable
internal fun LineStyleMenu(
    focusRequester: FocusRequester,
    editDrawing: (ChartDrawing, ChartDrawing) -> Unit,
    drawing: ChartDrawing,
    state: EmaState,
    expanded: MutableState<Boolean>,
    focusScope: ColumnScope,
) {
    // requestFocus throws if the requester is not yet attached to a composed item, so the failure
    // is swallowed and the menu opens unfocused. The Unit key runs this once each time the menu
    // enters composition.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    val options = listOf(
        DrawingLineStyle.SOLID to "\u5b9e\u7ebf",
        DrawingLineStyle.DASHED to "\u865a\u7ebf",
        DrawingLineStyle.DOTTED to "\u70b9\u7ebf",
    )
    // Only the first option carries the focus requester, so initial focus lands on the first line
    // style.
    options.forEachIndexed { index, option ->
        DropdownMenuItem(
            text = { StyleLabel(option.second) },
            onClick = {
                editDrawing(drawing, drawing.copy(lineStyle = option.first))
                expanded.value = false
                state.setAnchorsLocked(false)
            },
            modifier = if (index == 0) Modifier.focusRequester(focusRequester) else Modifier,
        )
    }
}

@Composable
private fun StyleLabel(label: String) {
    MobileCompatibleText(label)
}

private fun cycleLineWidth(drawing: ChartDrawing, editDrawing: (ChartDrawing, ChartDrawing) -> Unit) {
    // Widths step by 1 and wrap once they reach 4: 2 -> 3, 4 -> 1. A fractional width such as 3.5
    // goes to 4.5 and then back to 1.
    val nextWidth = if (drawing.lineWidthDp >= 4f) 1f else drawing.lineWidthDp + 1f
    editDrawing(drawing, drawing.copy(lineWidthDp = nextWidth))
}

private fun toggleLocked(editDrawing: (ChartDrawing, ChartDrawing) -> Unit, drawing: ChartDrawing) {
    editDrawing(drawing, drawing.copy(locked = !drawing.locked))
}

private fun notifyDrawing(afterDrawingEditFinished: (ChartDrawing) -> Unit, drawing: ChartDrawing) {
    afterDrawingEditFinished(drawing)
}

/**
 * Anchors are locked before the menu is shown. Every close path hides the menu first and then
 * unlocks them.
 */
private fun openActionMenu(state: EmaState, expanded: MutableState<Boolean>) {
    state.setAnchorsLocked(true)
    expanded.value = true
}

private fun dismissActionMenu(state: EmaState, expanded: MutableState<Boolean>) {
    expanded.value = false
    state.setAnchorsLocked(false)
}

private fun closeActionMenu(state: EmaState, expanded: MutableState<Boolean>) {
    expanded.value = false
    state.setAnchorsLocked(false)
}

@Composable
internal fun DrawingActionMenu(
    drawing: ChartDrawing,
    focusRequester: FocusRequester,
    state: EmaState,
    editDrawing: (ChartDrawing, ChartDrawing) -> Unit,
    localDrawingRecord: LocalDrawingRecord,
    requestSyncRepair: (String, Boolean) -> Unit,
    expanded: MutableState<Boolean>,
    syncStatus: String,
    scopeState: DrawingScopeState?,
    focusScope: ColumnScope,
) {
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    if (drawing.kind == DrawingKind.TEXT) {
        DropdownMenuItem(
            text = DrawingUiUiLambdas.commitTextLabel,
            onClick = {
                state.commitDrawing(drawing)
                expanded.value = false
                state.setAnchorsLocked(false)
            },
            modifier = Modifier.focusRequester(focusRequester),
        )
    }
    // When there is no commit item for a TEXT drawing, this item takes the initial focus instead.
    DropdownMenuItem(
        text = {
            AcrossPeriodsLabel(drawing)
        },
        onClick = {
            editDrawing(
                drawing,
                drawing.copy(acrossPeriods = !drawing.acrossPeriods),
            )
            expanded.value = false
            state.setAnchorsLocked(false)
        },
        modifier = if (drawing.kind == DrawingKind.TEXT) Modifier else Modifier.focusRequester(focusRequester),
    )
    // Status row only; clicking it does nothing.
    DropdownMenuItem(
        text = { SyncStatusLabel(syncStatus, localDrawingRecord, scopeState) },
        onClick = {},
    )
    // The repair items appear only while a conflict is recorded. The two items differ only in the
    // Boolean passed with the drawing id.
    if (localDrawingRecord.conflict != null) {
        DropdownMenuItem(
            text = DrawingUiUiLambdas.conflictRepairLabel,
            onClick = {
                requestSyncRepair(drawing.id, false)
                expanded.value = false
                state.setAnchorsLocked(false)
            },
        )
        DropdownMenuItem(
            text = DrawingUiUiLambdas.conflictRepairFlaggedLabel,
            onClick = {
                requestSyncRepair(drawing.id, true)
                expanded.value = false
                state.setAnchorsLocked(false)
            },
        )
    }
}

@Composable
private fun AcrossPeriodsLabel(drawing: ChartDrawing) {
    MobileCompatibleText(if (drawing.acrossPeriods) "\u2713 \u8de8\u5468\u671f\u663e\u793a" else "\u8de8\u5468\u671f\u663e\u793a")
}

@Composable
private fun SyncStatusLabel(
    syncStatus: String,
    localDrawingRecord: LocalDrawingRecord,
    scopeState: DrawingScopeState?,
) {
    // Order sets precedence: an anonymous status hides a conflict, a conflict hides a pending
    // operation, and a data error wins over a network error. A null scopeState falls through to
    // the final label.
    val text = when {
        syncStatus == "anonymous" -> "\u4ec5\u4fdd\u5b58\u5728\u672c\u673a"
        localDrawingRecord.conflict != null -> "\u540c\u6b65\u51b2\u7a81"
        localDrawingRecord.pendingOperation != null -> "\u672a\u540c\u6b65"
        scopeState?.isDataError == true -> "\u540e\u53f0\u6570\u636e\u5f02\u5e38"
        scopeState?.isNetworkError == true -> "\u79bb\u7ebf\uff0c\u672c\u673a\u7f13\u5b58"
        scopeState?.isSyncChecked == true -> "\u5df2\u540c\u6b65"
        else -> "\u6b63\u5728\u540c\u6b65"
    }
    MobileCompatibleText(text)
}
