package dzx.chan.client.chart.draw

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import app.chan.client.chart.indicator.PenPivotConfig
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.LineWidthType

// ==================== 笔结构绘制 ====================

/**
 * 绘制所有笔结构（包括子笔）
 */
fun DrawScope.drawPenPivots(
    shared: ChartSharedState,
    penConfig: PenPivotConfig,
) {
    val histories = shared.markets
    val penPivots = shared.chan.penPivots
    if (penPivots.isEmpty() || histories.isEmpty()) return

    val indexRange = shared.indexRange
    val scaleSpread = indexRange.priceMargin
    // The price mapping divides by this spread, so a zero or negative range would produce infinite
    // or flipped coordinates.
    if (scaleSpread <= 0.0) return

    val (startIdx, endIdx) = findVisibleRange(
        "penPivots",
        penPivots,
        indexRange,
        { barStartValue(it) },
        { barEndValue(it) }
    )
    // A start greater than the end means no pen overlaps the visible index range.
    if (startIdx > endIdx) return

    val spread = scaleSpread
    val marginTop = shared.marginTop
    val offsetX = marginTop.x
    val offsetY = marginTop.y
    val widthType: LineWidthType = shared.baseLineSizeType
    val candleWidth = widthType.width / 2
    val totalExtent = widthType.totalExtent
    val minPrice = indexRange.minPrice

    val borderStrokeWidth = with(this) { (penConfig.borderLineWidth.dp).toPx() }
    // Dashes are 6px on and 6px off, and are used only for unfinished pens.
    val dashPathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)

    val startXBase = offsetX + candleWidth
    // The plot height is scaled by the vertical zoom, so prices spread further apart when zoomed
    // in.
    val height = shared.chartSize.y * shared.zoom.y

    for (i in startIdx..endIdx) {
        val pivot = penPivots[i]

        val sIdx = pivot.startIndex
        val eIdx = pivot.endIndex
        // Skips pens whose bar indices fall outside the loaded markets or run backwards.
        if (sIdx < 0 || eIdx >= histories.size || sIdx > eIdx) continue

        // X is the bar's centre, because candleWidth is half the bar width. With offsetX 10, width
        // 8 and totalExtent 12, bar 3 maps to 10 + 4 + 36 = 50.
        val x0 = startXBase + sIdx.toFloat() * totalExtent
        val x1 = startXBase + eIdx.toFloat() * totalExtent
        // Skips pens lying wholly left of 0 or right of the canvas. Pens that only partly overlap
        // are still drawn.
        if (x1 < 0f || x0 > size.width) continue

        // 笔的高低点计算
        val penHighPrice = pivot.high
        val penLowPrice = pivot.low

        // Maps price to Y with the top at the high end. With minPrice 100, spread 50 and height
        // 400, price 150 gives offsetY + 0, 125 gives offsetY + 200 and 100 gives offsetY + 400.
        val penTopY = offsetY + (height * (1 - (penHighPrice - minPrice) / spread)).toFloat()
        val penBottomY = offsetY + (height * (1 - (penLowPrice - minPrice) / spread)).toFloat()

        // 先画子笔
        val childPivots = pivot.children
        // When children exist, the parent gets only an outline and no fill, so it does not cover
        // the children's fills.
        if (childPivots.isNotEmpty()) {
            for (subPivot in childPivots) {
                val sx0 = startXBase + subPivot.startIndex.toFloat() * totalExtent
                val sx1 = startXBase + subPivot.endIndex.toFloat() * totalExtent

                val subHighY = offsetY + (height * (1 - (subPivot.high - minPrice) / spread)).toFloat()
                val subLowY = offsetY + (height * (1 - (subPivot.low - minPrice) / spread)).toFloat()

                // 子笔边框
                drawRect(
                    color = penConfig.borderColor,
                    topLeft = Offset(sx0, subHighY),
                    size = Size(sx1 - sx0, subLowY - subHighY),
                    style = Stroke(width = borderStrokeWidth, pathEffect = if (subPivot.isFinished) null else dashPathEffect)
                )
                // 子笔填充
                val subFillColor = if (subPivot.isFinished) penConfig.color else penConfig.color.copy(alpha = penConfig.color.alpha * 0.45f)
                // The fill is drawn after the border, so it paints over the inner half of the
                // centred stroke.
                drawRect(
                    color = subFillColor,
                    topLeft = Offset(sx0, subHighY),
                    size = Size(sx1 - sx0, subLowY - subHighY)
                )
            }

            // 再画总笔的包围框
            drawRect(
                color = penConfig.borderColor,
                topLeft = Offset(x0, penTopY),
                size = Size(x1 - x0, penBottomY - penTopY),
                style = Stroke(width = borderStrokeWidth, pathEffect = if (pivot.isFinished) null else dashPathEffect)
            )
        } else {
            // 如果没有子笔，则按普通笔画
            drawRect(
                color = penConfig.borderColor,
                topLeft = Offset(x0, penTopY),
                size = Size(x1 - x0, penBottomY - penTopY),
                style = Stroke(width = borderStrokeWidth, pathEffect = if (pivot.isFinished) null else dashPathEffect)
            )
            // Unfinished pens use 45% of the configured alpha, so alpha 0.8 becomes 0.36.
            val fillColor = if (pivot.isFinished) penConfig.color else penConfig.color.copy(alpha = penConfig.color.alpha * 0.45f)
            drawRect(
                color = fillColor,
                topLeft = Offset(x0, penTopY),
                size = Size(x1 - x0, penBottomY - penTopY)
            )
        }
    }
}

