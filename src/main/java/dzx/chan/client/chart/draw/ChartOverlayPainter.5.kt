package dzx.chan.client.chart.draw

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import app.chan.client.chart.indicator.SegmentConfig
import app.chan.client.chart.model.ChartSharedState
import dzx.chan.client.enum.MarketDirection
import dzx.chan.client.ext.format.formatNumber
import app.chan.client.mobile.drawText

object ChartOverlayPainter {
    fun DrawScope.drawSegments(
        chart: ChartSharedState,
        measurer: TextMeasurer,
        segmentConfig: SegmentConfig,
        xSegmentLabelColor: Color,
        drawTextLabel: Boolean,
    ) {
        val markets = chart.markets
        val segments = chart.chan.segments
        if (segments.isEmpty() || markets.isEmpty()) return
        val pens = if (drawTextLabel && segmentConfig.textLabelVisible) chart.chan.pens else emptyList()
        val indexRange = chart.indexRange
        val marginPrice = indexRange.priceMargin
        // Guards the division by marginPrice in every y calculation.
        if (marginPrice <= 0.0) return
        val offsetPrice = indexRange.minPrice
        val size = chart.chartSize
        val zoom = chart.zoom
        val availableHeight = size.height * zoom.height
        val visibleRange = findVisibleRange(
            "segments",
            segments,
            indexRange,
            { segmentStartOrdinal(it) },
            { segmentEndOrdinal(it) },
        )
        val (fromIndex, toIndex) = visibleRange
        if (fromIndex > toIndex) return
        val awareSize = chart.marginTop
        val baseLineType = chart.baseLineSizeType
        // Half a bar width is added so points land on bar centres. Each index then advances by
        // totalExtent.
        val offsetX = awareSize.x + baseLineType.width / 2
        val offsetY = awareSize.y
        val stepWidth = baseLineType.totalExtent
        val path = Path()
        val strokeWidth = dpToPx(segmentConfig.lineWidth)
        var hasPoint = false
        var lastX = 0f
        var lastY = 0f
        for (segmentIndex in fromIndex..toIndex) {
            val segment = segments[segmentIndex]
            val segmentStart = segment.startIndex
            val segmentEnd = segment.endIndex
            // Skips segments whose indices fall outside markets or are reversed, so the market
            // lookups below cannot go out of bounds.
            if (segmentStart < 0 || segmentEnd >= markets.size || segmentStart > segmentEnd) continue
            // Only the first drawable segment sets the path's start point. Each later segment
            // continues from the previous end, so consecutive segments form one chain.
            if (!hasPoint) {
                val startX = offsetX + segmentStart * stepWidth
                val startY = if (segment.direction == MarketDirection.UP) {
                    // UP segments start at the bar's low and end at its high, and DOWN segments
                    // the reverse. Y is flipped so higher prices sit higher. With minPrice 100,
                    // margin 50, low 125 and height 200, the point is (1 - 0.5) * 200 = 100 px
                    // below offsetY.
                    offsetY + ((1 - (markets[segmentStart].low - offsetPrice) / marginPrice) * availableHeight).toFloat()
                } else {
                    offsetY + ((1 - (markets[segmentStart].high - offsetPrice) / marginPrice) * availableHeight).toFloat()
                }
                lastX = startX
                lastY = startY
                path.moveTo(startX, startY)
                hasPoint = true
            }
            val endX = offsetX + segmentEnd * stepWidth
            val endY = if (segment.direction == MarketDirection.UP) {
                offsetY + ((1 - (markets[segmentEnd].high - offsetPrice) / marginPrice) * availableHeight).toFloat()
            } else {
                offsetY + ((1 - (markets[segmentEnd].low - offsetPrice) / marginPrice) * availableHeight).toFloat()
            }
            // Confirmed, finished segments join the one solid path drawn after the loop. Any other
            // segment is drawn right away as its own dashed line from lastX/lastY.
            if (segment.confirmed && segment.finished) {
                path.lineTo(endX, endY)
                // A pen ending at the same index with the same price already carries this label.
                val pen = pens.getOrNull(pens.binarySearch { compareValues(it.endInclusiveIndex, segmentEnd) })
                val hasMatchingPen = pen != null &&
                    pen.finished && pen.confirmed && pen.direction == segment.direction &&
                    pen.endPrice == segment.endPrice
                if (segmentConfig.textLabelVisible && !hasMatchingPen) {
                    val labelText = segment.endPrice.formatNumber(2)
                    val result = measurer.measure(
                        text = labelText,
                        style = TextStyle(
                            color = xSegmentLabelColor,
                            fontSize = 11.sp,
                        )
                    )
                    drawText(
                        measureResult = result,
                        topLeft = Offset(
                            x = endX,
                            y = if (segment.direction == MarketDirection.UP) endY - result.size.height else endY
                        )
                    )
                }
                lastX = endX
                lastY = endY
                continue
            }
            // Unconfirmed segments are faded to 55% alpha with a sparser 3/6 dash. Confirmed but
            // unfinished ones get a 5/5 dash.
            val segmentColor = if (!segment.confirmed) {
                segmentConfig.color.copy(alpha = segmentConfig.color.alpha * 0.55f)
            } else {
                segmentConfig.color
            }
            val pathEffect = if (!segment.confirmed) {
                PathEffect.dashPathEffect(floatArrayOf(3f, 6f), 0f)
            } else {
                PathEffect.dashPathEffect(floatArrayOf(5f, 5f), 0f)
            }
            drawLine(
                color = segmentColor,
                start = Offset(lastX, lastY),
                end = Offset(endX, endY),
                strokeWidth = strokeWidth,
                pathEffect = pathEffect
            )
            lastX = endX
            lastY = endY
        }
        if (!path.isEmpty) {
            drawPath(
                path = path,
                color = segmentConfig.color,
                style = Stroke(width = strokeWidth)
            )
        }
    }

    fun DrawScope.drawSegmentCoordinate(
        chart: ChartSharedState,
        segmentConfig: SegmentConfig,
        xIndex: Int,
    ) {
        val clickedSegment = findSegmentCoordinate(chart, xIndex) ?: return
        val baseColor = segmentConfig.color
        val color = if (!clickedSegment.isConfirmed) baseColor.copy(alpha = baseColor.alpha * 0.78f) else baseColor
        val start = clickedSegment.start
        val end = clickedSegment.end
        val offsetPx = 1f
        val p0 = Offset(start.x - offsetPx, start.y - offsetPx)
        val p1 = Offset(end.x + offsetPx, end.y + offsetPx)
        // The highlight is 2 dp wider than the normal segment line, so it shows around the segment
        // drawn beneath it.
        val lineWidth = dpToPx(segmentConfig.lineWidth + 2).toFloat()
        val isConfirmed = clickedSegment.isConfirmed
        val pathEffect = when {
            !isConfirmed -> PathEffect.dashPathEffect(floatArrayOf(3f, 6f), 0f)
            !clickedSegment.isFinished -> PathEffect.dashPathEffect(floatArrayOf(5f, 5f), 0f)
            else -> null
        }
        drawLine(
            color = color,
            start = p0,
            end = p1,
            strokeWidth = lineWidth,
            pathEffect = pathEffect
        )
    }

}
