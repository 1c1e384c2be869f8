@file:JvmName("ChartOverlayPainter")

package dzx.chan.client.chart.draw

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.chan.client.chart.indicator.CrosshairConfig
import dzx.chan.client.chart.enum.LineType
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.Pivot
import dzx.chan.client.enum.MarketDirection
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import trading.chan.client.chart.coordinate.SegmentCoordinate
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate

/**
 * 查找线段坐标
 *
 * 从可见范围起点遍历线段直到目标索引，返回目标线段的坐标
 * @param state 图表共享状态
 * @param index 线段索引
 * @return 线段坐标
 */
fun findSegmentCoordinate(state: ChartSharedState, index: Int): SegmentCoordinate? {
    val markets = state.markets
    val segments = state.chan.segments
    val range = state.indexRange
    val margin = range.priceMargin

    // A non-positive priceMargin would divide by zero in the price-to-y mapping below.
    if (index < 0 || index >= segments.size || markets.isEmpty() || margin <= 0.0) return null

    // 仅计算可见范围内的线段
    val pair = findVisibleRange("segments", segments, range, { segmentStartOf(it) }, { segmentEndOf(it) })
    val vis0 = pair.first
    val vis1 = pair.second
    // A valid index outside the visible range still yields null.
    if (index < vis0 || index > vis1) return null

    // y = y0 + height * (1 - (price - min) / margin). For example, min 100, margin 20, height 400
    // and price 110 give y0 + 200.
    val height = state.chartSize.height * state.zoom.y
    // Offsetting by half the candle width puts points on the candle's centre line.
    val x0 = state.marginTop.x + state.scale.candleWidth / 2
    val y0 = state.marginTop.y
    val min = range.minPrice
    val w = state.scale.itemWidth

    var lastX = 0f
    var lastY = 0f
    var first = true

    // Segments are chained: each one starts where the previous valid one ended, so only the first
    // valid segment takes its start point from its own start bar. Skipped segments leave lastX and
    // lastY unchanged.
    for (i in vis0..index) {
        val segment = segments[i]
        val start = segment.startIndex
        val end = segment.endIndex
        if (start < 0 || end >= markets.size || start > end) continue

        if (first) {
            lastX = x0 + start * w
            val m1 = markets[start]
            lastY = if (segment.direction == MarketDirection.UP) {
                // An UP segment runs from its start bar's low to its end bar's high. A down
                // segment runs from high to low.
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
    factory = { rect, index, isParent, penIndex -> newPointCoordinate(rect, index, isParent, penIndex) }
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
    factory = { rect, index, isParent, penIndex -> newMarkerCoordinate(rect, index, isParent, penIndex) }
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
    val markets = state.markets
    val range = state.indexRange
    val margin = range.priceMargin
    if (pivots.isEmpty() || markets.isEmpty() || margin <= 0.0 || state.chartSize.width <= 0f) return emptyList()

    val visible = findVisibleRange(label, pivots, range, { barStart(it) }, { barEnd(it) })
    if (visible.first > visible.second) return emptyList()

    val out = ArrayList<T>()
    val height = state.chartSize.height * state.zoom.y
    val y0 = state.marginTop.y
    val min = range.minPrice
    val x0 = state.marginTop.x + state.scale.candleWidth / 2
    val w = state.scale.itemWidth
    val width = state.chartSize.width
    for (i in visible.first..visible.second) {
        val parent = pivots[i]
        // If the parent rect is null, its children are skipped as well.
        val rect = segmentRect(markets, w, x0, width, min, margin, height, y0, parent) ?: continue
        // Children are added before the parent. They carry the parent's index i, isParent false
        // and their own penIndex.
        if (parent.children.isNotEmpty()) {
            parent.children.forEachIndexed { penIndex, child ->
                val r = segmentRect(markets, w, x0, width, min, margin, height, y0, child)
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
    if (i !in state.markets.indices) return

    val x0 = i * state.scale.itemWidth + state.marginTop.x
    // Candles lying wholly off-canvas horizontally are not drawn.
    if (!(x0 + state.scale.candleWidth >= 0f && x0 <= scope.size.width)) return

    val height = scope.size.height * state.zoom.y
    val range = state.indexRange
    val margin = range.priceMargin
    val m = state.markets[i]
    val price = m.chanMarketData
    // For CHAN_KLINE the box spans high to low, using chanMarketData when present and the bar's
    // own high and low otherwise.
    val open = if (kType == LineType.CHAN_KLINE) (price?.high ?: m.high) else m.open
    val close = if (kType == LineType.CHAN_KLINE) (price?.low ?: m.low) else m.close

    val min = range.minPrice
    val top0 = state.marginTop.y
    val fixed = (open - min) / margin
    val safe = (close - min) / margin
    val top = top0 + (height - (fixed * height)).toFloat()
    val bottom = top0 + (height - (safe * height)).toFloat()
    // Open can be below close, so the edges are ordered before the height is taken.
    val top2 = minOf(top, bottom)
    val bottom2 = maxOf(top, bottom)
    val stroke = if (kType == LineType.STANDARD_CANDLE && upCandleStyle.hollow) 2f else 1f

    val rectHeight= bottom2 - top2

    // The box is inset by the stroke on every side. coerceAtLeast(1f) keeps a flat candle at least
    // 1px tall and wide.
    scope.drawRect(
        color = Color.Yellow,
        topLeft = Offset(x0 + stroke, top2 + stroke),
        size = Size(
            width = (state.scale.candleWidth - stroke * 2).coerceAtLeast(1f),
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
    if (mouse.isExited) return
    val pos = mouse.position ?: return
    scope.apply {
        val x = pos.x
        val y = pos.y
        val color = config.color
        val lineWidth = Dp(config.lineWidth.toFloat()).toPx()
        // The dash pattern is 5px drawn, then 5px gap.
        val intervals = floatArrayOf(5f, 5f)
        val effect = PathEffect.dashPathEffect(intervals, 0f)

        // Only the chart whose label matches mouse.flag draws the horizontal line. The vertical
        // line is drawn on every chart.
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
