/*
 * Draws a trade point's basis as an overlay on the main chart. A clipped, full-size Canvas calls
 * drawHighlight, which maps times to x with timeToX and prices to y with valueToY. It paints the
 * pivot box first, then each movement line with its end dots, then a ring at the structural point.
 * Any negative focus gives the pivot full opacity, and -1 also thickens its border. A focus of -2
 * selects every movement, and a non-negative focus selects the movement at that index.
 */
package dzx.chan.client.chart.explanation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import app.chan.client.chart.model.ChartSharedState
import chan.kernel.TradePointBasis
import kotlin.math.abs
import kotlin.math.min

/**
 * With total 3 the colours run blue, purple, orange. With total 1, index 0 hits the first branch
 * and is orange.
 */
fun colorForIndex(i: Int, total: Int): Color = when {
    i == total - 1 -> Color(0xFFE17B32)
    i == 0 -> Color(0xFF397BD5)
    else -> Color(0xFF8670C5)
}

/**
 * 在主图上绘制成立依据：高亮枢轴矩形、movement 线段、结构点锚点。
 */
@Composable
fun TradePointBasisHighlight(
    state: ChartSharedState,
    point: TradePointSnapshot?,
    focus: Int,
) {
    // With no point or no basis nothing is composed.
    val p = point ?: return
    val b = p.basis ?: return
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
    ) {
        drawHighlight(state, b, focus, p)
    }
}

private fun ChartSharedState.timeToX(time: String): Float? {
    // The binary search needs markets sorted by time string. Only an exact string match counts,
    // and a miss returns null so the caller skips that element.
    val idx = markets.binarySearch { compareValues(it.time, time) }
    if (idx < 0) return null
    // Gives the bar's centre. For example, spacing 10, idx 3, offset.x 5 and width 6 give 38.
    return lineSize.totalExtent * idx + offset.x + lineSize.width / 2
}

private fun DrawScope.drawHighlight(
    state: ChartSharedState,
    basis: TradePointBasis,
    focus: Int,
    p: TradePointSnapshot,
) {
    // Nothing is drawn without a positive price margin or without bars.
    if (state.indexRange.priceMargin <= 0.0 || state.markets.isEmpty()) return

    // 枢轴矩形
    val pivot = basis.pivot
    val pStartX = state.timeToX(pivot.startTime)
    val pEndX = state.timeToX(pivot.endTime)
    if (pStartX != null && pEndX != null) {
        val top = state.valueToY(pivot.high)
        val bottom = state.valueToY(pivot.low)
        // min and abs give a valid rectangle whichever end lies left or higher. coerceAtLeast(1f)
        // keeps a one-bar or flat pivot visible: equal start and end times give width 1.
        val left = min(pStartX, pEndX)
        val pw = abs(pEndX - pStartX).coerceAtLeast(1f)
        val pTop = min(top, bottom)
        val ph = abs(bottom - top).coerceAtLeast(1f)
        drawRect(
            color = Color(0xFFE4AA32).copy(alpha = if (focus < 0) 0.16f else 0.06f),
            topLeft = Offset(left, pTop),
            size = Size(pw, ph),
        )
        drawRect(
            color = Color(0xFFE4AA32).copy(alpha = if (focus < 0) 1f else 0.4f),
            topLeft = Offset(left, pTop),
            size = Size(pw, ph),
            style = Stroke(width = if (focus == -1) 3.dp.toPx() else 2.dp.toPx()),
        )
    }

    // movements
    basis.movements.forEachIndexed { i, m ->
        val sx = state.timeToX(m.startTime) ?: return@forEachIndexed
        val ex = state.timeToX(m.endTime) ?: return@forEachIndexed
        // An element counts as selected if focus is -2 or equals its index. Unselected lines drop
        // to 0.25 alpha.
        val selected = focus == -2 || focus == i
        val base = colorForIndex(i, basis.movements.size)
        val c = base.copy(alpha = if (selected) 1f else 0.25f)
        val sy = state.valueToY(m.startPrice)
        val ey = state.valueToY(m.endPrice)
        val sw = if (selected) 3.5f.dp.toPx() else 2.dp.toPx()
        // Unfinished movements are dashed, 7dp on and 4dp off.
        val path = if (m.finished) null else PathEffect.dashPathEffect(floatArrayOf(7.dp.toPx(), 4.dp.toPx()))
        drawLine(c, Offset(sx, sy), Offset(ex, ey), strokeWidth = sw, pathEffect = path)
        // The end dot (4dp) is larger than the start dot (3dp).
        drawCircle(c, 3.dp.toPx(), Offset(sx, sy))
        drawCircle(c, 4.dp.toPx(), Offset(ex, ey))
    }

    // 结构点锚点
    val ax = state.timeToX(p.structuralTime)
    // The anchor ring is drawn only when the structural time matches a bar.
    if (ax != null) {
        val ay = state.valueToY(p.structuralPrice)
        drawCircle(Color(0xFFE17B32), 8.dp.toPx(), Offset(ax, ay), style = Stroke(2.dp.toPx()))
    }
}
