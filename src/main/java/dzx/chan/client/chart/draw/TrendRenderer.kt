/*
 * Turns the kernel's trend list into straight screen lines with short text labels on a Compose
 * canvas. drawTrendLines walks state.chan.trends and skips trends outside state.indexRange, plus
 * unfinished ones unless config.showDeveloping is set. It draws finished trends solid with round
 * caps and developing ones dashed, then optionally adds a label built by describeTrend.
 * buildTrendPoints applies the same filters but tags each coordinate with the trend's position in
 * the full list, which drawHighlight uses to redraw one trend thicker. Both paths map index and
 * price to pixels the same way.
 */
package dzx.chan.client.chart.draw

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.chan.client.chart.indicator.TrendConfig
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.mobile.drawText
import chan.kernel.ChanMovementKind
import chan.kernel.Trend
import trading.chan.client.chart.coordinate.TrendCoordinate

object TrendRenderer {
/**
 * Joins movement kind, center count, state and an optional crossing count with " · ". For example,
 * a confirmed, finished UP trend with 2 centers and no crossings yields "上涨 · 2枢 · 结构确认".
 */
fun describeTrend(trend: Trend): String {
    val movement = when (trend.type) {
        ChanMovementKind.UNCLASSIFIED -> "走势待分类"
        ChanMovementKind.CONSOLIDATION -> "盘整"
        ChanMovementKind.UP -> "上涨"
        ChanMovementKind.DOWN -> "下跌"
        ChanMovementKind.EXPANSION -> "中枢扩张"
    }
    // An unconfirmed trend reports the candidate text even when finished; only trends that are
    // both confirmed and finished reach the last branch.
    val state = when {
        !trend.confirmed -> "候选"
        !trend.finished -> "发展中"
        else -> "结构确认"
    }
    val crossing = if (trend.crossingCenterCount > 0) " · ${trend.crossingCenterCount}跨走势" else ""
    return "$movement · ${trend.centers.size}枢 · $state$crossing"
}

/**
 * Coordinates keep the trend's index in the unfiltered trends list, so a caller can map a hit back
 * with getOrNull.
 */
fun buildTrendPoints(
    state: ChartSharedState,
    config: TrendConfig
): List<TrendCoordinate> {
    if (!config.visible || state.indexRange.priceMargin <= 0) return emptyList()

    return state.chan.trends.mapIndexedNotNull { index, trend ->
        if (!config.showDeveloping && !trend.finished) return@mapIndexedNotNull null
        // A trend is kept if any part of it touches the visible range: with range 100..200, a
        // trend spanning 90..105 stays, while one spanning 201..250 is dropped.
        if (trend.endIndex < state.indexRange.first || trend.startIndex > state.indexRange.last) {
            return@mapIndexedNotNull null
        }

        val start = toPixelOffsetAlt(state, trend.startIndex, trend.startPrice)
        val end = toPixelOffsetAlt(state, trend.endIndex, trend.endPrice)
        TrendCoordinate(start = start, end = end, index = index)
    }
}

fun drawTrendLines(
    scope: DrawScope,
    state: ChartSharedState,
    measurer: TextMeasurer,
    config: TrendConfig,
    textColor: Color
) {
    if (!config.visible || state.indexRange.priceMargin <= 0) return
    if (scope.size.width <= 0f || scope.size.height <= 0f) return

    // Only the most recently drawn label is remembered, so overlap is tested against that one
    // label, not against every earlier one.
    var lastLabelBounds: Rect? = null
    val labelPadding = with(scope) { 4.dp.toPx() }

    state.chan.trends.forEach { trend ->
        if (trend.endIndex < state.indexRange.first || trend.startIndex > state.indexRange.last) {
            return@forEach
        }
        if (!config.showDeveloping && !trend.finished) return@forEach

        val start = toPixelOffset(state, trend.startIndex, trend.startPrice)
        val end = toPixelOffset(state, trend.endIndex, trend.endPrice)

        // Finished trends are solid with round caps; developing ones are dashed, 8dp on and 5dp
        // off.
        scope.drawLine(
            color = config.color,
            start = start,
            end = end,
            strokeWidth = with(scope) { config.lineWidth.dp.toPx() },
            cap = if (trend.finished) StrokeCap.Round else StrokeCap.Butt,
            pathEffect = if (trend.finished) {
                null
            } else {
                PathEffect.dashPathEffect(floatArrayOf(
                    with(scope) { 8.dp.toPx() },
                    with(scope) { 5.dp.toPx() }
                ), 0f)
            }
        )

        if (config.showLabels) {
            val measuredLayoutResult = measurer.measure(
                text = describeTrend(trend),
                style = TextStyle(color = textColor, fontSize = 11.sp)
            )
            // Both size checks guarantee that each coerceIn range below has max >= min; coerceIn
            // throws when min exceeds max.
            if (measuredLayoutResult.size.width + labelPadding * 2 > scope.size.width) {
                return@forEach
            }
            if (measuredLayoutResult.size.height + labelPadding * 2 > scope.size.height) {
                return@forEach
            }
            // This centers the text on the line's horizontal midpoint: with start.x 100, end.x 300
            // and text width 60, x is 170, then clamped to the padded canvas.
            val labelX = ((start.x + end.x - measuredLayoutResult.size.width) / 2f)
                .coerceIn(labelPadding, scope.size.width - measuredLayoutResult.size.width - labelPadding)
            // This lifts the text above the midpoint by its height plus padding: with mid y 200,
            // height 20 and padding 4, y is 176.
            val labelY = (((start.y + end.y) / 2f) - measuredLayoutResult.size.height - labelPadding)
                .coerceIn(labelPadding, scope.size.height - measuredLayoutResult.size.height - labelPadding)
            // The padded box serves both as the tinted background and as the area checked for
            // overlap.
            val labelBounds = Rect(
                labelX - labelPadding,
                labelY - labelPadding,
                labelX + measuredLayoutResult.size.width + labelPadding,
                labelY + measuredLayoutResult.size.height + labelPadding
            )

            // A label that overlaps the previously drawn one is skipped.
            if (lastLabelBounds == null || !lastLabelBounds!!.overlaps(labelBounds)) {
                scope.drawRoundRect(
                    color = config.color.copy(alpha = 0.16f),
                    topLeft = labelBounds.topLeft,
                    size = labelBounds.size,
                    cornerRadius = CornerRadius(
                        with(scope) { 3.dp.toPx() }
                    )
                )
                scope.drawText(measuredLayoutResult, topLeft = Offset(labelX, labelY))
                // The bounds are recorded only when drawn, so a skipped label never blocks the one
                // after it.
                lastLabelBounds = labelBounds
            }
        }
    }
}

/**
 * Here index means the position in state.chan.trends. Nothing is drawn if that trend is filtered
 * out or off-screen. The highlight is 2dp thicker than the normal line.
 */
fun drawHighlight(
    scope: DrawScope,
    state: ChartSharedState,
    config: TrendConfig,
    index: Int
) {
    // The full coordinate list is rebuilt on every call just to find one entry.
    val highlighted = buildTrendPoints(state, config).firstOrNull { it.index == index } ?: return
    val trend = state.chan.trends.getOrNull(index) ?: return
    scope.drawLine(
        color = config.color,
        start = highlighted.start,
        end = highlighted.end,
        strokeWidth = with(scope) { (config.lineWidth + 2).dp.toPx() },
        cap = if (trend.finished) StrokeCap.Round else StrokeCap.Butt,
        pathEffect = if (trend.finished) {
            null
        } else {
            PathEffect.dashPathEffect(floatArrayOf(
                with(scope) { 8.dp.toPx() },
                with(scope) { 5.dp.toPx() }
            ), 0f)
        }
    )
}

/**
 * x is the center of the index's slot: index 10, totalExtent 12, offset.x -50 and width 8 give 120
 * - 50 + 4 = 74.
 */
private fun toPixelOffset(state: ChartSharedState, index: Int, price: Double): Offset {
    val x = index * state.lineSize.totalExtent + state.offset.x + state.lineSize.width / 2f
    val y = state.valueToY(price)
    return Offset(x, y)
}

/**
 * This uses the same formula as toPixelOffset, so highlight endpoints land exactly on the drawn
 * lines.
 */
private fun toPixelOffsetAlt(state: ChartSharedState, index: Int, price: Double): Offset {
    val x = index * state.lineSize.totalExtent + state.offset.x + state.lineSize.width / 2f
    val y = state.valueToY(price)
    return Offset(x, y)
}
}
