package app.chan.client.chart.indicator

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import trading.chan.client.chart.coordinate.TradePointCoordinate
import dzx.chan.client.chart.draw.dpToPx
import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.DivergenceType
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import app.chan.client.chart.model.BollData
import app.chan.client.chart.model.ChartElementKind
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.IndexRange
import app.chan.client.chart.model.MacdData
import app.chan.client.chart.model.MarketData
import app.chan.client.chart.model.Pivot
import app.chan.client.chart.model.RangeTradingStatisticsUtil
import dzx.chan.client.ext.format.formatLargeNumber
import dzx.chan.client.ext.format.formatNumber

// Falls back to the index itself when the candle or its time is missing.
private fun List<MarketData>.getTimeLabel(index: Int): String =
    getOrNull(index)?.time ?: index.toString()

private fun buildCompletionStatus(completed: Boolean): Pair<String, String> =
    "完成状态" to if (completed) "已完成" else "未完成"

private fun buildConfirmStatus(confirmed: Boolean): Pair<String, String> =
    "成笔状态" to if (confirmed) "已确认" else "候选"

private fun buildSummaryRows(
    marketData: List<MarketData>,
    macdData: List<MacdData>,
    firstIndex: Int,
    lastIndex: Int,
    zg: Double,
    zd: Double
): List<Pair<String, String>> {
    // The range is normalised the same way as for intervals, so swapped or out-of-range indices
    // still give a valid span.
    val start = minOf(firstIndex, lastIndex).coerceAtLeast(0)
    val end = maxOf(firstIndex, lastIndex).coerceAtMost(marketData.lastIndex)
    val stats = RangeTradingStatisticsUtil.calculateRangeStatistics(marketData, macdData, start, end)
    return listOf(
        "开始时间" to marketData.getTimeLabel(start),
        "结束时间" to marketData.getTimeLabel(end),
        "K线数量" to (end - start + 1).coerceAtLeast(0).toString(),
        "高点(ZG)" to zg.formatNumber(2),
        "低点(ZD)" to zd.formatNumber(2),
        "波动幅度" to (zg - zd).formatNumber(2),
        "总成交量" to stats.totalVolume.formatLargeNumber(2),
        "MACD面积（上）" to stats.macdRedArea.formatNumber(2),
        "MACD面积（下）" to stats.macdGreenArea.formatNumber(2)
    )
}

private fun List<Pivot>.selectChildItem(parentIndex: Int, childIndex: Int?): Pivot? {
    val parent = getOrNull(parentIndex) ?: return null
    // A null or out-of-range childIndex falls back to the parent pivot.
    return childIndex?.let { parent.children.getOrNull(it) } ?: parent
}

private fun ChartSharedState.buildIntervalItem(
    marketData: List<MarketData>,
    macdData: List<MacdData>,
    index: Int
): ChanElementInfo? {
    val interval = intervalNestings.getOrNull(index) ?: return null
    val start = interval.startIndex ?: return null
    val end = interval.endIndex ?: return null
    // The ends may come in either order. They are sorted and clamped to marketData, and empty data
    // yields endIndex -1, which the next check rejects.
    val startIndex = minOf(start, end).coerceAtLeast(0)
    val endIndex = maxOf(start, end).coerceAtMost(marketData.lastIndex)
    if (startIndex > endIndex) return null
    // Starts at -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive value.
    // This way any candle high replaces it.
    var zg = -Double.MAX_VALUE
    var zd = Double.MAX_VALUE
    for (position in startIndex..endIndex) {
        val item = marketData[position]
        zg = maxOf(zg, item.high)
        zd = minOf(zd, item.low)
    }
    return ChanElementInfo(
        "区间 #${index + 1}",
        buildSummaryRows(marketData, macdData, startIndex, endIndex, zg, zd)
    )
}

