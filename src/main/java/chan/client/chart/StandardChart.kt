package chan.client.chart

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import chan.client.chart.drawing.DrawingState
import app.chan.client.chart.model.ChartAction3
import app.chan.client.chart.model.ChartSharedViewModel
import dzx.chan.client.model.Security

fun computeScaleFactor(chartWidth: Float, barCount: Int, hasDrawingEntry: Boolean, isLandscape: Boolean): Float {
    if (barCount <= 0) return 1f
    // Coercing to at least 1 keeps the division below finite when the drawing entry fills the
    // width.
    val usableWidth = (chartWidth - if (hasDrawingEntry) 49f else 0f).coerceAtLeast(1f)
    val targetSlotWidth = if (isLandscape) 70f else 80f
    val needed = targetSlotWidth * barCount
    // E.g. width 1000, portrait, 5 bars: (1000 - 400) / 1000 = 0.6; with 2 bars it is 0.84,
    // clamped to 0.8.
    val raw = (usableWidth - needed) / usableWidth
    return raw.coerceIn(0.6f, 0.8f)
}

fun isSecurityChanged(prev: Security?, curr: Security?): Boolean {
    if (prev == null && curr == null) return false
    // A security cleared to null counts as a change.
    if (curr == null) return true
    return !curr.isSame(prev)
}

fun applyChartModeAndRefresh(model: ChartSharedViewModel, action: ChartAction3.LoadData, forceRefresh: Boolean) {
    model.onAction(action)
    if (forceRefresh) {
        dispatchRefreshOrReset(model)
    }
}

fun dispatchRefreshOrReset(model: ChartSharedViewModel) {
    val state = model.state.value
    // With no markets, lastIndex would be -1, so such states send nothing.
    if (!state.ready || state.markets.isEmpty()) return
    val chartSize = state.chartSize
    // chartSize packs two Float bit patterns: width in the high 32 bits, height in the low 32.
    val cw = Float.fromBits((chartSize ushr 32).toInt())
    // A non-positive width or height means there is no layout yet, so neither action is sent.
    if (cw <= 0f) return
    val ch = Float.fromBits((chartSize and 0xFFFFFFFFL).toInt())
    if (ch <= 0f) return
    val spacing = state.baseLineSizeType.spacing()
    val mt = Float.fromBits((state.marginTop ushr 32).toInt())
    val right = mt + spacing * state.markets.lastIndex
    val padding = state.baseLineSizeType.padding()
    // The last bar is on screen: reset; otherwise refresh.
    val visible = right + padding > 0f && right < cw
    model.onAction(if (visible) ChartAction3.Reset.instance else ChartAction3.Refresh.instance)
}

fun Modifier.chartDrawingEntryHover(
    onHover: (Boolean) -> Unit,
): Modifier = this.pointerInput(Unit) {
    awaitPointerEventScope {
        PointerInsideChecker(onHover)
    }
}

@Composable
fun ChartDrawingEntryButton(drawingState: DrawingState, modifier: Modifier = Modifier) {
    IconButton(onClick = { resetDrawings(drawingState) }, modifier) {
        ChartDrawingEntryIcon(drawingState)
    }
}
