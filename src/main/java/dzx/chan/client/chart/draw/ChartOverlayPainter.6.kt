package dzx.chan.client.chart.draw

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate
import app.chan.client.chart.indicator.SegmentPivotConfig
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.mobile.drawText

object ChartOverlayPainter {

    /**
     * 绘制线段中枢框：每个中枢画边框和填充，未完成的用虚线边框和更淡的填充；有子中枢时填充画在子中枢上；跨走势的中枢上方标注文字。
     */
    fun drawSegmentPivots(
        scope: DrawScope,
        state: ChartSharedState,
        config: SegmentPivotConfig,
        measurer: TextMeasurer?,
        crossTrendTextColor: Color,
    ) {
        val segments = state.chan.segmentPivots
        val markets = state.markets
        if (segments.isEmpty() || markets.isEmpty()) return
        val indexRange = state.indexRange
        val priceMargin = indexRange.getPriceMargin()
        // A zero or negative price span would divide by zero or flip the y mapping.
        if (priceMargin <= 0.0) return
        // Vertical pixel span used for prices: chart height times the vertical zoom.
        val endIndex = (state.chartSize.height * state.zoom.height).toFloat()

        val (visibleStart, visibleEnd) = findVisibleRange(
            label = "segmentPivots",
            items = segments,
            range = indexRange,
            startOf = { barStartOrdinal(it) },
            endOf = { barEndOrdinal(it) },
        )
        // An empty visible range comes back with its start past its end.
        if (visibleStart > visibleEnd) return

        val marginLeft = state.marginTop.x
        val marginTop = state.marginTop.y
        val lineSize = state.getBaseLineSizeType()
        val barWidth = lineSize.width / 2
        val barSpacing = lineSize.totalExtent
        val minPrice = indexRange.getMinPrice()
        val borderStrokeWidth = with(scope) { (config.borderLineWidth + 0f).dp.toPx() }
        // Unfinished borders are dashed: 6 px on, 6 px off.
        val unfinishedDash = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
        val barAreaStartLocal = (marginLeft + barWidth).toFloat()

        for (i in visibleStart..visibleEnd) {
            val pivot = segments[i]
            val startBarIndex = pivot.startIndex
            val endBarIndex = pivot.endIndex
            // Pivots whose bar indices fall outside markets, or are reversed, are skipped.
            if (startBarIndex < 0 || endBarIndex >= markets.size || startBarIndex > endBarIndex) continue
            // x is the bar centre: index × barSpacing + marginLeft + width/2. For example, with
            // spacing 10, marginLeft 20 and width 6, bar 5 gives 73.
            val boxLeft = startBarIndex * barSpacing + barAreaStartLocal
            val boxRight = endBarIndex * barSpacing + barAreaStartLocal
            // Boxes lying wholly left or right of the canvas are not drawn.
            if (boxRight < 0f || boxLeft > scope.size.width) continue
            // Maps price to y. The minimum price lands at the bottom (endIndex) and the top of the
            // margin lands at 0. For example, with endIndex 400, minPrice 100, priceMargin 50 and
            // high 140: 400 × (1 − 0.8) = 80, plus marginTop.
            val boxTop = (endIndex * (1 - (pivot.high - minPrice) / priceMargin)).toFloat() + marginTop
            val boxBottom = (endIndex * (1 - (pivot.low - minPrice) / priceMargin)).toFloat() + marginTop

            if (pivot.crossesTrendBoundary && measurer != null) {
                val label = "跨走势"
                val textStyle = TextStyle(
                    color = crossTrendTextColor,
                    fontSize = 11.sp,
                )
                val textLayoutResult = measurer.measure(text = label, style = textStyle)
                if (textLayoutResult.size.width < scope.size.width && textLayoutResult.size.height < scope.size.height) {
                    // coerceIn needs its minimum no larger than its maximum, so the size check
                    // above must run first.
                    val textX = boxLeft.coerceIn(0f, scope.size.width - textLayoutResult.size.width)
                    // The label sits 2 dp above the box top and is clamped so it stays inside the
                    // canvas.
                    val textY = (boxTop - textLayoutResult.size.height - with(scope) { 2.dp.toPx() })
                        .coerceIn(0f, scope.size.height - textLayoutResult.size.height)
                    scope.drawText(
                        textLayoutResult,
                        topLeft = Offset(textX, textY)
                    )
                }
            }

            val children = pivot.children
            // With children, only the children get fills. The parent gets a border and no fill.
            if (children.isNotEmpty()) {
                for (child in children) {
                    val childStart = child.startIndex
                    val childEnd = child.endIndex
                    val childLeft = childStart * barSpacing + barAreaStartLocal
                    val childRight = childEnd * barSpacing + barAreaStartLocal
                    val childTop = (endIndex * (1 - (child.high - minPrice) / priceMargin)).toFloat() + marginTop
                    val childBottom = (endIndex * (1 - (child.low - minPrice) / priceMargin)).toFloat() + marginTop
                    scope.drawRect(
                        color = config.borderColor,
                        topLeft = Offset(childLeft, childTop),
                        size = Size(childRight - childLeft, childBottom - childTop),
                        style = Stroke(width = borderStrokeWidth, pathEffect = if (child.finished) null else unfinishedDash)
                    )
                    // An unfinished fill keeps 45% of the configured alpha. For example, an alpha
                    // of 0.4 becomes 0.18.
                    scope.drawRect(
                        color = if (child.finished) config.color else config.color.copy(alpha = config.color.alpha * 0.45f),
                        topLeft = Offset(childLeft, childTop),
                        size = Size(childRight - childLeft, childBottom - childTop),
                    )
                }
                // The parent border is drawn after the child fills so it stays visible over them.
                scope.drawRect(
                    color = config.borderColor,
                    topLeft = Offset(boxLeft, boxTop),
                    size = Size(boxRight - boxLeft, boxBottom - boxTop),
                    style = Stroke(width = borderStrokeWidth, pathEffect = if (pivot.finished) null else unfinishedDash)
                )
            } else {
                // The border is drawn first and the fill second, so the fill covers the inner half
                // of the stroke.
                scope.drawRect(
                    color = config.borderColor,
                    topLeft = Offset(boxLeft, boxTop),
                    size = Size(boxRight - boxLeft, boxBottom - boxTop),
                    style = Stroke(width = borderStrokeWidth, pathEffect = if (pivot.finished) null else unfinishedDash)
                )
                scope.drawRect(
                    color = if (pivot.finished) config.color else config.color.copy(alpha = config.color.alpha * 0.45f),
                    topLeft = Offset(boxLeft, boxTop),
                    size = Size(boxRight - boxLeft, boxBottom - boxTop),
                )
            }
        }
    }