private fun <T> collectTradePointLabels(
    config: PrimaryChartConfig,
    visibleRange: IndexRange,
    marketData: List<MarketData>,
    measurer: TextMeasurer,
    style: TextStyle,
    labelPaddingXPx: Float,
    labelPaddingYPx: Float,
    minPrice: Double,
    priceRange: Double,
    xStep: Float,
    scrollOffsetX: Float,
    leftPadding: Float,
    priceHeight: Float,
    topPadding: Float,
    chartWidth: Float,
    chartHeight: Float,
    labelGapPx: Float,
    list: MutableList<TradePointCoordinate>,
    visible: Boolean,
    items: List<T>,
    typePrefix: String,
    showLowPrice: Boolean,
    indexOf: (T) -> Int,
    kinds: (T) -> List<DivergenceType>,
    chartKind: (T) -> ChartElementKind,
    confirmed: (T) -> Boolean,
    priceDiff: (T) -> Double? = { null },
    count: (T) -> Int = indexOf,
    timeLabel: (T) -> String? = { null },
    description: (T) -> String? = { null },
    confirmationScope: (T) -> DivergenceConfirmationScope? = { null }
) {
    if (!visible || items.isEmpty()) return
    // Number of labels already placed on each candle, used to stack them.
    val stackHeights = mutableMapOf<Int, Int>()
    items.forEach { item ->
        val itemKind = chartKind(item)
        if (!config.isTradePointVisible(typePrefix, itemKind)) return@forEach
        val index = indexOf(item)
        // visibleRange.last is treated as exclusive here. The size checks guard against index
        // lookups outside marketData.
        if (index < visibleRange.first || index >= visibleRange.last || index < 0 || index >= marketData.size) return@forEach
        // Each further label on the same candle moves one slot further away from the price.
        val stackIndex = stackHeights[index] ?: 0
        stackHeights[index] = stackIndex + 1
        val label = "${itemKind.label}：$typePrefix"
        val layout = measurer.measure(label, style)
        val labelW = layout.size.width + labelPaddingXPx * 2
        val labelH = layout.size.height + labelPaddingYPx * 2
        // Example: with labelH 20 and labelPaddingYPx 4, the third label on a candle is offset by
        // 2 * 24 = 48 px.
        val stackOffset = stackIndex * (labelH + labelPaddingYPx)
        val candle = marketData[index]
        val price = priceDiff(item)
        val ratio = ((if (showLowPrice) candle.low else candle.high) - minPrice) / priceRange
        val baseX = index * xStep + scrollOffsetX + leftPadding
        // Screen y grows downward, so ratio 1 (the top price) maps to topPadding.
        val baseY = (priceHeight * (1 - ratio)).toFloat() + topPadding
        // The upper bound is floored at 0 so coerceIn never gets min > max when a label is wider
        // than the chart. Such a label is pinned to x = 0.
        val labelX = (baseX - labelW / 2).coerceIn(0f, (chartWidth - labelW).coerceAtLeast(0f))
        val labelBottom = (chartHeight - labelH).coerceAtLeast(0f)
        // Labels for lows go below the candle's low, and the others go above its high. Both are
        // clamped to stay inside the chart height.
        val anchor = if (showLowPrice) {
            Offset(labelX, (baseY + labelGapPx + stackOffset).coerceIn(0f, labelBottom))
        } else {
            Offset(labelX, (baseY - labelH - labelGapPx - stackOffset).coerceIn(0f, labelBottom))
        }
        list.add(TradePointCoordinate(
            Rect(anchor.x, anchor.y, anchor.x + labelW, anchor.y + labelH),
            label,
            index,
            kinds(item),
            itemKind,
            confirmed(item),
            count(item),
            candle.time,
            timeLabel(item),
            price,
            description(item),
            confirmationScope(item)
        ))
    }
}

private fun DrawScope.drawIndicatorLine(
    offsetX: Float,
    paddingX: Float,
    visibleRange: IndexRange,
    config: BOLLIndicatorConfig,
    indicatorData: List<BollData>,
    marketData: List<MarketData>,
    labelInterval: Int,
    indicatorWidth: Float,
    rightPadding: Float,
    minVal: Double,
    range: Double,
    chartHeight: Float,
    topPadding: Float,
    visible: Boolean,
    color: Color,
    strokeWidthDp: Float,
    selector: (BollData) -> Double
) {
    if (!visible) return
    val path = Path()
    val stroke = dpToPx(strokeWidthDp)
    var moved = false
    val baseX = offsetX + paddingX
    // Indices before config.period - 1 are skipped, so the line begins where a full window of
    // config.period candles first ends.
    val start = maxOf(visibleRange.first, config.period - 1)
    // The end is exclusive and is capped so indicatorData is never indexed past its size.
    val end = minOf(visibleRange.last, indicatorData.size)
    for (index in start until end) {
        if (index >= marketData.size) continue
        // With labelInterval 5, only indices 0, 5, 10 and so on are joined. A value of 0 or less
        // keeps every index.
        if (labelInterval > 0 && index % labelInterval != 0) continue
        val x = index * indicatorWidth + baseX
        // Off-screen points are skipped, and the path joins straight across to the next drawn
        // point.
        if (x + rightPadding < 0f || x > size.width) continue
        val value = selector(indicatorData[index])
        val y = (chartHeight * (1 - (value - minVal) / range)).toFloat() + topPadding
        if (!moved) {
            path.moveTo(x, y)
            moved = true
        } else {
            path.lineTo(x, y)
        }
    }
    // When no point was in range, nothing is drawn.
    if (!path.isEmpty) {
        drawPath(path, color, style = Stroke(width = stroke))
    }
}
