package dzx.chan.client.chart.draw

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import trading.chan.client.chart.coordinate.PenCoordinate
import trading.chan.client.chart.coordinate.SegmentCoordinate
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.IndexRange
import app.chan.client.chart.model.Segment
import dzx.chan.client.enum.MarketDirection

object ChartOverlayPainter {

    private val partialPivotColor = Color(0xFF5B5CE2)

    /**
     * 绘制网格线。
     * 竖线按K线索引对齐，间隔约 gridSpacing 像素；无可用K线时按宽度均分。
     */
    fun drawGridLines(
        scope: DrawScope,
        state: ChartSharedState,
        gridColor: Color,
        lineWidth: Float = scope.size.width,
        lineCount: Int,
        gridSpacing: Float = 180f
    ) {
        if (scope.size.width <= 0f || scope.size.height <= 0f) return
        if (lineCount < 2) return
        // A non-positive lineWidth means the full width. Otherwise lines stop at lineWidth, capped
        // at the scope width.
        val endX = lineWidth.takeIf { it > 0f }
            ?.coerceAtMost(scope.size.width)
            ?: scope.size.width

        // === 水平网格线（均分）===
        for (i in 0 until lineCount) {
            // Using lineCount - 1 intervals puts the first line at the top and the last at the
            // bottom. lineCount < 2 is rejected above, which avoids dividing by zero.
            val y = scope.size.height * i / (lineCount - 1)
            scope.drawLine(
                color = gridColor,
                start = Offset(0f, y),
                end = Offset(endX, y),
                strokeWidth = 1f
            )
        }

        val step = state.baseLineSizeType.step()
        val marketCount = state.markets.size
        if (step <= 0f || marketCount <= 0 || state.indexRange.first >= state.indexRange.last) {
            // This falls back to evenly spaced lines with 4 to 12 intervals. An endX of 1000 gives
            // 5 intervals and lines at 0, 200, … 1000.
            val verticalLineCount = (endX / gridSpacing).toInt().coerceIn(4, 12)
            for (i in 0..verticalLineCount) {
                val x = endX * i / verticalLineCount
                scope.drawLine(
                    color = gridColor,
                    start = Offset(x, 0f),
                    end = Offset(x, scope.size.height),
                    strokeWidth = 1f
                )
            }
            return
        }

        val interval = (gridSpacing / step).toInt().coerceAtLeast(1)
        val firstVisibleIndex = state.indexRange.first.coerceIn(0, marketCount - 1)
        val lastVisibleIndex = state.indexRange.last.coerceAtMost(marketCount - 1)
        // The start is rounded down to a multiple of interval so lines stay on the same bars while
        // scrolling, then moved back one interval so a line at the left edge is still drawn. With
        // gridSpacing 180 and step 12, interval is 15, and a first visible index of 37 gives 30,
        // then 15.
        var startIndex = (firstVisibleIndex / interval) * interval
        startIndex -= interval
        startIndex = startIndex.coerceAtLeast(0)
        val endIndex = (lastVisibleIndex + interval).coerceAtMost(marketCount - 1)
        val offset = state.baseLineSizeType.barWidth() / 2f

        for (gridIndex in startIndex..endIndex step interval) {
            val x = state.marginTop.x + gridIndex * step + offset
            // Padding indices whose x falls outside 0..endX are not drawn.
            if (x < 0f || x > endX) continue
            scope.drawLine(
                color = gridColor,
                start = Offset(x, 0f),
                end = Offset(x, scope.size.height),
                strokeWidth = 1f
            )
        }
    }

    /**
     * 二分查找可见区间，返回当前 indexRange 下应绘制的完整覆盖区间；无可见项时返回 (-1, -2)。
     */
    private fun <T> findVisibleRange(
        layerName: String,
        items: List<T>,
        indexRange: IndexRange,
        startIndexOf: (T) -> Int,
        endIndexOf: (T) -> Int
    ): Pair<Int, Int> {
        fun emptyRange(): Pair<Int, Int> = Pair(-1, -2)
        if (items.isEmpty()) return emptyRange()

        val visibleFirst = indexRange.first
        val visibleLast = indexRange.last
        if (visibleFirst > visibleLast) return emptyRange()

        var low = 0
        var high = items.size
        // This finds the first item whose end index reaches the first visible index. Items must be
        // sorted by index for the binary search to hold.
        while (low < high) {
            val mid = (low + high) ushr 1
            if (endIndexOf(items[mid]) < visibleFirst) {
                low = mid + 1
            } else {
                high = mid
            }
        }
        val startIdx = low

        low = 0
        high = items.size
        // This finds one past the last item whose start index is at or before the last visible
        // index, so items that span either edge are included.
        while (low < high) {
            val mid = (low + high) ushr 1
            if (startIndexOf(items[mid]) <= visibleLast) {
                low = mid + 1
            } else {
                high = mid
            }
        }
        val endIdx = low - 1

        // When no item overlaps the range, startIdx exceeds endIdx and (-1, -2) is returned.
        // Callers detect this with startIdx > endIdx.
        return if (startIdx in 0..endIdx && startIdx in items.indices && endIdx in items.indices) {
            Pair(startIdx, endIdx)
        } else {
            emptyRange()
        }
    }

    private fun defaultMarkerSize(scope: DrawScope): Size =
        Size(scope.run { 40.dp.toPx() }, scope.run { 24.dp.toPx() })