    /**
     * 绘制选中中枢（或其子中枢）的加粗边框。
     */
    fun drawSelectedPivot(
        scope: DrawScope,
        state: ChartSharedState,
        config: SegmentPivotConfig,
        selection: SegmentPivotCoordinate,
    ) {
        val segments = state.chan.segmentPivots
        val markets = state.markets
        if (segments.isEmpty() || markets.isEmpty()) return
        val index = selection.index
        // A stale selection index draws nothing.
        if (index !in segments.indices) return
        val indexRange = state.indexRange
        val priceMargin = indexRange.getPriceMargin()
        if (priceMargin <= 0.0) return
        val endIndex = (state.chartSize.height * state.zoom.height).toFloat()
        val marginLeft = state.marginTop.x
        val marginTop = state.marginTop.y
        val lineSize = state.getBaseLineSizeType()
        val barWidth = lineSize.width / 2
        val barSpacing = lineSize.totalExtent
        val minPrice = indexRange.getMinPrice()
        val selectedStrokeWidth = with(scope) { (config.borderLineWidth + 0f).dp.toPx() }
        val unfinishedDash = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
        val barAreaStartLocal = (marginLeft + barWidth).toFloat()

        val pivot = segments[index]
        val drawPivot = if (selection.childIndex != null) {
            val children = pivot.children
            // A child index outside the pivot's children draws nothing.
            if (selection.childIndex !in children.indices) return
            children[selection.childIndex]
        } else {
            pivot
        }
        val pivotStartIdx = drawPivot.startIndex
        val pivotEndIdx = drawPivot.endIndex
        if (pivotStartIdx < 0 || pivotEndIdx >= markets.size || pivotStartIdx > pivotEndIdx) return
        val left = pivotStartIdx * barSpacing + barAreaStartLocal
        val right = pivotEndIdx * barSpacing + barAreaStartLocal
        if (right < 0f || left > scope.size.width) return
        val top = (endIndex * (1 - (drawPivot.high - minPrice) / priceMargin)).toFloat() + marginTop
        val bottom = (endIndex * (1 - (drawPivot.low - minPrice) / priceMargin)).toFloat() + marginTop
        if (!selection.isExpanded) {
            // The box is widened by 1 px at the left and top, and the stroke is 2 px thicker than
            // the normal border.
            scope.drawRect(
                color = config.borderColor,
                topLeft = Offset(left - 1.toFloat(), top - 1.toFloat()),
                size = Size(right - left + 1.toFloat(), bottom - top + 1.toFloat()),
                style = Stroke(width = selectedStrokeWidth + 2, pathEffect = if (drawPivot.finished) null else unfinishedDash)
            )
        } else {
            scope.drawRect(
                color = config.borderColor,
                topLeft = Offset(left - 1.toFloat(), top - 1.toFloat()),
                size = Size(right - left + 1.toFloat(), bottom - top + 1.toFloat()),
                style = Stroke(width = selectedStrokeWidth + 2, pathEffect = if (drawPivot.finished) null else unfinishedDash)
            )
        }
    }

}
