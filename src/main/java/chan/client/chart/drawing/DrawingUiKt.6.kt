package chan.client.chart.drawing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import kotlin.math.roundToInt

private fun toggleGridLines(drawingState: DrawingState) {
    drawingState.snapEnabled = !drawingState.snapEnabled
}

private fun runAction(action: () -> Unit) {
    action()
}

private fun runDismissAction(action: () -> Unit) {
    action()
}

private fun toggleSecondary(drawingState: DrawingState) {
    drawingState.dragging = !drawingState.dragging
}

private fun toggleHidden(drawingState: DrawingState) {
    drawingState.persistTool = !drawingState.persistTool
}

private fun openMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    // Anchors lock before the menu shows, and they unlock only after it hides (by close, dismiss
    // or an item click), so they stay locked the whole time it is open.
    drawingState.anchorsLocked = true
    setSubmitted(state, true)
}

private fun closeMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    setSubmitted(state, false)
    drawingState.anchorsLocked = false
}

private fun dismissMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    setSubmitted(state, false)
    drawingState.anchorsLocked = false
}

@Composable
private fun ConfirmClearText(
    sameCycleCount: Int,
    crossCycleCount: Int
) {
    // Both counts are inserted as plain decimal numbers, and zero is shown as is.
    MobileCompatibleText(
        "\u786e\u8ba4\u6e05\u9664\u672c\u5468\u671f " +
            "$sameCycleCount \u6761\u753b\u7ebf\uff1b\u8de8\u5468\u671f " +
            "$crossCycleCount \u6761\u5c06\u4ece\u5176\u4ed6\u5468\u671f\u6d88\u5931\uff08\u9501\u5b9a\u753b\u7ebf\u4fdd\u7559\uff09"
    )
}

private fun onMenuItemClick(
    action: () -> Unit,
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    // The action runs before the menu hides and anchorsLocked clears, so it still sees the anchors
    // locked.
    action()
    setSubmitted(state, false)
    drawingState.anchorsLocked = false
}

@Composable
private fun ClearLinesMenuItem(
    requester: FocusRequester,
    action: () -> Unit,
    drawingState: DrawingState,
    sameCycleCount: Int,
    crossCycleCount: Int,
    state: MutableState<Boolean>,
    scope: ColumnScope
) {
    // Because the key is Unit, focus is requested once when the item enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) { requester.requestFocus() }
    // The click lambda is rebuilt only when action or drawingState changes.
    val onClick = remember(action, drawingState) {
        { onMenuItemClick(action, drawingState, state) }
    }
    DropdownMenuItem(
        text = { ConfirmClearText(sameCycleCount, crossCycleCount) },
        onClick = onClick,
        modifier = Modifier.focusRequester(requester)
    )
}

private fun openImportMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    // This uses the same lock-then-show order as the other menus. Closing and dismissing hide the
    // menu first, then unlock.
    drawingState.anchorsLocked = true
    setFocused(state, true)
}

private fun closeImportMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    setFocused(state, false)
    drawingState.anchorsLocked = false
}

private fun dismissImportMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    setFocused(state, false)
    drawingState.anchorsLocked = false
}

@Composable
private fun ImportText(count: Int) {
    MobileCompatibleText("\u5bfc\u5165\u672c\u673a\u8bbf\u5ba2\u753b\u7ebf ($count)")
}

private fun onImportClick(
    action: () -> Unit,
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    // This follows the same order as onMenuItemClick: the action runs first, then the menu hides
    // and the anchors unlock.
    action()
    setFocused(state, false)
    drawingState.anchorsLocked = false
}

@Composable
private fun ImportMenuItem(
    requester: FocusRequester,
    action: () -> Unit,
    drawingState: DrawingState,
    count: Int,
    state: MutableState<Boolean>,
    scope: ColumnScope
) {
    LaunchedEffect(Unit) { requester.requestFocus() }
    val onClick = remember(action, drawingState) {
        { onImportClick(action, drawingState, state) }
    }
    DropdownMenuItem(
        text = { ImportText(count) },
        onClick = onClick,
        modifier = Modifier.focusRequester(requester)
    )
}

private fun resetDrawings(drawingState: DrawingState) {
    drawingState.toggleActive()
}

// The density is not needed; the pixel values are only rounded.
private fun toIntOffset(x: Float, y: Float, density: Density): IntOffset = IntOffset(x.roundToInt(), y.roundToInt())

private fun openPropertyMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    // The anchors lock first, and the property menu shows second.
    drawingState.anchorsLocked = true
    setDragging(state, true)
}

private fun closePropertyMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    setDragging(state, false)
    drawingState.anchorsLocked = false
}

private fun dismissPropertyMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    setDragging(state, false)
    drawingState.anchorsLocked = false
}

@Composable
private fun ColorSwatch(color: Long) {
    // Color(Long) reads the value as 0xAARRGGBB and draws it as a 22 dp square.
    Box(Modifier.size(22.dp).background(Color(color)))
}

private fun onColorSelected(
    drawingState: DrawingState,
    color: Long,
    onChange: (ChartDrawing, ChartDrawing) -> Unit,
    drawing: ChartDrawing,
    state: MutableState<Boolean>
) {
    // The chosen color is stored in drawingState.time before the change is reported. onChange gets
    // the old drawing and a copy that differs only in colorArgb.
    drawingState.time = color
    onChange(drawing, drawing.copy(colorArgb = color))
    setDragging(state, false)
    drawingState.anchorsLocked = false
}

@Composable
private fun ColorMenuItems(
    requester: FocusRequester,
    drawingState: DrawingState,
    onChange: (ChartDrawing, ChartDrawing) -> Unit,
    drawing: ChartDrawing,
    state: MutableState<Boolean>,
    scope: ColumnScope
) {
    LaunchedEffect(Unit) { requester.requestFocus() }
    // ARGB values of the selectable swatches; the first one takes the focus.
    val colors = listOf(4280579317L, 4293749822L, 4282427259L, 4286601941L, 4281545523L)
    for ((index, color) in colors.withIndex()) {
        // Only the first swatch carries the requester, so the focus request lands on it.
        val modifier = if (index == 0) {
            Modifier.focusRequester(requester)
        } else {
            Modifier
        }
        // Each color gets its own remembered lambda, which is rebuilt when any of its four keys
        // changes.
        val onClick = remember(drawingState, color, onChange, drawing) {
            { onColorSelected(drawingState, color, onChange, drawing, state) }
        }
        DropdownMenuItem(
            text = { ColorSwatch(color) },
            onClick = onClick,
            modifier = modifier
        )
    }
}

private fun openColorMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    // The anchors lock first, and the color menu shows second.
    drawingState.anchorsLocked = true
    setVisible(state, true)
}

private fun closeColorMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    setVisible(state, false)
    drawingState.anchorsLocked = false
}

private fun dismissColorMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    setVisible(state, false)
    drawingState.anchorsLocked = false
}