/**
 * 绘制单个笔结构高亮
 */
fun DrawScope.drawPenPivot(
    shared: ChartSharedState,
    penConfig: PenPivotConfig,
    coord: PenPivotCoordinate,
) {
    val histories = shared.markets
    val penPivots = shared.chan.penPivots
    if (penPivots.isEmpty() || histories.isEmpty() || coord.index !in penPivots.indices) return
    val indexRange = shared.indexRange
    val scaleSpread = indexRange.priceMargin
    if (scaleSpread <= 0.0) return

    val marginTop = shared.marginTop
    val offsetX = marginTop.x
    val offsetY = marginTop.y
    val widthType: LineWidthType = shared.baseLineSizeType
    val candleWidth = widthType.width / 2
    val totalExtent = widthType.totalExtent
    val minPrice = indexRange.minPrice

    val borderStrokeWidth = with(this) { penConfig.borderLineWidth.dp.toPx() }
    val dashPathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)

    val startXBase = offsetX + candleWidth
    val height = shared.chartSize.y * shared.zoom.y

    var pivot = penPivots[coord.index]
    // A non-null childIndex highlights that child instead of the top-level pen. An invalid child
    // index draws nothing.
    if (coord.childIndex != null) {
        val pivots = pivot.children
        if (coord.childIndex !in pivots.indices) return
        pivot = pivots[coord.childIndex]
    }

    val sIdx = pivot.startIndex
    val eIdx = pivot.endIndex
    if (sIdx < 0 || eIdx >= histories.size || sIdx > eIdx) return

    val x0 = startXBase + sIdx.toFloat() * totalExtent
    val x1 = startXBase + eIdx.toFloat() * totalExtent
    if (x1 < 0f || x0 > size.width) return

    val penHighPrice = pivot.high
    val penLowPrice = pivot.low
    val penTopY = offsetY + (height * (1 - (penHighPrice - minPrice) / scaleSpread)).toFloat()
    val penBottomY = offsetY + (height * (1 - (penLowPrice - minPrice) / scaleSpread)).toFloat()

    if (!coord.isExpanded) {
        // The highlight sits 1px outside the pen and is 2px thicker than the normal border, so it
        // shows around the regular outline.
        drawRect(
            color = penConfig.borderColor,
            topLeft = Offset(x0 - 1, penTopY - 1),
            size = Size(x1 - x0 + 1, penBottomY - penTopY + 1),
            style = Stroke(width = borderStrokeWidth + 2, pathEffect = if (pivot.isFinished) null else dashPathEffect)
        )
    } else {
        drawRect(
            color = penConfig.borderColor,
            topLeft = Offset(x0 - 1, penTopY - 1),
            size = Size(x1 - x0 + 1, penBottomY - penTopY + 1),
            style = Stroke(width = borderStrokeWidth + 2, pathEffect = if (pivot.isFinished) null else dashPathEffect)
        )
    }
}