    /**
     * X 坐标（中心）= marginTop.x + klineIndex * step + barWidth / 2
     * Y 坐标 = marginTop.y + chartHeight * zoom.height * (1 - (price - minLow) / priceMargin)
     */

    fun buildPenCoordinates(state: ChartSharedState): List<PenCoordinate> {
        val markets = state.markets
        val pens = state.chan.pens
        val indexRange = state.indexRange
        val priceMarket = indexRange.priceMargin
        // A non-positive priceMargin would divide by zero in the Y formula, so nothing is built.
        if (pens.isEmpty() || markets.isEmpty() || priceMarket <= 0.0) return emptyList()

        val (startIdx, endIdx) = findVisibleRange(
            layerName = "pens",
            items = pens,
            indexRange = indexRange,
            startIndexOf = { it.startIndex },
            endIndexOf = { it.endIndex }
        )
        if (startIdx > endIdx) return emptyList()

        val result = mutableListOf<PenCoordinate>()

        val chartHeight = state.chartSize.height
        // A price equal to minLow maps to marginY + zoomY, the bottom, and minLow + priceMargin
        // maps to marginY, the top.
        val zoomY = chartHeight * state.zoom.height
        val marginX = state.marginTop.x.toFloat()
        val marginY = state.marginTop.y.toFloat()
        val minLow = indexRange.minPrice

        val step = state.baseLineSizeType.step()
        val barHalfOffset = marginX + state.baseLineSizeType.barWidth() / 2

        var prevX = 0f
        var prevY = 0f
        var first = true

        var i = startIdx
        while (i <= endIdx) {
            val pen = pens[i]
            val s = pen.startIndex
            val e = pen.endIndex
            // Pens whose indices fall outside markets are skipped rather than read out of bounds.
            if (s < 0 || e >= markets.size || s > e) {
                i++
                continue
            }

            // Only the first drawn pen takes its start point from its own start bar. Every later
            // pen starts at the previous pen's end point, so the pens form one connected polyline
            // even when an invalid pen in between is skipped.
            if (first) {
                prevX = s * step + barHalfOffset
                // An UP pen runs from the start bar's low to the end bar's high, and a DOWN pen
                // runs from high to low.
                prevY = if (pen.direction == MarketDirection.UP) {
                    marginY + (zoomY * (1.0f - (markets[s].low - minLow) / priceMarket)).toFloat()
                } else {
                    marginY + (zoomY * (1.0f - (markets[s].high - minLow) / priceMarket)).toFloat()
                }
                first = false
            }

            val curX = e * step + barHalfOffset
            val curY = if (pen.direction == MarketDirection.UP) {
                marginY + (zoomY * (1.0f - (markets[e].high - minLow) / priceMarket)).toFloat()
            } else {
                marginY + (zoomY * (1.0f - (markets[e].low - minLow) / priceMarket)).toFloat()
            }

            // The stored index is the position in state.chan.pens, not in the visible slice.
            result.add(PenCoordinate(Offset(prevX, prevY), Offset(curX, curY), i))

            prevX = curX
            prevY = curY
            i++
        }
        return result
    }

    fun buildSegmentCoordinates(state: ChartSharedState): List<SegmentCoordinate> {
        val markets = state.markets
        val segments = state.chan.segments
        val indexRange = state.indexRange
        val priceMarket = indexRange.priceMargin
        if (segments.isEmpty() || markets.isEmpty() || priceMarket <= 0.0) return emptyList()

        val (startIdx, endIdx) = findVisibleRange(
            layerName = "segments",
            items = segments,
            indexRange = indexRange,
            startIndexOf = Segment::startIndex,
            endIndexOf = Segment::endIndex
        )
        if (startIdx > endIdx) return emptyList()

        val result = mutableListOf<SegmentCoordinate>()

        val chartHeight = state.chartSize.height
        val zoomY = chartHeight * state.zoom.height
        val marginX = state.marginTop.x.toFloat()
        val marginY = state.marginTop.y.toFloat()
        val minLow = indexRange.minPrice

        val step = state.baseLineSizeType.step()
        val barHalfOffset = marginX + state.baseLineSizeType.barWidth() / 2

        var prevX = 0f
        var prevY = 0f
        var first = true

        var i = startIdx
        while (i <= endIdx) {
            val segment = segments[i]
            val s = segment.startIndex
            val e = segment.endIndex
            if (s < 0 || e >= markets.size || s > e) {
                i++
                continue
            }

            // Segments chain the same way as pens: each one starts where the previous drawn
            // segment ended.
            if (first) {
                prevX = s * step + barHalfOffset
                prevY = if (segment.direction == MarketDirection.UP) {
                    marginY + (zoomY * (1.0f - (markets[s].low - minLow) / priceMarket)).toFloat()
                } else {
                    marginY + (zoomY * (1.0f - (markets[s].high - minLow) / priceMarket)).toFloat()
                }
                first = false
            }

            val curX = e * step + barHalfOffset
            val curY = if (segment.direction == MarketDirection.UP) {
                marginY + (zoomY * (1.0f - (markets[e].high - minLow) / priceMarket)).toFloat()
            } else {
                marginY + (zoomY * (1.0f - (markets[e].low - minLow) / priceMarket)).toFloat()
            }

            result.add(
                SegmentCoordinate(
                    start = Offset(prevX, prevY),
                    end = Offset(curX, curY),
                    segmentIndex = i,
                    finished = segment.finished,
                    confirmed = segment.confirmed
                )
            )

            prevX = curX
            prevY = curY
            i++
        }
        return result
    }

}
