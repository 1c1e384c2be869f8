/*
 * Turns the shared chart state into Compose drawing and screen coordinates. The state holds market
 * bars, the pens, segments and pivots, buy and sell points, and interval nestings. Nearly every
 * layer maps a bar index to x = offset.x + index * totalExtent + width / 2, and a price to y =
 * offset.y + chartHeight * zoom.y * (1 - (price - minPrice) / priceMargin). Most layers first call
 * findVisibleRange to binary-search the slice of items overlapping indexRange, then skip items
 * whose bar indices fall outside markets. The build methods and collectPivots return coordinate
 * lists. The single-element highlight painters are reached through drawHighlights and the
 * PrimaryChartCoordinate.draw extension. drawIntervals and drawNestingMarkers report their
 * laid-out rectangles through callbacks.
 */
package dzx.chan.client.chart.draw

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import trading.chan.client.chart.coordinate.PenCoordinate
import trading.chan.client.chart.coordinate.*
import trading.chan.client.chart.coordinate.SegmentCoordinate
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.IndexRange
import app.chan.client.chart.model.Segment
import dzx.chan.client.enum.MarketDirection
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import app.chan.client.chart.indicator.CrosshairConfig
import dzx.chan.client.chart.enum.LineType
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.Pivot
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import app.chan.client.chart.indicator.PenConfig
import dzx.chan.client.ext.TechnicalIndicators
import app.chan.client.chart.indicator.PenPivotConfig
import app.chan.client.chart.indicator.SegmentConfig
import dzx.chan.client.ext.format.formatNumber
import app.chan.client.mobile.drawText
import app.chan.client.chart.indicator.SegmentPivotConfig
import androidx.compose.ui.geometry.CornerRadius
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.model.BuyPoint
import app.chan.client.chart.model.SellPoint
import trading.chan.client.chart.coordinate.IntervalNestingIconCoordinate
import androidx.compose.ui.text.font.FontWeight
import trading.chan.client.chart.coordinate.IntervalNestingLabelCoordinate
import trading.chan.client.chart.coordinate.RectCoordinate
import app.chan.client.chart.model.IntervalNestingHighlightType
import trading.chan.client.chart.coordinate.getBarIndex
import trading.chan.client.chart.coordinate.getCandleIndex
import app.chan.client.chart.model.ChartElementKind
import app.chan.client.chart.model.MarketData
import app.chan.client.chart.model.Pen

/**
 * Holds no per-chart state: every method reads what it needs from the ChartSharedState it is
 * given. The only members that are not methods are colour constants.
 */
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
        // An empty canvas has nothing to draw on. A lineCount below 2 would make the division by
        // lineCount - 1 below divide by zero.
        if (scope.size.width <= 0f || scope.size.height <= 0f) return
        if (lineCount < 2) return
        // A non-positive lineWidth falls back to the full canvas width, and a larger one is capped
        // to it. For example, lineWidth 0 on a 1000 px canvas gives endX 1000, and lineWidth 1200
        // also gives 1000.
        val endX = lineWidth.takeIf { it > 0f }
            ?.coerceAtMost(scope.size.width)
            ?: scope.size.width

        // === 水平网格线（均分）===
        for (i in 0 until lineCount) {
            // Spreads the lines evenly from the top edge to the bottom edge inclusive. For
            // example, lineCount 5 on a 400 px canvas gives y = 0, 100, 200, 300, 400.
            val y = scope.size.height * i / (lineCount - 1)
            scope.drawLine(
                color = gridColor,
                start = Offset(0f, y),
                end = Offset(endX, y),
                strokeWidth = 1f
            )
        }

        // step is the horizontal pitch of one bar, that is its width plus the gap, in pixels.
        val step = state.lineSize.totalExtent
        val marketCount = state.markets.size
        // Falls back to evenly spaced vertical lines when there is no bar pitch, no data, or the
        // visible range holds at most one bar, since bar-aligned spacing cannot be derived then.
        if (step <= 0f || marketCount <= 0 || state.indexRange.first >= state.indexRange.last) {
            // Example: endX 1000 and gridSpacing 180 give 5. The result is clamped to 4..12, and
            // the inclusive loop then draws 6 lines including both edges.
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

        // Converts the pixel spacing into a whole number of bars, at least 1. For example, a
        // spacing of 180 with a step of 12 gives a line every 15 bars, while a step of 200 gives a
        // line at every bar.
        val interval = (gridSpacing / step).toInt().coerceAtLeast(1)
        val firstVisibleIndex = state.indexRange.first.coerceIn(0, marketCount - 1)
        val lastVisibleIndex = state.indexRange.last.coerceAtMost(marketCount - 1)
        // Snapping to a multiple of interval keeps the lines on the same bar indices while
        // scrolling, so they move with the bars instead of jumping. For example, first 37 with
        // interval 15 snaps to 30.
        var startIndex = (firstVisibleIndex / interval) * interval
        // Starting one interval earlier, and ending one interval later below, lets lines just
        // outside the visible range be drawn when the offset brings them onto the canvas. The
        // clamps keep the indices inside markets. Continuing the example, 30 becomes 15.
        startIndex -= interval
        startIndex = startIndex.coerceAtLeast(0)
        val endIndex = (lastVisibleIndex + interval).coerceAtMost(marketCount - 1)
        // Adding half the bar width puts each line through the centre of its bar rather than its
        // left edge.
        val offset = state.lineSize.width / 2f

        for (gridIndex in startIndex..endIndex step interval) {
            val x = state.offset.x + gridIndex * step + offset
            // Lines pushed off either side by the offset are skipped, not clipped.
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
        // (-1, -2) is an empty pair: callers test first > second, and a for loop over -1..-2 runs
        // zero times.
        fun emptyRange(): Pair<Int, Int> = Pair(-1, -2)
        if (items.isEmpty()) return emptyRange()

        val visibleFirst = indexRange.first
        val visibleLast = indexRange.last
        // A reversed index range means nothing is visible.
        if (visibleFirst > visibleLast) return emptyRange()

        // Lower-bound search for the first item whose end index reaches the visible start. This
        // assumes end indices do not decrease along the list. Example: end indices [5, 12, 20, 31]
        // with visibleFirst 15 stop at position 2.
        var low = 0
        var high = items.size
        while (low < high) {
            // The unsigned shift gives the correct midpoint even when low + high exceeds
            // Int.MAX_VALUE.
            val mid = (low + high) ushr 1
            if (endIndexOf(items[mid]) < visibleFirst) {
                low = mid + 1
            } else {
                high = mid
            }
        }
        val startIdx = low

        // Second search finds the first item whose start index lies beyond visibleLast, then steps
        // back one to the last item starting inside the view. This assumes start indices do not
        // decrease along the list. Example: starts [0, 5, 12, 20] with visibleLast 18 end at low
        // 3, so endIdx is 2.
        low = 0
        high = items.size
        while (low < high) {
            val mid = (low + high) ushr 1
            if (startIndexOf(items[mid]) <= visibleLast) {
                low = mid + 1
            } else {
                high = mid
            }
        }
        val endIdx = low - 1

        // When no item both ends after the visible start and begins before the visible end,
        // startIdx exceeds endIdx and the empty pair is returned. For example, an empty list gives
        // startIdx 0 and endIdx -1.
        return if (startIdx in 0..endIdx && startIdx in items.indices && endIdx in items.indices) {
            Pair(startIdx, endIdx)
        } else {
            emptyRange()
        }
    }

    /**
     * Fixed 40 x 24 dp box shared by the interval nesting markers and drawPointMarker.
     */
    private fun defaultMarkerSize(scope: DrawScope): Size =
        Size(scope.run { 40.dp.toPx() }, scope.run { 24.dp.toPx() })

    /**
     * X 坐标（中心）= offset.x + klineIndex * step + barWidth / 2
     * Y 坐标 = offset.y + chartHeight * zoom.y * (1 - (price - minLow) / priceMargin)
     */

    fun buildPenCoordinates(state: ChartSharedState): List<PenCoordinate> {
        // Builds one PenCoordinate per valid visible pen. The pens are chained: every pen after
        // the first starts at the previous pen's computed end point, so the coordinates form a
        // continuous polyline. The returned index is the position in state.chan.pens, not a bar
        // index.
        val markets = state.markets
        val pens = state.chan.pens
        val indexRange = state.indexRange
        val priceMarket = indexRange.priceMargin
        // A zero or negative price span would divide by zero in the y mapping, so no coordinates
        // are produced.
        if (pens.isEmpty() || markets.isEmpty() || priceMarket <= 0.0) return emptyList()

        val (startIdx, endIdx) = findVisibleRange(
            layerName = "pens",
            items = pens,
            indexRange = indexRange,
            startIndexOf = { it.startIndex },
            endIndexOf = { it.endIndex }
        )
        // No pen overlaps the visible bar range.
        if (startIdx > endIdx) return emptyList()

        val result = mutableListOf<PenCoordinate>()

        val chartHeight = state.chartSize.height
        val zoomY = chartHeight * state.zoom.y
        val marginX = state.offset.x.toFloat()
        val marginY = state.offset.y.toFloat()
        val minLow = indexRange.minPrice

        val step = state.lineSize.totalExtent
        // barHalfOffset folds the horizontal offset and half a bar width together, so x is just
        // index * step + barHalfOffset.
        val barHalfOffset = marginX + state.lineSize.width / 2

        // prevX and prevY carry the previous end point; first marks that no start point has been
        // fixed yet.
        var prevX = 0f
        var prevY = 0f
        var first = true

        var i = startIdx
        while (i <= endIdx) {
            val pen = pens[i]
            val s = pen.startIndex
            val e = pen.endIndex
            // Pens whose bar indices are negative, reversed, or past the data are skipped. The
            // chain continues from the last valid end point, so the next valid pen starts there.
            if (s < 0 || e >= markets.size || s > e) {
                i++
                continue
            }

            // Only the first valid pen computes its own start point. An up pen starts at its start
            // bar's low and a down pen at its high. Example: minLow 100, priceMargin 50, height
            // 400, zoom 1 and offset.y 0 put a low of 110 at 400 * (1 - 0.2) = 320.
            if (first) {
                prevX = s * step + barHalfOffset
                prevY = if (pen.direction == MarketDirection.UP) {
                    marginY + (zoomY * (1.0f - (markets[s].low - minLow) / priceMarket)).toFloat()
                } else {
                    marginY + (zoomY * (1.0f - (markets[s].high - minLow) / priceMarket)).toFloat()
                }
                first = false
            }

            // An up pen ends at its end bar's high and a down pen at its low, which is the
            // extremum the pen moves toward.
            val curX = e * step + barHalfOffset
            val curY = if (pen.direction == MarketDirection.UP) {
                marginY + (zoomY * (1.0f - (markets[e].high - minLow) / priceMarket)).toFloat()
            } else {
                marginY + (zoomY * (1.0f - (markets[e].low - minLow) / priceMarket)).toFloat()
            }

            result.add(PenCoordinate(Offset(prevX, prevY), Offset(curX, curY), i))

            prevX = curX
            prevY = curY
            i++
        }
        return result
    }

    /**
     * Same chaining as buildPenCoordinates, applied to state.chan.segments. Each SegmentCoordinate
     * also copies the segment's finished and confirmed flags so callers can style it.
     */
    fun buildSegmentCoordinates(state: ChartSharedState): List<SegmentCoordinate> {
        val markets = state.markets
        val segments = state.chan.segments
        val indexRange = state.indexRange
        val priceMarket = indexRange.priceMargin
        // Zero price span, or nothing to map, gives an empty list.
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
        val zoomY = chartHeight * state.zoom.y
        val marginX = state.offset.x.toFloat()
        val marginY = state.offset.y.toFloat()
        val minLow = indexRange.minPrice

        val step = state.lineSize.totalExtent
        val barHalfOffset = marginX + state.lineSize.width / 2

        var prevX = 0f
        var prevY = 0f
        var first = true

        var i = startIdx
        while (i <= endIdx) {
            val segment = segments[i]
            val s = segment.startIndex
            val e = segment.endIndex
            // Invalid segments are skipped; the chain resumes from the last valid end point.
            if (s < 0 || e >= markets.size || s > e) {
                i++
                continue
            }

            // Only the first valid segment gets its own start point, at the low for an up segment
            // and the high for a down one.
            if (first) {
                prevX = s * step + barHalfOffset
                prevY = if (segment.direction == MarketDirection.UP) {
                    marginY + (zoomY * (1.0f - (markets[s].low - minLow) / priceMarket)).toFloat()
                } else {
                    marginY + (zoomY * (1.0f - (markets[s].high - minLow) / priceMarket)).toFloat()
                }
                first = false
            }

            // The end point sits on the end bar's high for an up segment and on its low for a down
            // segment.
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
                    index = i,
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

/**
 * 查找线段坐标
 *
 * 从可见范围起点遍历线段直到目标索引，返回目标线段的坐标
 * @param state 图表共享状态
 * @param index 线段索引
 * @return 线段坐标
 */
fun findSegmentCoordinate(state: ChartSharedState, index: Int): SegmentCoordinate? {
    // Produces the same coordinate that buildSegmentCoordinates would give for this index, without
    // building the whole list.
    val markets = state.markets
    val segments = state.chan.segments
    val range = state.indexRange
    val margin = range.priceMargin

    // Returns null for an index outside the list, for no data, or for a zero price span.
    if (index < 0 || index >= segments.size || markets.isEmpty() || margin <= 0.0) return null

    // 仅计算可见范围内的线段
    val pair = findVisibleRange("segments", segments, range, { it.startIndex }, { it.endIndex })
    val vis0 = pair.first
    val vis1 = pair.second
    // A segment outside the visible slice has no coordinate, even when it exists in the list.
    if (index < vis0 || index > vis1) return null

    // height is the scaled chart height; x0 already includes the half-bar shift, matching
    // buildSegmentCoordinates.
    val height = state.chartSize.height * state.zoom.y
    val x0 = state.offset.x + state.lineSize.width / 2
    val y0 = state.offset.y
    val min = range.minPrice
    val w = state.lineSize.totalExtent

    var lastX = 0f
    var lastY = 0f
    var first = true

    // The walk has to begin at vis0 because a segment's start point is the previous valid
    // segment's end point. Computing only the target would give a different start whenever
    // segments are not contiguous.
    for (i in vis0..index) {
        val segment = segments[i]
        val start = segment.startIndex
        val end = segment.endIndex
        // An invalid segment is skipped. If the target itself is invalid, the loop ends without a
        // match and null is returned.
        if (start < 0 || end >= markets.size || start > end) continue

        if (first) {
            lastX = x0 + start * w
            val m1 = markets[start]
            lastY = if (segment.direction == MarketDirection.UP) {
                y0 + (height * (1 - ((m1.low - min) / margin))).toFloat()
            } else y0 + (height * (1 - ((m1.high - min) / margin))).toFloat()
            first = false
        }
        val m = markets[end]
        val x = x0 + end * w
        val y =
            if (segment.direction == MarketDirection.UP) y0 + (height * (1 - ((m.high - min) / margin))).toFloat()
            else y0 + (height * (1 - ((m.low - min) / margin))).toFloat()

        val p1 = Offset(lastX, lastY)
        val p2 = Offset(x, y)
        val segmentCoordinate = SegmentCoordinate(p1, p2, i, segment.finished, segment.confirmed)
        // Stops as soon as the target is reached. Earlier segments only serve to carry the chained
        // start point.
        if(i == index){
            return segmentCoordinate
        }
        lastX = x
        lastY = y
    }
    return null
}

/**
 * 获取笔转折点坐标
 * @param state 图表共享状态
 * @return 笔转折点坐标列表
 */
fun penPivotCoordinates(state: ChartSharedState): List<PenPivotCoordinate> = collectPivots(
    state = state,
    label = "penPivots",
    pivots = state.chan.penPivots,
    factory = { rect, index, isParent, penIndex -> penPivotCoordinate(rect, index, isParent, penIndex) }
)

/**
 * 获取线段转折点坐标
 * @param state 图表共享状态
 * @return 线段转折点坐标列表
 */
fun segmentPivotCoordinates(state: ChartSharedState): List<SegmentPivotCoordinate> = collectPivots(
    state = state,
    label = "segmentPivots",
    pivots = state.chan.segmentPivots,
    factory = { rect, index, isParent, penIndex -> segmentPivotCoordinate(rect, index, isParent, penIndex) }
)

/**
 * 收集可见范围内转折点的坐标；有子转折点时先添加各子项，再添加父项
 */
private fun <T> collectPivots(
    state: ChartSharedState,
    label: String,
    pivots: List<Pivot>,
    factory: (Rect, Int, Boolean, Int?) -> T
): List<T> {
    // Shared by penPivotCoordinates and segmentPivotCoordinates. The factory receives the
    // rectangle, the pivot's list position, whether the entry is a parent with children, and the
    // child position or null.
    val markets = state.markets
    val range = state.indexRange
    val margin = range.priceMargin
    // Also needs a positive chart width, because pivotRect culls against that width.
    if (pivots.isEmpty() || markets.isEmpty() || margin <= 0.0 || state.chartSize.width <= 0f) return emptyList()

    // Visibility uses each pivot's own start and end bar, so the pivot list must be ordered by
    // those indices for the binary search to hold.
    val visible = findVisibleRange(label, pivots, range, { barStart(it) }, { barEnd(it) })
    if (visible.first > visible.second) return emptyList()

    val out = ArrayList<T>()
    val height = state.chartSize.height * state.zoom.y
    val y0 = state.offset.y
    val min = range.minPrice
    // x0 includes the half-bar shift, so the rectangle edges run from bar centre to bar centre.
    val x0 = state.offset.x + state.lineSize.width / 2
    val w = state.lineSize.totalExtent
    val width = state.chartSize.width
    for (i in visible.first..visible.second) {
        val parent = pivots[i]
        // An invalid or off-screen parent is skipped together with all its children.
        val rect = pivotRect(markets, w, x0, width, min, margin, height, y0, parent) ?: continue
        if (parent.children.isNotEmpty()) {
            // Children are added before their parent, and the parent is flagged true only when it
            // has children. Example: pivot 3 with two children yields (child 0, 3, false, 0),
            // (child 1, 3, false, 1), then (parent, 3, true, null). A child whose rectangle is
            // null is skipped on its own.
            parent.children.forEachIndexed { penIndex, child ->
                val r = pivotRect(markets, w, x0, width, min, margin, height, y0, child)
                    ?: return@forEachIndexed
                out.add(factory(r, i, false, penIndex))
            }
            out.add(factory(rect, i, true, null))
        } else {
            out.add(factory(rect, i, false, null))
        }
    }
    return out
}

/**
 * 绘制指定蜡烛的黄色高亮框
 * @param scope 画布
 * @param state 图表共享状态
 * @param kType K线类型（决定使用最高/最低价还是开/收盘价）
 * @param colorMode 行情着色模式
 * @param upCandleStyle 涨K样式
 * @param i 蜡烛图索引
 */
fun drawCandle(
    scope: DrawScope,
    state: ChartSharedState,
    kType: LineType,
    colorMode: MarketColorMode,
    upCandleStyle: UpCandleStyle,
    i: Int
) {
    // An index outside the data draws nothing.
    if (i !in state.markets.indices) return

    // x0 is the bar's left edge, with no half-bar shift, because the box frames the whole bar.
    val x0 = i * state.lineSize.totalExtent + state.offset.x
    // Culls bars lying wholly off the canvas horizontally.
    if (!(x0 + state.lineSize.width >= 0f && x0 <= scope.size.width)) return

    // The vertical scale here is taken from the canvas height, not from state.chartSize.
    val height = scope.size.height * state.zoom.y
    val range = state.indexRange
    val margin = range.priceMargin
    val m = state.markets[i]
    val price = m.chanMarketData
    // For CHAN_KLINE the box spans the merged bar's high to low, falling back to the raw bar when
    // chanMarketData is null. Otherwise it spans the open to close body.
    val open = if (kType == LineType.CHAN_KLINE) (price?.high ?: m.high) else m.open
    val close = if (kType == LineType.CHAN_KLINE) (price?.low ?: m.low) else m.close

    val min = range.minPrice
    val top0 = state.offset.y
    val fixed = (open - min) / margin
    val safe = (close - min) / margin
    val top = top0 + (height - (fixed * height)).toFloat()
    val bottom = top0 + (height - (safe * height)).toFloat()
    // Ordering top and bottom makes the box valid for both rising and falling bodies.
    val top2 = minOf(top, bottom)
    val bottom2 = maxOf(top, bottom)
    // A hollow standard candle draws a 2 px outline, so the highlight is inset further.
    val stroke = if (kType == LineType.STANDARD_CANDLE && upCandleStyle.hollow) 2f else 1f

    val rectHeight= bottom2 - top2

    // The box is inset by the stroke on every side. Example: width 8 and stroke 1 give a 6 px wide
    // box starting at x0 + 1. The coerceAtLeast(1f) keeps a flat body, with open equal to close,
    // from collapsing to nothing.
    scope.drawRect(
        color = Color.Yellow,
        topLeft = Offset(x0 + stroke, top2 + stroke),
        size = Size(
            width = (state.lineSize.width - stroke * 2).coerceAtLeast(1f),
            height = (rectHeight - stroke * 2).coerceAtLeast(1f),
        ),
        style = Stroke(width = with(scope) { 2.dp.toPx() })
    )
}

/**
 * 绘制十字线
 * @param scope 画布
 * @param label 十字线标签
 * @param mouse 鼠标状态
 * @param config 十字线配置
 */
fun drawCrosshair(
    scope: DrawScope,
    label: String,
    mouse: ChartMouseState,
    config: CrosshairConfig,
) {
    // Nothing is drawn once the pointer has left, or when no position is known.
    if (mouse.isExited) return
    val pos = mouse.position ?: return
    scope.apply {
        val x = pos.x
        val y = pos.y
        val color = config.color
        // config.lineWidth is treated as dp and converted to pixels.
        val lineWidth = Dp(config.lineWidth.toFloat()).toPx()
        // Dash pattern of 5 px on and 5 px off for both crosshair lines.
        val intervals = floatArrayOf(5f, 5f)
        val effect = PathEffect.dashPathEffect(intervals, 0f)

        // The horizontal line appears only on the chart whose label equals mouse.flag. The
        // vertical line below is drawn whatever the label.
        if (label == mouse.flag) {
            val p0 = Offset(0f, y)
            val p1 = Offset(size.width, y)
            drawLine(color = color, start = p0, end = p1, strokeWidth = lineWidth, pathEffect = effect)
        }
        val p2 = Offset(x, 0f)
        val p3 = Offset(x, size.height)
        drawLine(color = color, start = p2, end = p3, strokeWidth = lineWidth, pathEffect = effect)
    }
}

/**
 * 画笔（笔图形）绘制器
 */
    // ─── 画笔（笔图形）绘制 ─────────────────────────

    /**
     * 绘制画笔路径（折线形式，连接画笔首尾点）
     * 起始点 X 对齐入笔 K 线中心，Y 贴近 K 线上下极值
     *
     * @param scope   DrawScope
     * @param state   当前状态
     * @param measurer TextMeasurer（用于绘制文本标签）
     * @param color 文本标签颜色
     * @param config 笔配置
     */
    @JvmStatic
    fun drawPenPath(
        scope: DrawScope,
        state: ChartSharedState,
        measurer: TextMeasurer,
        color: Color,
        config: PenConfig
    ) {
        // Draws all visible pens as one chained line. Confirmed and finished pens go into a single
        // Path stroked once at the end. Every other pen is drawn right away as its own dashed line
        // from the previous end point.
        val markets = state.markets
        val pens = state.chan.pens
        if (pens.isEmpty() || markets.isEmpty()) return

        val idxRange = state.indexRange
        val chartSize = state.chartSize
        val zoom = state.zoom

        val scaledHeight = chartSize.height * zoom.y
        val priceMargin = idxRange.priceMargin
        // A zero price span would divide by zero in the y mapping.
        if (priceMargin <= 0.0) return

        val entryY = state.offset.y
        val entryX = state.offset.x
        val minPrice = idxRange.minPrice

        // 定位可见笔范围
        val (fromIndex, toIndex) = findVisibleRange(
            "pens",
            pens,
            idxRange,
            { it.startIndex },
            { it.endIndex }
        )
        // No pen overlaps the visible bars.
        if (fromIndex > toIndex) return
        val halfBarW = state.lineSize.width / 2
        val spacing = state.lineSize.totalExtent
        val centerXBase = entryX + halfBarW
        // dpToPx converts the configured dp line width to pixels for both the path and the dashed
        // pieces.
        val lineW = dpToPx(scope, config.lineWidth)

        // Only the first valid pen gets moveTo, so the path starts at that pen's opening extremum.
        // Every later point is added with lineTo.
        val path = Path()
        var firstPoint = true
        var prevX = 0f
        var prevY = 0f

        for (i in fromIndex..toIndex) {
            val pen = pens[i]
            val penIndexStart = pen.startIndex
            val penIndexEnd = pen.endIndex
            // Invalid pens are skipped without resetting prevX and prevY, so the next dashed piece
            // starts from the last valid end.
            if (penIndexStart < 0 || penIndexEnd >= markets.size || penIndexStart > penIndexEnd) continue

            if (firstPoint) {
                val startX = centerXBase + penIndexStart.toFloat() * spacing
                val startY = if (pen.direction == MarketDirection.UP) {
                    // 上升笔：起点从最低点开始
                    val startPrice = markets[penIndexStart].low
                    (scaledHeight - ((startPrice - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
                } else {
                    // 下降笔：起点从最高点开始
                    val startPrice = markets[penIndexStart].high
                    (scaledHeight - ((startPrice - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
                }
                path.moveTo(startX, startY)
                prevX = startX
                prevY = startY
                firstPoint = false
            }

            val endX = centerXBase + penIndexEnd.toFloat() * spacing
            // The end point is the end bar's high for an up pen and its low for a down pen.
            val endY = if (pen.direction == MarketDirection.UP) {
                val endPrice = markets[penIndexEnd].high
                (scaledHeight - ((endPrice - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
            } else {
                val endPrice = markets[penIndexEnd].low
                (scaledHeight - ((endPrice - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
            }

            // A pen both confirmed and finished extends the solid path. Only these pens get a
            // price label.
            if (pen.confirmed && pen.finished) {
                path.lineTo(endX, endY)
                // 画笔端点文字标签：绘制于笔末端（上升笔位于端点上方）
                if (config.textLabelVisible) {
                    // The label shows pen.endPrice with two decimals. It uses the color parameter,
                    // while the line uses config.color.
                    val priceText = TechnicalIndicators.formatNumber(pen.endPrice, 2)
                    val textLayout = measurer.measure(priceText, TextStyle(color = color, fontSize = 11.sp))
                    // An up pen's label sits above its end point, with its bottom on the point. A
                    // down pen's label hangs below it.
                    val textYBase = if (MarketDirection.UP == pen.direction) endY - textLayout.size.height else endY
                    scope.drawText(textLayout,
                        topLeft = Offset(endX, textYBase)
                    )
                }
                // 记录本笔端点坐标，供实时笔 dashed 线连接使用
                prevX = endX
                prevY = endY
            } else {
                // 未完成笔：从上一端点到本笔端点逐段绘制虚线；未稳定笔降低透明度并使用更稀疏的虚线
                val notStabled = !pen.confirmed
                val liveColor = if (notStabled) {
                    config.color.copy(alpha = config.color.alpha * 0.55f)
                } else {
                    config.color
                }
                val pattern = if (notStabled) floatArrayOf(3f, 6f) else floatArrayOf(5f, 5f)
                scope.drawLine(
                    color = liveColor,
                    start = Offset(prevX, prevY),
                    end = Offset(endX, endY),
                    strokeWidth = lineW,
                    pathEffect = PathEffect.dashPathEffect(pattern, 0f)
                )
                prevX = endX
                prevY = endY
            }
        }

        // 绘制已完成笔的折线
        if (!path.isEmpty) {
            // The solid path is stroked after the loop, so it paints over any dashed pieces it
            // crosses.
            scope.drawPath(
                path = path,
                color = config.color,
                style = Stroke(width = lineW)
            )
        }
    }

    /**
     * 绘制指定索引的单个笔（线宽比普通笔加粗）
     */
    @JvmStatic
    fun drawPenSegment(
        scope: DrawScope,
        state: ChartSharedState,
        config: PenConfig,
        penIndex: Int
    ) {
        // Highlight version of one pen. Unlike drawPenPath, the start point comes from this pen's
        // own start bar rather than the previous pen's end. An index outside the pen list draws
        // nothing.
        val markets = state.markets
        val pens = state.chan.pens
        if (pens.isEmpty() || markets.isEmpty()) return
        if (penIndex < 0 || penIndex >= pens.size) return

        val idxRange = state.indexRange
        val chartSize = state.chartSize
        val zoom = state.zoom

        val scaledHeight = chartSize.height * zoom.y
        val priceMargin = idxRange.priceMargin
        // A zero price span would divide by zero below.
        if (priceMargin <= 0.0) return

        val entryY = state.offset.y
        val entryX = state.offset.x
        val minPrice = idxRange.minPrice
        val halfBarW = state.lineSize.width / 2
        val spacing = state.lineSize.totalExtent
        val centerXBase = entryX + halfBarW

        // 线宽比普通笔加粗 2
        val lineW = dpToPx(scope, config.lineWidth + 2)

        val pen = pens[penIndex]
        val penIndexStart = pen.startIndex
        val penIndexEnd = pen.endIndex
        // A pen with invalid bar indices draws nothing.
        if (penIndexStart < 0 || penIndexEnd >= markets.size || penIndexStart > penIndexEnd) return

        val startX = centerXBase + penIndexStart.toFloat() * spacing
        // Same extremum choice as the other pen painters: an up pen runs from low to high, a down
        // pen from high to low.
        val startY = if (pen.direction == MarketDirection.UP) {
            (scaledHeight - ((markets[penIndexStart].low - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
        } else {
            (scaledHeight - ((markets[penIndexStart].high - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
        }
        val endX = centerXBase + penIndexEnd.toFloat() * spacing
        val endY = if (pen.direction == MarketDirection.UP) {
            (scaledHeight - ((markets[penIndexEnd].high - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
        } else {
            (scaledHeight - ((markets[penIndexEnd].low - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
        }
        // The line is stretched by 1 px at each end, up-left at the start and down-right at the
        // end, so it slightly overshoots the normal pen line.
        if (pen.confirmed && pen.finished) {
            // 已完成笔：实线
            scope.drawLine(
                color = config.color,
                start = Offset(startX - 1, startY - 1),
                end = Offset(endX + 1, endY + 1),
                strokeWidth = lineW
            )
        } else {
            // 未完成笔：虚线；未稳定笔降低透明度
            val sceltatoColor = if (!pen.confirmed) {
                // An unconfirmed pen keeps 78% of the configured alpha here, more opaque than the
                // 55% used in drawPenPath, and uses the sparser 3 on, 6 off dash.
                config.color.copy(alpha = config.color.alpha * 0.78f)
            } else {
                // 已稳定但未完成：原色
                config.color
            }
            val pattern = if (!pen.confirmed) floatArrayOf(3f, 6f) else floatArrayOf(5f, 5f)
            scope.drawLine(
                color = sceltatoColor,
                start = Offset(startX - 1, startY - 1),
                end = Offset(endX + 1, endY + 1),
                strokeWidth = lineW,
                pathEffect = PathEffect.dashPathEffect(pattern, 0f)
            )
        }
    }

// ==================== 笔结构绘制 ====================

/**
 * 绘制所有笔结构（包括子笔）
 */
fun drawPenPivots(
    scope: DrawScope,
    shared: ChartSharedState,
    penConfig: PenPivotConfig,
): Unit = with(scope) {
    // Inside with(scope), size refers to the canvas size used for culling.
    val histories = shared.markets
    val penPivots = shared.chan.penPivots
    if (penPivots.isEmpty() || histories.isEmpty()) return

    val indexRange = shared.indexRange
    val scaleSpread = indexRange.priceMargin
    if (scaleSpread <= 0.0) return

    // Visible pivots are searched by their own start and end bars.
    val (startIdx, endIdx) = findVisibleRange(
        "penPivots",
        penPivots,
        indexRange,
        { it.startIndex },
        { it.endIndex }
    )
    if (startIdx > endIdx) return

    val spread = scaleSpread
    val offset = shared.offset
    val offsetX = offset.x
    val offsetY = offset.y
    val widthType = shared.lineSize
    // candleWidth is half the bar width, so pivot edges sit on bar centres.
    val candleWidth = widthType.width / 2
    val totalExtent = widthType.totalExtent
    val minPrice = indexRange.minPrice

    val borderStrokeWidth = with(this) { (penConfig.borderLineWidth.dp).toPx() }
    // Unfinished pivots get a 6 on, 6 off dashed border; finished ones get a solid border.
    val dashPathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)

    val startXBase = offsetX + candleWidth
    val height = shared.chartSize.height * shared.zoom.y

    for (i in startIdx..endIdx) {
        val pivot = penPivots[i]

        val sIdx = pivot.startIndex
        val eIdx = pivot.endIndex
        if (sIdx < 0 || eIdx >= histories.size || sIdx > eIdx) continue

        val x0 = startXBase + sIdx.toFloat() * totalExtent
        val x1 = startXBase + eIdx.toFloat() * totalExtent
        // Pivots lying wholly to the left or right of the canvas are skipped.
        if (x1 < 0f || x0 > size.width) continue

        // 笔的高低点计算
        val penHighPrice = pivot.high
        val penLowPrice = pivot.low

        // The top edge comes from the pivot's high and the bottom from its low. Example: minPrice
        // 100, spread 50, height 400, high 140 and low 120 give top 80 and bottom 240 before
        // offsetY.
        val penTopY = offsetY + (height * (1 - (penHighPrice - minPrice) / spread)).toFloat()
        val penBottomY = offsetY + (height * (1 - (penLowPrice - minPrice) / spread)).toFloat()

        // 先画子笔
        val childPivots = pivot.children
        // With children, each child gets a border and a fill. The parent then gets only a border,
        // drawn last so it stays on top. The parent is not filled, so the child boxes remain
        // distinguishable.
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
                    style = Stroke(width = borderStrokeWidth, pathEffect = if (subPivot.finished) null else dashPathEffect)
                )
                // 子笔填充
                val subFillColor = if (subPivot.finished) penConfig.color else penConfig.color.copy(alpha = penConfig.color.alpha * 0.45f)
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
                style = Stroke(width = borderStrokeWidth, pathEffect = if (pivot.finished) null else dashPathEffect)
            )
        } else {
            // 如果没有子笔，则按普通笔画
            drawRect(
                color = penConfig.borderColor,
                topLeft = Offset(x0, penTopY),
                size = Size(x1 - x0, penBottomY - penTopY),
                style = Stroke(width = borderStrokeWidth, pathEffect = if (pivot.finished) null else dashPathEffect)
            )
            // A pivot without children gets its own border and fill, with the same 45% alpha for
            // unfinished ones.
            val fillColor = if (pivot.finished) penConfig.color else penConfig.color.copy(alpha = penConfig.color.alpha * 0.45f)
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
fun drawPenPivot(
    scope: DrawScope,
    shared: ChartSharedState,
    penConfig: PenPivotConfig,
    coord: PenPivotCoordinate,
): Unit = with(scope) {
    // Draws a thicker border around one pivot, or around one of its children. Only coord.index,
    // coord.childIndex and coord.expanded are read, so the rect carried by coord does not matter.
    val histories = shared.markets
    val penPivots = shared.chan.penPivots
    if (penPivots.isEmpty() || histories.isEmpty() || coord.index !in penPivots.indices) return
    val indexRange = shared.indexRange
    val scaleSpread = indexRange.priceMargin
    if (scaleSpread <= 0.0) return

    val offset = shared.offset
    val offsetX = offset.x
    val offsetY = offset.y
    val widthType = shared.lineSize
    val candleWidth = widthType.width / 2
    val totalExtent = widthType.totalExtent
    val minPrice = indexRange.minPrice

    val borderStrokeWidth = with(this) { penConfig.borderLineWidth.dp.toPx() }
    val dashPathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)

    val startXBase = offsetX + candleWidth
    val height = shared.chartSize.height * shared.zoom.y

    var pivot = penPivots[coord.index]
    // A non-null childIndex selects that child. An index outside the children list draws nothing.
    if (coord.childIndex != null) {
        val pivots = pivot.children
        if (coord.childIndex !in pivots.indices) return
        pivot = pivots[coord.childIndex]
    }

    val sIdx = pivot.startIndex
    val eIdx = pivot.endIndex
    // A pivot with invalid bar indices draws nothing.
    if (sIdx < 0 || eIdx >= histories.size || sIdx > eIdx) return

    val x0 = startXBase + sIdx.toFloat() * totalExtent
    val x1 = startXBase + eIdx.toFloat() * totalExtent
    // Returns without drawing when the pivot lies wholly off the canvas horizontally.
    if (x1 < 0f || x0 > size.width) return

    val penHighPrice = pivot.high
    val penLowPrice = pivot.low
    val penTopY = offsetY + (height * (1 - (penHighPrice - minPrice) / scaleSpread)).toFloat()
    val penBottomY = offsetY + (height * (1 - (penLowPrice - minPrice) / scaleSpread)).toFloat()

    if (!coord.expanded) {
        // The box is moved 1 px up and left and grown by 1 px. The stroke is 2 px wider than the
        // border in drawPenPivots, and the dash rule for unfinished pivots is the same.
        drawRect(
            color = penConfig.borderColor,
            topLeft = Offset(x0 - 1, penTopY - 1),
            size = Size(x1 - x0 + 1, penBottomY - penTopY + 1),
            style = Stroke(width = borderStrokeWidth + 2, pathEffect = if (pivot.finished) null else dashPathEffect)
        )
    } else {
        drawRect(
            color = penConfig.borderColor,
            topLeft = Offset(x0 - 1, penTopY - 1),
            size = Size(x1 - x0 + 1, penBottomY - penTopY + 1),
            style = Stroke(width = borderStrokeWidth + 2, pathEffect = if (pivot.finished) null else dashPathEffect)
        )
    }
}

    /**
     * Draws all visible segments with the same scheme as drawPenPath. Confirmed and finished
     * segments join one solid Path with optional end-price labels. Others are drawn at once as
     * dashed lines from the previous end point.
     */
    fun drawSegments(
        scope: DrawScope,
        chart: ChartSharedState,
        measurer: TextMeasurer,
        segmentConfig: SegmentConfig,
        xSegmentLabelColor: Color,
        drawTextLabel: Boolean,
    ): Unit = with(scope) {
        val markets = chart.markets
        val segments = chart.chan.segments
        if (segments.isEmpty() || markets.isEmpty()) return
        // Pens are only used to avoid a duplicate label, so they are fetched only when labels can
        // be drawn. Otherwise an empty list makes every lookup below return null.
        val pens = if (drawTextLabel && segmentConfig.textLabelVisible) chart.chan.pens else emptyList()
        val indexRange = chart.indexRange
        val marginPrice = indexRange.priceMargin
        // A zero price span would divide by zero in the y mapping.
        if (marginPrice <= 0.0) return
        val offsetPrice = indexRange.minPrice
        val size = chart.chartSize
        val zoom = chart.zoom
        val availableHeight = size.height * zoom.y
        val visibleRange = findVisibleRange(
            "segments",
            segments,
            indexRange,
            { it.startIndex },
            { it.endIndex },
        )
        val (fromIndex, toIndex) = visibleRange
        // No segment overlaps the visible bars.
        if (fromIndex > toIndex) return
        val awareSize = chart.offset
        val baseLineType = chart.lineSize
        // offsetX already includes half a bar width, so points land on bar centres.
        val offsetX = awareSize.x + baseLineType.width / 2
        val offsetY = awareSize.y
        val stepWidth = baseLineType.totalExtent
        val path = Path()
        val strokeWidth = dpToPx(this, segmentConfig.lineWidth)
        var hasPoint = false
        var lastX = 0f
        var lastY = 0f
        for (segmentIndex in fromIndex..toIndex) {
            val segment = segments[segmentIndex]
            val segmentStart = segment.startIndex
            val segmentEnd = segment.endIndex
            // Invalid segments are skipped, and the chain continues from lastX and lastY.
            if (segmentStart < 0 || segmentEnd >= markets.size || segmentStart > segmentEnd) continue
            // Only the first valid segment opens the path, at its start bar's low if it rises and
            // its high if it falls.
            if (!hasPoint) {
                val startX = offsetX + segmentStart * stepWidth
                val startY = if (segment.direction == MarketDirection.UP) {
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
            // The end point is the end bar's high for an up segment and its low for a down
            // segment.
            val endY = if (segment.direction == MarketDirection.UP) {
                offsetY + ((1 - (markets[segmentEnd].high - offsetPrice) / marginPrice) * availableHeight).toFloat()
            } else {
                offsetY + ((1 - (markets[segmentEnd].low - offsetPrice) / marginPrice) * availableHeight).toFloat()
            }
            // Confirmed and finished segments extend the solid path and may carry a label.
            if (segment.confirmed && segment.finished) {
                path.lineTo(endX, endY)
                // A pen ending at the same index with the same price already carries this label.
                val pen = pens.getOrNull(pens.binarySearch { compareValues(it.endIndex, segmentEnd) })
                val hasMatchingPen = pen != null &&
                    pen.finished && pen.confirmed && pen.direction == segment.direction &&
                    pen.endPrice == segment.endPrice
                // The label is gated by textLabelVisible. drawTextLabel only decides whether pens
                // are consulted, so with drawTextLabel false every label is drawn with no
                // duplicate check.
                if (segmentConfig.textLabelVisible && !hasMatchingPen) {
                    // The text is the segment end price with two decimals. For an up segment it is
                    // placed above the end point, otherwise below it.
                    val labelText = segment.endPrice.formatNumber(2)
                    val result = measurer.measure(
                        text = labelText,
                        style = TextStyle(
                            color = xSegmentLabelColor,
                            fontSize = 11.sp,
                        )
                    )
                    drawText(
                        result,
                        topLeft = Offset(
                            x = endX,
                            y = if (segment.direction == MarketDirection.UP) endY - result.size.height else endY
                        )
                    )
                }
                lastX = endX
                lastY = endY
                // Skips the dashed drawing below for a segment already added to the path.
                continue
            }
            // An unconfirmed segment keeps 55% alpha with a 3 on, 6 off dash. A confirmed but
            // unfinished one keeps full colour with 5 on, 5 off.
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
        // The solid path is stroked after all dashed pieces.
        if (!path.isEmpty) {
            drawPath(
                path = path,
                color = segmentConfig.color,
                style = Stroke(width = strokeWidth)
            )
        }
    }

    /**
     * Highlight for one segment, identified by its position in the segment list. The line comes
     * from findSegmentCoordinate, so its start is the previous visible segment's end, as in
     * drawSegments. A segment outside the visible slice is not drawn.
     */
    fun drawSegmentCoordinate(
        scope: DrawScope,
        chart: ChartSharedState,
        segmentConfig: SegmentConfig,
        xIndex: Int,
    ): Unit = with(scope) {
        val clickedSegment = findSegmentCoordinate(chart, xIndex) ?: return
        val baseColor = segmentConfig.color
        // An unconfirmed segment keeps 78% of the configured alpha.
        val color = if (!clickedSegment.confirmed) baseColor.copy(alpha = baseColor.alpha * 0.78f) else baseColor
        val start = clickedSegment.start
        val end = clickedSegment.end
        val offsetPx = 1f
        val p0 = Offset(start.x - offsetPx, start.y - offsetPx)
        // Like drawPenSegment, the line overshoots by 1 px at both ends.
        val p1 = Offset(end.x + offsetPx, end.y + offsetPx)
        // The width is two dp more than the configured segment width.
        val lineWidth = dpToPx(this, segmentConfig.lineWidth + 2).toFloat()
        val isConfirmed = clickedSegment.confirmed
        // Unconfirmed gives a 3 on, 6 off dash, confirmed but unfinished gives 5 on, 5 off, and
        // confirmed and finished gives a solid line.
        val pathEffect = when {
            !isConfirmed -> PathEffect.dashPathEffect(floatArrayOf(3f, 6f), 0f)
            !clickedSegment.finished -> PathEffect.dashPathEffect(floatArrayOf(5f, 5f), 0f)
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
        // Despite its name, segments holds state.chan.segmentPivots.
        val segments = state.chan.segmentPivots
        val markets = state.markets
        if (segments.isEmpty() || markets.isEmpty()) return
        val indexRange = state.indexRange
        val priceMargin = indexRange.priceMargin
        if (priceMargin <= 0.0) return
        // endIndex holds the scaled chart height in pixels, not a bar index. It is the vertical
        // span that prices map onto.
        val endIndex = (state.chartSize.height * state.zoom.y).toFloat()

        val (visibleStart, visibleEnd) = findVisibleRange(
            layerName = "segmentPivots",
            items = segments,
            indexRange = indexRange,
            startIndexOf = { it.startIndex },
            endIndexOf = { it.endIndex },
        )
        // No pivot overlaps the visible bars.
        if (visibleStart > visibleEnd) return

        val marginLeft = state.offset.x
        val marginTop = state.offset.y
        val lineSize = state.lineSize
        val barWidth = lineSize.width / 2
        val barSpacing = lineSize.totalExtent
        val minPrice = indexRange.minPrice
        // Adding 0f makes the configured width a Float before the dp conversion.
        val borderStrokeWidth = with(scope) { (config.borderLineWidth + 0f).dp.toPx() }
        val unfinishedDash = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
        // barAreaStartLocal is the x of bar 0's centre, so box edges fall on bar centres.
        val barAreaStartLocal = (marginLeft + barWidth).toFloat()

        for (i in visibleStart..visibleEnd) {
            val pivot = segments[i]
            val startBarIndex = pivot.startIndex
            val endBarIndex = pivot.endIndex
            // Pivots with invalid bar indices are skipped.
            if (startBarIndex < 0 || endBarIndex >= markets.size || startBarIndex > endBarIndex) continue
            val boxLeft = startBarIndex * barSpacing + barAreaStartLocal
            val boxRight = endBarIndex * barSpacing + barAreaStartLocal
            // Boxes wholly off the canvas horizontally are skipped.
            if (boxRight < 0f || boxLeft > scope.size.width) continue
            // The top comes from the pivot high and the bottom from the pivot low, scaled by the
            // chart height held in endIndex.
            val boxTop = (endIndex * (1 - (pivot.high - minPrice) / priceMargin)).toFloat() + marginTop
            val boxBottom = (endIndex * (1 - (pivot.low - minPrice) / priceMargin)).toFloat() + marginTop

            // The label is drawn only for a pivot crossing a trend boundary, and only when a
            // measurer was supplied. A null measurer drops the text but still draws the box.
            if (pivot.crossesTrendBoundary && measurer != null) {
                val label = "跨走势"
                val textStyle = TextStyle(
                    color = crossTrendTextColor,
                    fontSize = 11.sp,
                )
                val textLayoutResult = measurer.measure(text = label, style = textStyle)
                // Text is drawn only if it fits the canvas in both directions; otherwise the
                // coerceIn bounds below would be reversed and throw.
                if (textLayoutResult.size.width < scope.size.width && textLayoutResult.size.height < scope.size.height) {
                    // The label starts at the box's left edge and sits 2 dp above its top, clamped
                    // into the canvas. Example: boxLeft -30 becomes 0, and a box top of 5 with 14
                    // px text gives a negative y that is clamped to 0.
                    val textX = boxLeft.coerceIn(0f, scope.size.width - textLayoutResult.size.width)
                    val textY = (boxTop - textLayoutResult.size.height - with(scope) { 2.dp.toPx() })
                        .coerceIn(0f, scope.size.height - textLayoutResult.size.height)
                    scope.drawText(textLayoutResult,
                        topLeft = Offset(textX, textY)
                    )
                }
            }

            val children = pivot.children
            // As with pen pivots, children get a border and a fill, and the parent only a border
            // drawn on top. Finished children fill at full alpha and unfinished ones at 45%.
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
                    scope.drawRect(
                        color = if (child.finished) config.color else config.color.copy(alpha = config.color.alpha * 0.45f),
                        topLeft = Offset(childLeft, childTop),
                        size = Size(childRight - childLeft, childBottom - childTop),
                    )
                }
                scope.drawRect(
                    color = config.borderColor,
                    topLeft = Offset(boxLeft, boxTop),
                    size = Size(boxRight - boxLeft, boxBottom - boxTop),
                    style = Stroke(width = borderStrokeWidth, pathEffect = if (pivot.finished) null else unfinishedDash)
                )
            } else {
                // Without children, the pivot gets its own border and fill, using the same dash
                // and alpha rules.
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
        // Thick-border highlight for one segment pivot, or one of its children, selected by
        // selection.index and selection.childIndex. The rect carried by selection is not read.
        val segments = state.chan.segmentPivots
        val markets = state.markets
        if (segments.isEmpty() || markets.isEmpty()) return
        val index = selection.index
        // An index outside the pivot list draws nothing.
        if (index !in segments.indices) return
        val indexRange = state.indexRange
        val priceMargin = indexRange.priceMargin
        if (priceMargin <= 0.0) return
        // endIndex again holds the scaled chart height in pixels.
        val endIndex = (state.chartSize.height * state.zoom.y).toFloat()
        val marginLeft = state.offset.x
        val marginTop = state.offset.y
        val lineSize = state.lineSize
        val barWidth = lineSize.width / 2
        val barSpacing = lineSize.totalExtent
        val minPrice = indexRange.minPrice
        val selectedStrokeWidth = with(scope) { (config.borderLineWidth + 0f).dp.toPx() }
        val unfinishedDash = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
        val barAreaStartLocal = (marginLeft + barWidth).toFloat()

        val pivot = segments[index]
        // A childIndex outside the children list draws nothing.
        val drawPivot = if (selection.childIndex != null) {
            val children = pivot.children
            if (selection.childIndex !in children.indices) return
            children[selection.childIndex]
        } else {
            pivot
        }
        val pivotStartIdx = drawPivot.startIndex
        val pivotEndIdx = drawPivot.endIndex
        // Invalid bar indices draw nothing.
        if (pivotStartIdx < 0 || pivotEndIdx >= markets.size || pivotStartIdx > pivotEndIdx) return
        val left = pivotStartIdx * barSpacing + barAreaStartLocal
        val right = pivotEndIdx * barSpacing + barAreaStartLocal
        // The pivot is skipped when it lies wholly off the canvas horizontally.
        if (right < 0f || left > scope.size.width) return
        val top = (endIndex * (1 - (drawPivot.high - minPrice) / priceMargin)).toFloat() + marginTop
        val bottom = (endIndex * (1 - (drawPivot.low - minPrice) / priceMargin)).toFloat() + marginTop
        if (!selection.expanded) {
            // The box is moved 1 px up and left and grown by 1 px. The stroke is 2 px wider than
            // the normal pivot border, and it is dashed while the pivot is unfinished.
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

    /**
     * Accent colour for the interval nesting bands, labels and markers, and for drawPointMarker.
     */
    private val accentColor = Color(0xFF5B5CE2)

    /**
     * Draws the labels for all six buy and sell point lists in a fixed order. Buy labels use the
     * up colour and sell labels the down colour.
     */
    fun drawTradeMarkers(
        drawScope: DrawScope,
        state: ChartSharedState,
        textMeasurer: TextMeasurer,
        colorMode: MarketColorMode,
        primaryChartConfig: PrimaryChartConfig
    ) {
        // Without bars there is nothing to anchor the labels to.
        if (state.markets.isEmpty()) return
        // Labels already placed on each candle side in this pass, shared by all point types.
        val stacks = LinkedHashMap<Int, Int>()

        // Call order sets the stacking order. On a candle with both a 1B and a 3B point, 1B sits
        // nearest the candle and 3B is pushed one slot further out.
        drawBuyLabels(drawScope, state, textMeasurer, state.chan.buyPoints1, "1B", colorMode.up, primaryChartConfig, stacks)
        drawBuyLabels(drawScope, state, textMeasurer, state.chan.buyPoints2, "2B", colorMode.up, primaryChartConfig, stacks)
        drawBuyLabels(drawScope, state, textMeasurer, state.chan.buyPoints3, "3B", colorMode.up, primaryChartConfig, stacks)
        drawSellLabels(drawScope, state, textMeasurer, state.chan.sellPoints1, "1S", colorMode.down, primaryChartConfig, stacks)
        drawSellLabels(drawScope, state, textMeasurer, state.chan.sellPoints2, "2S", colorMode.down, primaryChartConfig, stacks)
        drawSellLabels(drawScope, state, textMeasurer, state.chan.sellPoints3, "3S", colorMode.down, primaryChartConfig, stacks)
    }

    /**
     * Adapter that feeds buy points into drawLabels. A point counts as active when it is finished.
     * The box style comes from markerShape, which receives that active flag.
     */
    private fun drawBuyLabels(
        drawScope: DrawScope,
        state: ChartSharedState,
        textMeasurer: TextMeasurer,
        markers: List<BuyPoint>,
        key: String,
        color: Color,
        primaryChartConfig: PrimaryChartConfig,
        stackedCounts: MutableMap<Int, Int>
    ) {
        drawLabels(
            drawScope = drawScope,
            state = state,
            textMeasurer = textMeasurer,
            items = markers,
            isVisible = { isMarkerVisible(primaryChartConfig, key, it) },
            text = { markerLabel(key, it) },
            color = color,
            isBuy = true,
            stackedCounts = stackedCounts,
            pivotIndex = { it.index },
            isActive = { isMarkerActive(it) }
        ) { marker, active ->
            markerShape(primaryChartConfig, color, marker, active)
        }
    }

    /**
     * Sell-side twin of drawBuyLabels: labels go above the candle, and shapes come from
     * tradeShape.
     */
    private fun drawSellLabels(
        drawScope: DrawScope,
        state: ChartSharedState,
        textMeasurer: TextMeasurer,
        trades: List<SellPoint>,
        key: String,
        color: Color,
        primaryChartConfig: PrimaryChartConfig,
        stackedCounts: MutableMap<Int, Int>
    ) {
        drawLabels(
            drawScope = drawScope,
            state = state,
            textMeasurer = textMeasurer,
            items = trades,
            isVisible = { isTradeVisible(primaryChartConfig, key, it) },
            text = { tradeLabel(key, it) },
            color = color,
            isBuy = false,
            stackedCounts = stackedCounts,
            pivotIndex = { it.index },
            isActive = { isTradeActive(it) }
        ) { trade, active ->
            tradeShape(primaryChartConfig, color, trade, active)
        }
    }

    /**
     * Draws a rounded label for each visible item, anchored to its bar's low (buys) or high
     * (sells). Labels are stacked with stackedCounts, which the caller shares across calls so that
     * labels from different point types on the same candle side do not overlap.
     */
    private fun <T> drawLabels(
        drawScope: DrawScope,
        state: ChartSharedState,
        textMeasurer: TextMeasurer,
        items: List<T>,
        isVisible: (T) -> Boolean,
        text: (T) -> String,
        color: Color,
        isBuy: Boolean,
        stackedCounts: MutableMap<Int, Int>,
        pivotIndex: (T) -> Int,
        isActive: (T) -> Boolean,
        shape: (T, Boolean) -> ColorMode?
    ) {
        if (items.isEmpty()) return

        val markets = state.markets
        val indexRange = state.indexRange
        val priceRange = indexRange.priceMargin
        if (priceRange <= 0.0) return

        // The item's single bar index serves as both start and end, so the binary search needs
        // items ordered by that index.
        val visibleRange = findVisibleRange(
            layerName = "tradePoints",
            items = items, indexRange = indexRange,
            startIndexOf = pivotIndex,
            endIndexOf = pivotIndex
        )
        // No item falls inside the visible bar range.
        if (visibleRange.first > visibleRange.second) return

        val textStyle = LabelStyle.instance.textStyle
        // The padding values and the 15 dp edge inset are converted to pixels once, before the
        // loop.
        val horizontalPadding = with(drawScope) { LabelStyle.instance.gapLarge.toPx() }
        val verticalPadding = with(drawScope) { LabelStyle.instance.gapSmall.toPx() }
        val edgeInset = with(drawScope) { 15.dp.toPx() }
        val chartHeight = state.chartSize.height * state.zoom.y
        val originX = state.offset.x
        val originY = state.offset.y
        val candleStep = state.lineSize.totalExtent
        val halfCandleWidth = state.lineSize.width / 2
        val minPrice = indexRange.minPrice

        for (index in visibleRange.first..visibleRange.second) {
            val item = items[index]
            // Hidden items are skipped before a stack slot is taken, so they leave no gap.
            if (!isVisible(item)) continue

            val pivot = pivotIndex(item)
            // Items pointing outside the data are skipped.
            if (pivot !in markets.indices) continue
            val active = isActive(item)

            // Buys use the bar index as key and sells use -index - 1, so the two sides of one
            // candle never share a key. For example, bar 0 gives 0 for a buy and -1 for a sell,
            // and bar 5 gives 5 and -6.
            val stackKey = if (isBuy) pivot else -pivot - 1
            val stackedIndex = stackedCounts[stackKey] ?: 0
            // The counter is incremented here, so the next label on the same side of the same
            // candle takes the next slot.
            stackedCounts[stackKey] = stackedIndex + 1

            val measuredText = textMeasurer.measure(text(item), textStyle)
            val labelWidth = measuredText.size.width + horizontalPadding * 2
            val labelHeight = measuredText.size.height + verticalPadding * 2
            // Each earlier label pushes this one out by a label height plus one vertical padding.
            // Example: labelHeight 20 and padding 3 put the second label 23 px further out.
            val stackOffset = stackedIndex * (labelHeight + verticalPadding)

            // Buy labels hang below the candle's low, sell labels sit above its high
            val baseMarket = markets[pivot]
            val anchorRatio = ((if (isBuy) baseMarket.low else baseMarket.high) - minPrice) / priceRange
            val baseCenterX = pivot * candleStep + originX + halfCandleWidth
            val baseAnchorY = (chartHeight * (1 - anchorRatio)).toFloat() + originY

            // The label is centred on the bar and clamped into the canvas. When it is wider than
            // the canvas, the upper bound becomes 0, so it sticks to the left edge.
            val labelX = (baseCenterX - (labelWidth / 2)).coerceIn(
                0f,
                (drawScope.size.width - labelWidth).coerceAtLeast(0f)
            )
            val viewHeight = (drawScope.size.height - labelHeight).coerceAtLeast(0f)
            // Buy labels go below the anchor by the inset plus the stack offset; sell labels go
            // above it. Both are clamped to the canvas height.
            val labelY = if (isBuy) {
                (baseAnchorY + edgeInset + stackOffset).coerceIn(0f, viewHeight)
            } else {
                (baseAnchorY - labelHeight - edgeInset - stackOffset).coerceIn(0f, viewHeight)
            }

            val labelTopLeft = Offset(labelX, labelY)
            // The filled background is drawn at 86% alpha for active items and 38% for inactive
            // ones.
            val labelColor = color.copy(alpha = if (active) 0.86f else 0.38f)
            drawScope.drawRoundRect(
                color = labelColor,
                topLeft = labelTopLeft,
                size = Size(labelWidth, labelHeight),
                cornerRadius = CornerRadius(
                    with(drawScope) { LabelStyle.instance.cornerRadius.toPx() },
                    with(drawScope) { LabelStyle.instance.cornerRadius.toPx() }
                )
            )
            // null adds no border. Single adds one border in the item's colour. Double adds an
            // outer 2 dp border plus an inner white 1 dp border inset by 2 dp with a 2.25 dp
            // corner radius. The text is drawn last, on top.
            when (val itemStyle = shape(item, active)) {
                null -> Unit
                is ColorMode.Single -> {
                    drawLabelBox(
                        drawScope, labelTopLeft, labelWidth, labelHeight, itemStyle.color, active
                    )
                }
                is ColorMode.Double -> {
                    drawLabelBox(
                        drawScope, labelTopLeft, labelWidth, labelHeight, itemStyle.color, active,
                        with(drawScope) { 2.dp.toPx() }
                    )
                    val inset = with(drawScope) { 2.dp.toPx() }
                    drawLabelBox(
                        drawScope, Offset(labelTopLeft.x + inset, labelTopLeft.y + inset),
                        labelWidth - inset * 2, labelHeight - inset * 2, Color.White.copy(alpha = 0.86f), active,
                        with(drawScope) { 1.dp.toPx() },
                        with(drawScope) { 2.25.dp.toPx() }
                    )
                }
            }
            // Text starts inside the padding from the label's top-left corner.
            val textOffset = Offset(labelTopLeft.x + horizontalPadding, labelTopLeft.y + verticalPadding)
            drawScope.drawText(measuredText, topLeft = textOffset)
        }
    }

    /**
     * Strokes a rounded-rectangle border at 95% of the given colour, solid when active and dashed
     * otherwise. Stroke width and corner radius default to 1.5 dp and the shared label corner
     * radius.
     */
    fun drawLabelBox(
        drawScope: DrawScope,
        labelTopLeft: Offset,
        labelWidth: Float,
        labelHeight: Float,
        color: Color,
        active: Boolean,
        strokeWidth: Float = with(drawScope) { 1.5.dp.toPx() },
        cornerRadius: Float = with(drawScope) { LabelStyle.instance.cornerRadius.toPx() }
    ) {
        // Skips degenerate boxes, for example an inner Double border on a label only a few pixels
        // wide, where subtracting the inset on both sides leaves no positive size.
        if (labelWidth <= 0f || labelHeight <= 0f) return

        // Active labels get a solid border, inactive ones a dashed border
        val pathEffect = if (active) {
            null
        } else {
            // Inactive borders use a 5 dp on, 3 dp off dash.
            PathEffect.dashPathEffect(
                floatArrayOf(with(drawScope) { 5.dp.toPx() }, with(drawScope) { 3.dp.toPx() }),
                0f
            )
        }
        drawScope.drawRoundRect(
            color = color.copy(alpha = 0.95f),
            topLeft = labelTopLeft,
            size = Size(labelWidth, labelHeight),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius),
            style = Stroke(width = strokeWidth, pathEffect = pathEffect)
        )
    }

    /**
     * Draws a 40 x 24 dp rounded box centred on center, with a 65% accent fill and a white dashed
     * 2 dp border.
     */
    fun drawPointMarker(drawScope: DrawScope, center: Offset, point: IntervalNestingIconCoordinate) {
        val markerSize = defaultMarkerSize(drawScope)
        val markerColor = Color.White
        val topLeft = Offset(
            x = center.x - markerSize.width / 2f,
            y = center.y - markerSize.height / 2f
        )

        drawScope.drawRoundRect(
            color = accentColor.copy(alpha = 0.65f),
            topLeft = topLeft,
            size = markerSize,
            cornerRadius = CornerRadius(with(drawScope) { 6.dp.toPx() }, with(drawScope) { 6.dp.toPx() })
        )
        drawScope.drawRoundRect(
            color = markerColor,
            topLeft = topLeft,
            size = markerSize,
            style = Stroke(
                width = with(drawScope) { 2.dp.toPx() },
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f), 0f)
            ),
            cornerRadius = CornerRadius(with(drawScope) { 6.dp.toPx() }, with(drawScope) { 6.dp.toPx() })
        )
    }


    /**
     * Converts an interval's start and end bar indices into two x positions, returned in ascending
     * index order, so swapped indices give the same result. Returns null when either index is
     * missing or outside the data, or when the bar spacing is not positive.
     */
    fun intervalBounds(
        state: ChartSharedState,
        startIndex: Int?,
        endIndex: Int?,
    ): Pair<Float, Float>? {
        val start = startIndex ?: return null
        val end = endIndex ?: return null
        if (start !in state.markets.indices || end !in state.markets.indices) return null

        val lineSpacing = state.lineSize.spacing
        if (lineSpacing <= 0f) return null

        val minIndex = minOf(start, end)
        val maxIndex = maxOf(start, end)
        // Example: spacing 10 and bar width 8 give an offset of 5 - 2 = 3, so with a total extent
        // of 18 index 4 maps to offset.x + 75.
        val horizontalOffset = lineSpacing / 2 - state.lineSize.width / 4
        // chartMarginTop holds the horizontal offset, offset.x, which is added to both ends.
        val chartMarginTop = state.offset.x
        val step = state.lineSize.totalExtent
        // Both ends use the same shifted bar position. startX is never greater than endX, given a
        // non-negative step.
        val startX = chartMarginTop + minIndex * step + horizontalOffset
        val endX = chartMarginTop + maxIndex * step + horizontalOffset
        return startX to endX
    }

    fun buildIntervalRects(
        state: ChartSharedState,
        measuredWidth: Float,
        measuredHeight: Float,
    ): List<RectCoordinate> {
        // Nothing to lay out without a measured area or data.
        if (measuredWidth <= 0f || measuredHeight <= 0f || state.markets.isEmpty()) return emptyList()

        return buildList {
            // index is the nesting's position in state.intervalNestings, kept even when earlier
            // nestings are skipped, so callers can map a rect back to its nesting.
            state.intervalNestings.forEachIndexed { index, interval ->
                val bounds = intervalBounds(state, interval.startIndex, interval.endIndex) ?: return@forEachIndexed
                val (startX, endX) = bounds
                // Intervals wholly off the measured width are skipped.
                if (endX < 0f || startX > measuredWidth) return@forEachIndexed

                // The ends are clamped into the measured width, and the rect spans the full
                // height. Example: startX -20 and endX 50 with width 300 give left 0 and right 50.
                val left = startX.coerceIn(0f, measuredWidth)
                val right = endX.coerceIn(0f, measuredWidth)
                if (right < left) return@forEachIndexed

                add(
                    RectCoordinate(
                        rect = Rect(
                            left = left,
                            top = 0f,
                            right = right,
                            bottom = measuredHeight,
                        ),
                        index = index,
                    )
                )
            }
        }
    }

    fun drawIntervals(
        scope: DrawScope,
        state: ChartSharedState,
        textMeasurer: TextMeasurer,
        onLabelsLayout: (List<IntervalNestingLabelCoordinate>) -> Unit,
    ) {
        // Without data or bar pitch nothing is drawn, but the callback is still invoked with an
        // empty list on this early exit.
        if (state.markets.isEmpty() || state.lineSize.totalExtent <= 0f) {
            onLabelsLayout(emptyList())
            return
        }

        val boundaryLineWidth = with(scope) { 2.dp.toPx() }
        val labelPaddingHorizontal = with(scope) { 10.dp.toPx() }
        val labelHeight = with(scope) { 22.dp.toPx() }
        val labelTopInset = with(scope) { 8.dp.toPx() }
        val labelRowSpacing = with(scope) { 26.dp.toPx() }
        val markerWidth = with(scope) { 20.dp.toPx() }
        val markerSize = with(scope) { 7.dp.toPx() }
        val markerStrokeWidth = with(scope) { 1.5.dp.toPx() }

        val labelLayouts = mutableListOf<IntervalNestingLabelCoordinate>()
        state.intervalNestings.forEachIndexed { index, interval ->
            val startIndex = interval.startIndex ?: return@forEachIndexed
            val endIndex = interval.endIndex ?: return@forEachIndexed
            val bounds = intervalBounds(state, startIndex, endIndex) ?: return@forEachIndexed
            val (startX, endX) = bounds
            // Intervals wholly off the canvas are skipped.
            if (endX < 0f || startX > scope.size.width) return@forEachIndexed

            // The tinted band is clamped to the canvas, while the two boundary lines use the
            // unclamped x, so an edge beyond the canvas is simply not visible.
            val left = startX.coerceAtLeast(0f)
            val right = endX.coerceAtMost(scope.size.width)

            scope.drawRect(
                color = accentColor.copy(alpha = 0.10f),
                topLeft = Offset(left, 0f),
                size = Size((right - left).coerceAtLeast(0f), scope.size.height),
            )
            scope.drawLine(
                color = accentColor.copy(alpha = 0.95f),
                start = Offset(startX, 0f),
                end = Offset(startX, scope.size.height),
                strokeWidth = boundaryLineWidth,
            )
            scope.drawLine(
                color = accentColor.copy(alpha = 0.95f),
                start = Offset(endX, 0f),
                end = Offset(endX, scope.size.height),
                strokeWidth = boundaryLineWidth,
            )

            // Labels are numbered from 1 by list position.
            val labelText = "区间 ${index + 1}"
            val measuredLabel = textMeasurer.measure(
                text = labelText,
                style = TextStyle(
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // The label width is the text plus padding on both sides plus a 20 dp slot on the
            // right for the cross mark.
            val labelWidth = measuredLabel.size.width +
                labelPaddingHorizontal * 2f +
                markerWidth
            // The label is centred between the two boundaries and kept 2 px inside the canvas.
            // Example: startX 100, endX 300 and labelWidth 80 give a left edge of 160.
            val labelLeft = ((startX + endX - labelWidth) / 2f)
                .coerceIn(2f, (scope.size.width - labelWidth - 2f).coerceAtLeast(2f))
            // Labels cycle through four rows so neighbouring intervals do not sit on one line.
            // Example: index 5 lands in row 1, at 8 dp + 26 dp from the top.
            val labelTop = labelTopInset + (index % 4) * labelRowSpacing
            scope.drawRoundRect(
                color = accentColor.copy(alpha = 0.92f),
                topLeft = Offset(labelLeft, labelTop),
                size = Size(labelWidth, labelHeight),
                cornerRadius = CornerRadius(labelHeight / 2f),
            )
            scope.drawText(
                measuredLabel,
                topLeft = Offset(
                    labelLeft + labelPaddingHorizontal,
                    labelTop + (labelHeight - measuredLabel.size.height) / 2f,
                ),
            )

            // Cross mark in the trailing area of the label
            val markerLeftCenterX = labelLeft + labelWidth - markerWidth / 2f
            // The cross is two diagonals of a 7 dp square centred in the trailing slot.
            val markerCenterY = labelTop + labelHeight / 2f
            val markerHalf = markerSize / 2f
            scope.drawLine(
                color = Color.White,
                start = Offset(markerLeftCenterX - markerHalf, markerCenterY - markerHalf),
                end = Offset(markerLeftCenterX + markerHalf, markerCenterY + markerHalf),
                strokeWidth = markerStrokeWidth,
            )
            scope.drawLine(
                color = Color.White,
                start = Offset(markerLeftCenterX + markerHalf, markerCenterY - markerHalf),
                end = Offset(markerLeftCenterX - markerHalf, markerCenterY + markerHalf),
                strokeWidth = markerStrokeWidth,
            )

            // The laid-out label rect is recorded in drawing order, together with the nesting
            // index.
            labelLayouts += IntervalNestingLabelCoordinate(
                rect = Rect(
                    left = labelLeft,
                    top = labelTop,
                    right = labelLeft + labelWidth,
                    bottom = labelTop + labelHeight,
                ),
                index = index,
            )
        }

        // The callback runs once per call with every laid-out label.
        onLabelsLayout(labelLayouts)
    }

// Chart overlay painter: draws the nesting markers, rectangle outlines and
// highlights for the interval nestings.

  fun drawNestingMarkers(
    scope: DrawScope,
    state: ChartSharedState,
    textMeasurer: TextMeasurer,
    onDrawCoordinates: (List<IntervalNestingIconCoordinate>) -> Unit
  ) {
    val nestings = state.intervalNestings
    val markets = state.markets
    // With no data the method returns before the callback is invoked.
    if (markets.isEmpty()) {
      return
    }

    val coordinates = mutableListOf<IntervalNestingIconCoordinate>()

    nestings.forEachIndexed { index, nesting ->
      val startIndex = nesting.startIndex
      val endIndex = nesting.endIndex
      // Nestings missing an index are skipped, as are those whose start is negative or whose end
      // is past the data.
      if (startIndex == null || endIndex == null || startIndex < 0 || endIndex >= markets.size) {
        return@forEachIndexed
      }

      val startMarket = markets[startIndex]
      val endMarket = markets[endIndex]
      // The nesting counts as rising when the end bar closes above the start bar. Equal closes
      // count as falling.
      val isPositive = endMarket.close > startMarket.close

      val contentStartX = state.offset.x
      val startY = state.offset.y
      val cellUnit = state.lineSize.totalExtent
      val availableHeight = state.chartSize.height * state.zoom.y
      val minPrice = state.indexRange.minPrice
      val rangePrice = state.indexRange.priceMargin

      val standardSize = defaultMarkerSize(scope)
      val halfMarkerWidth = standardSize.width / 2f
      val markerRadius = CornerRadius(with(scope) { 6.dp.toPx() })
      val lineWidth = dpToPx(scope, 2f)
      val blankSize = state.lineSize.spacing
      // align is a quarter of the bar gap. Example: cellUnit 18, spacing 10, index 4 and offset.x
      // 0 put x1 at 72 + 9 - 2.5 = 78.5.
      val align = blankSize / 4
      // Center of the candle cell, shifted left by a quarter of the blank width
      val x1 = startIndex * cellUnit + contentStartX + cellUnit / 2 - align
      val iconX1 = x1 - halfMarkerWidth

      val x2 = endIndex * cellUnit + contentStartX + cellUnit / 2 - align
      val iconX2 = x2 - halfMarkerWidth


      // Price fractions for the start bar's low and high, turned into y values below.
      val indexInterval1 = ((startMarket.low - minPrice) / rangePrice)
      val indexInterval2 = ((startMarket.high - minPrice) / rangePrice)

      // These are the screen y values of the start bar's low and high. The end bar's pair follows
      // the same formula.
      val lowMarketY = (availableHeight * (1 - indexInterval1)).toFloat() + startY
      val highMarketY = (availableHeight * (1 - indexInterval2)).toFloat() + startY

      val indexInterval3 = ((endMarket.low - minPrice) / rangePrice)
      val indexInterval4 = ((endMarket.high - minPrice) / rangePrice)

      val lowMarket2Y = (availableHeight * (1 - indexInterval3)).toFloat() + startY
      val highMarket2Y = (availableHeight * (1 - indexInterval4)).toFloat() + startY

      val startRectangleY: Float
      val endRectangleY: Float


      // For a rising nesting, the start marker sits 10 px below the start bar's low and the end
      // marker sits above the end bar's high, with its bottom 10 px clear. A falling nesting
      // mirrors this. Example: lowMarketY 300 gives a start marker top of 310; highMarket2Y 100
      // with a 24 px marker gives an end marker top of 66.
      if (isPositive) {
        startRectangleY = lowMarketY + 10
        endRectangleY = highMarket2Y - standardSize.height - 10
      } else {
        startRectangleY = highMarketY - standardSize.height - 10
        endRectangleY = lowMarket2Y + 10
      }


      val color=accentColor
      // The line joins the marker edge that faces the candle
      val startLineTop =Offset(x1,if (isPositive) startRectangleY else startRectangleY + standardSize.height)
      val startLineBottom =Offset(x1,if (isPositive) lowMarketY else highMarketY)
      val endLineTop =Offset(x2,if (isPositive) endRectangleY + standardSize.height else endRectangleY)
      val endLineBottom =Offset(x2,if (isPositive) highMarket2Y else lowMarket2Y)

      // A short connector runs from the start marker to the start bar's extremum, then the marker
      // is filled with the accent colour and outlined in white.
      scope.drawLine(
              color = color,
              start = startLineTop,
              end = startLineBottom,
              strokeWidth = lineWidth
      )

      scope.drawRoundRect(
              color =color,
              topLeft = Offset(iconX1, startRectangleY),
              size = standardSize,
              cornerRadius = markerRadius
      )
      scope.drawRoundRect(
              color = Color.White.copy(alpha = 0.95f),
              topLeft = Offset(iconX1, startRectangleY),
              size = standardSize,
              cornerRadius = markerRadius,
              style = Stroke(width = lineWidth)
      )
      // The start marker reads 起 followed by the 1-based nesting number, centred in the box.
      val startText = textMeasurer.measure(
              text = "起${index + 1}",
              style = TextStyle(color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
      )
      val startTextX = iconX1 + (standardSize.width - startText.size.width) / 2f
      val startTextY = startRectangleY + (standardSize.height - startText.size.height) / 2f
      scope.drawText(startText,
              topLeft = Offset(startTextX, startTextY)
      )



      // The end marker repeats the connector, fill and outline at the end bar. Its text is 止
      // followed by the nesting number.
      scope.drawLine(
              color = color,
              start = endLineTop,
              end = endLineBottom,
              strokeWidth = lineWidth
      )
      scope.drawRoundRect(
              color =color,
              topLeft = Offset(iconX2, endRectangleY),
              size = standardSize,
              cornerRadius = markerRadius
      )
      scope.drawRoundRect(
              color = Color.White.copy(alpha = 0.95f),
              topLeft = Offset(iconX2, endRectangleY),
              size = standardSize,
              cornerRadius = markerRadius,
              style = Stroke(width = lineWidth)
      )
      val endText = textMeasurer.measure(
              text = "止${index + 1}",
              style = TextStyle(color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
      )
      val endTextX = iconX2 + (standardSize.width - endText.size.width) / 2f
      val endTextY = endRectangleY + (standardSize.height - endText.size.height) / 2f
      scope.drawText(endText,
              topLeft = Offset(endTextX, endTextY)
      )

      // Two icon coordinates per nesting, start first, each carrying the nesting index and
      // direction.
      coordinates += IntervalNestingIconCoordinate(
              rect = Rect(Offset(iconX1, startRectangleY), standardSize),
              index = index,
              isStart = true,
              isUp = isPositive
      )
      coordinates += IntervalNestingIconCoordinate(
              rect = Rect(Offset(iconX2, endRectangleY), standardSize),
              index = index,
              isStart = false,
              isUp = isPositive
      )
    }

    // The callback receives every icon drawn in this pass.
    onDrawCoordinates(coordinates)
  }

  /**
   * Outlines a laid-out interval label with a 4 dp white border and 6 dp corners.
   */
  fun drawRectOutline(scope: DrawScope, state: ChartSharedState, marker: IntervalNestingLabelCoordinate) {
    scope.drawRoundRect(
      color = Color.White,
      topLeft = marker.rect.topLeft,
      size = marker.rect.size,
      cornerRadius = CornerRadius(with(scope) { 6.dp.toPx() }),
      style = Stroke(width = with(scope) { 4.dp.toPx() })
    )
  }

  fun drawHighlights(
    scope: DrawScope,
    state: ChartSharedState,
    config: PrimaryChartConfig,
    mainMarketColorMode: MarketColorMode,
    upCandleStyle: UpCandleStyle
  ) {
    // Collects the highlight sources of all nestings. distinct removes repeats so an element
    // referenced by several nestings is drawn once.
    val highlights = state.intervalNestings
      .mapNotNull { it.highlightSource }
      .distinct()
    if (highlights.isEmpty()) {
      return
    }
    // Empty rect for the pivot coordinates built below
    val emptyRect = Rect(0f, 0f, 0f, 0f)
    // Each highlight type goes to the matching single-element painter, with the index interpreted
    // in that element's own list. The pivot painters read only index, expanded and childIndex from
    // the coordinate, so an empty rect is enough.
    highlights.forEach { highlight ->
      when (highlight.type) {
        IntervalNestingHighlightType.PEN -> drawPenSegment(scope, state, config.pen, highlight.index)
        IntervalNestingHighlightType.TREND -> TrendRenderer.drawHighlight(scope, state, config.trend, highlight.index)
        IntervalNestingHighlightType.KLINE -> drawCandle(scope, state, config.lineType, mainMarketColorMode, upCandleStyle, highlight.index)
        IntervalNestingHighlightType.PEN_PIVOT -> drawPenPivot(
          scope,
          state,
          config.penPivot,
          PenPivotCoordinate(emptyRect, highlight.index, highlight.expanded, highlight.childIndex)
        )
        IntervalNestingHighlightType.SEGMENT -> drawSegmentCoordinate(scope, state, config.segment, highlight.index)
        IntervalNestingHighlightType.SEGMENT_PIVOT -> drawSelectedPivot(
          scope,
          state,
          config.segmentPivot,
          SegmentPivotCoordinate(emptyRect, highlight.index, highlight.expanded, highlight.childIndex)
        )
      }
    }
  }


    /**
     * Draws the same tinted band and boundary lines as drawIntervals, without labels or a layout
     * callback.
     */
    fun drawSegmentBands(scope: DrawScope, chart: ChartSharedState) {
        if (chart.markets.isEmpty() || chart.lineSize.width <= 0f) {
            return
        }
        val strokeWidth = with(scope) { 2.dp.toPx() }
        chart.intervalNestings.forEach { interval ->
            val (start, end) = intervalBounds(chart, interval.startIndex, interval.endIndex) ?: return@forEach
            // Bands wholly off the canvas are skipped. The fill is clamped to the canvas, while
            // the boundary lines keep their raw x.
            if (end < 0f || start > scope.size.width) return@forEach
            val drawStart = start.coerceAtLeast(0f)
            val drawEnd = end.coerceAtMost(scope.size.width)
            scope.drawRect(
                color = accentColor.copy(alpha = 0.1f),
                topLeft = Offset(drawStart, 0f),
                size = Size((drawEnd - drawStart).coerceAtLeast(0f), scope.size.height)
            )
            scope.drawLine(
                color = accentColor.copy(alpha = 0.95f),
                start = Offset(start, 0f),
                end = Offset(start, scope.size.height),
                strokeWidth = strokeWidth
            )
            scope.drawLine(
                color = accentColor.copy(alpha = 0.95f),
                start = Offset(end, 0f),
                end = Offset(end, scope.size.height),
                strokeWidth = strokeWidth
            )
        }
    }

    // Screen rectangle of a pivot; null when its indices fall outside the data or it lies outside the visible width.
    private fun pivotRect(
        markets: List<MarketData>,
        candleStep: Float,
        offsetX: Float,
        width: Float,
        minPrice: Double,
        priceRange: Double,
        height: Float,
        top: Float,
        pivot: Pivot
    ): Rect? {
        val startIndex = pivot.startIndex
        val endIndex = pivot.endIndex
        if (startIndex < 0 || endIndex >= markets.size || startIndex > endIndex) {
            return null
        }
        // offsetX from the caller already includes half a bar width, so both edges sit on bar
        // centres.
        val left = startIndex * candleStep + offsetX
        val right = endIndex * candleStep + offsetX
        if (right < 0f || left > width) {
            return null
        }
        // The upper edge comes from the pivot high and the lower edge from the pivot low, offset
        // by top.
        val upper = (height * (1 - (pivot.high - minPrice) / priceRange)).toFloat() + top
        val lower = (height * (1 - (pivot.low - minPrice) / priceRange)).toFloat() + top
        return Rect(left, upper, right, lower)
    }

    private fun penStart(pen: Pen): Int = pen.startIndex

    private fun penEnd(pen: Pen): Int = pen.endIndex

    private fun segmentStart(segment: Segment): Int = segment.startIndex

    private fun segmentEnd(segment: Segment): Int = segment.endIndex

    /**
     * Factory used by penPivotCoordinates. The Boolean and Int? are passed positionally into the
     * coordinate's third and fourth parameters.
     */
    private fun penPivotCoordinate(rect: Rect, index: Int, flag: Boolean, level: Int?): PenPivotCoordinate {
        return PenPivotCoordinate(rect, index, flag, level)
    }

    /**
     * Factory used by segmentPivotCoordinates, with the same positional mapping.
     */
    private fun segmentPivotCoordinate(rect: Rect, index: Int, flag: Boolean, level: Int?): SegmentPivotCoordinate {
        return SegmentPivotCoordinate(rect, index, flag, level)
    }

    /**
     * Start bar of a pivot, used as the start key in the visibility search of collectPivots.
     */
    private fun barStart(pivot: Pivot): Int = pivot.startIndex

    private fun barEnd(pivot: Pivot): Int = pivot.endIndex

    /**
     * Visibility is decided by the chart config from the point name, such as 1B, together with the
     * point's source element kind.
     */
    private fun isMarkerVisible(config: PrimaryChartConfig, name: String, marker: BuyPoint): Boolean {
        return config.isTradePointVisible(name, marker.source)
    }

    /**
     * The label reads the source kind's label, a full-width colon, then the point name.
     */
    private fun markerLabel(name: String, marker: BuyPoint): String {
        return "${marker.source.label}：$name"
    }

    private fun markerShapeKind(marker: BuyPoint): Int {
        return getBarIndex(marker)
    }

    /**
     * A buy point counts as active once it is finished.
     */
    private fun isMarkerActive(marker: BuyPoint): Boolean = marker.finished

    /**
     * Points from a segment always get the double border in the segment colour. Otherwise a
     * finished point, received here as isLowerBand, gets no border, and an unfinished one gets a
     * single dashed border in its own colour.
     */
    private fun markerShape(config: PrimaryChartConfig, color: Color, marker: BuyPoint, isLowerBand: Boolean): ColorMode? {
        return when {
            marker.source == ChartElementKind.SEGMENT -> ColorMode.Double(config.segment.color)
            isLowerBand -> null
            else -> ColorMode.Single(color)
        }
    }

    /**
     * Same visibility rule as for buy points.
     */
    private fun isTradeVisible(config: PrimaryChartConfig, name: String, trade: SellPoint): Boolean {
        return config.isTradePointVisible(name, trade.source)
    }

    /**
     * Same label format as for buy points.
     */
    private fun tradeLabel(name: String, trade: SellPoint): String = "${trade.source.label}：$name"

    private fun tradeShapeKind(trade: SellPoint): Int = getCandleIndex(trade)

    /**
     * A sell point counts as active once it is finished.
     */
    private fun isTradeActive(trade: SellPoint): Boolean = trade.finished

    /**
     * Same border rule as markerShape: segment-sourced points get the double border, and for
     * others only unfinished points get a single border.
     */
    private fun tradeShape(config: PrimaryChartConfig, color: Color, trade: SellPoint, isLowerBand: Boolean): ColorMode? {
        return when {
            trade.source == ChartElementKind.SEGMENT -> ColorMode.Double(config.segment.color)
            isLowerBand -> null
            else -> ColorMode.Single(color)
        }
    }
}

/**
 * Redraws the element behind a coordinate as a highlight by calling the matching
 * ChartOverlayPainter method with that element's config. Coordinate kinds whose branches are empty
 * draw nothing.
 */
fun PrimaryChartCoordinate.Companion.draw(scope: DrawScope, coordinate: PrimaryChartCoordinate, chartState: ChartSharedState,
         config: PrimaryChartConfig, marketMode: MarketColorMode, marketStyle: UpCandleStyle) {
    when (coordinate) {
        is KlineCoordinate -> {
            ChartOverlayPainter.drawCandle(scope, chartState, config.lineType, marketMode, marketStyle, coordinate.index)
        }
        is PenCoordinate -> {
            ChartOverlayPainter.drawPenSegment(scope, chartState, config.pen, coordinate.index)
        }
        is TrendCoordinate -> {
            TrendRenderer.drawHighlight(scope, chartState, config.trend, coordinate.index)
        }
        is SegmentCoordinate -> {
            ChartOverlayPainter.drawSegmentCoordinate(scope, chartState, config.segment, coordinate.index)
        }
        is PenPivotCoordinate -> {
            // The whole coordinate is passed along, because the pivot painter needs childIndex and
            // expanded as well as the index.
            ChartOverlayPainter.drawPenPivot(scope, chartState, config.penPivot, coordinate)
        }
        is SegmentPivotCoordinate -> {
            ChartOverlayPainter.drawSelectedPivot(scope, chartState, config.segmentPivot, coordinate)
        }
        is SegmentDivergenceCoordinate -> {

        }
        is TradePointCoordinate -> {

        }
        is IntervalNestingLabelCoordinate -> {
            // Label coordinates get the white outline around their recorded rect.
            ChartOverlayPainter.drawRectOutline(scope, chartState, coordinate)
        }
        is IntervalNestingIconCoordinate -> {

        }
        is RectCoordinate -> {

        }
    }
}
