/*
 * Turns an intraday time-share snapshot into chart structure. Bars of the trade day are reduced to
 * one row per minute, sorted and analyzed by ChanAnalyzer3, with pens forced visible and segment
 * pivots hidden. The analyzer's row and pen indices are then mapped back to minute slots through
 * parseMinuteIndex. This yields pen pivots through the recursive collectSegments and buy or sell
 * markers from the endpoints of confirmed pens.
 */
package dzx.chan.client.chart.timeshare

import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.util.toKernelPrimaryConfig
import dzx.chan.client.api.data.TimeShareBar
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import chan.kernel.Direction
import chan.kernel.MarketData
import chan.kernel.Pen
import chan.kernel.Pivot
import chan.kernel.ChanAnalyzer3
import kotlin.math.max
import kotlin.math.min

/**
 * 从盘中分时快照计算笔中枢与已确认笔的端点标记。
 *
 * 笔中枢未显示、快照缺失或交易日未知时返回空结构。
 */
internal fun buildSnapshot(response: TimeShareSnapshotResponse?, config: PrimaryChartConfig): TimeShareStructure {
    response ?: return TimeShareStructure()
    if (!config.penPivot.visible) return TimeShareStructure()
    val expectedDate = response.tradeDate ?: return TimeShareStructure()
    // 同一分钟只保留最后出现的一条
    val sourceRows = (response.bars + listOfNotNull(response.currentBar))
        .filter { it.date == expectedDate && TimeShareBuilder2.parseMinuteIndex(it.time) != null }
        .associateBy { it.time.take(5) }
        .values
        .sortedWith(TimeComparator())
    // Each MarketData keeps the position of its row in sourceRows, and the index lookups on pens
    // and pivots below depend on that.
    val data = sourceRows.map { bar ->
        MarketData(
            time = "${bar.date} ${bar.time.take(5)}",
            values = listOf(
                1.0,
                bar.open,
                bar.close,
                bar.high,
                bar.low,
                bar.volumeShares,
                bar.amountYuan,
                0.0,
                0.0
            )
        )
    }
    val kernelConfig = config.toKernelPrimaryConfig()
    val structure = ChanAnalyzer3.analyze(
        data = data,
        primaryConfig = chan.kernel.PrimaryChartConfig(
            pen = kernelConfig.pen.copy(visible = true),
            segment = kernelConfig.segment,
            penPivot = kernelConfig.penPivot,
            segmentPivot = kernelConfig.segmentPivot.copy(visible = false)
        )
    )
    val pivots = structure.penPivots.flatMap { pivot -> collectSegments(pivot, sourceRows, structure.pens) }
    val entries = structure.pens
        .filter { it.confirmed }
        .flatMap { pen ->
            val startSlot = sourceRows.getOrNull(pen.startIndex)?.let { TimeShareBuilder2.parseMinuteIndex(it.time) }
            val endSlot = sourceRows.getOrNull(pen.endIndex)?.let { TimeShareBuilder2.parseMinuteIndex(it.time) }
            // An up pen marks its start as a buy and its end as a sell, and a down pen does the
            // reverse. An endpoint whose index or time can't be resolved is dropped on its own.
            val isLong = pen.direction == Direction.UP
            listOfNotNull(
                startSlot?.let { BookEntry(it, pen.startPrice, isLong) },
                endSlot?.let { BookEntry(it, pen.endPrice, !isLong) }
            )
        }
        .distinctBy { Triple(it.index, it.price, it.buy) }
    return TimeShareStructure(pivots, entries)
}

/**
 * 把中枢及其子中枢映射到分时分钟槽；起止时点无法识别或顺序颠倒时只返回子中枢。
 */
internal fun collectSegments(
    pivot: Pivot,
    sourceRows: List<TimeShareBar>,
    penRows: List<Pen>
): List<TimeSharePenPivot> {
    // Children are mapped first, so an unmappable parent still passes its children up into the
    // caller's flat list.
    val childPivots = pivot.children.flatMap { collectSegments(it, sourceRows, penRows) }
    val start = sourceRows.getOrNull(pivot.startIndex)
        ?.let { TimeShareBuilder2.parseMinuteIndex(it.time) }
        ?: return childPivots
    val end = sourceRows.getOrNull(pivot.endIndex)
        ?.let { TimeShareBuilder2.parseMinuteIndex(it.time) }
        ?: return childPivots
    if (start > end) return childPivots
    var rangeTop = Double.NEGATIVE_INFINITY
    var rangeBottom = Double.POSITIVE_INFINITY
    val penRange = pivot.startLineIndex in penRows.indices &&
        pivot.endLineIndex in penRows.indices &&
        pivot.startLineIndex <= pivot.endLineIndex
    if (penRange) {
        for (penIndex in pivot.startLineIndex..pivot.endLineIndex) {
            val pen = penRows[penIndex]
            // rangeTop ends as the highest pen low and rangeBottom as the lowest pen high, which
            // is the band every pen covers; pens 10→12, 12→11 and 11→13 give 11 to 12.
            rangeTop = max(rangeTop, min(pen.startPrice, pen.endPrice))
            rangeBottom = min(rangeBottom, max(pen.startPrice, pen.endPrice))
        }
    }
    // If the pen indices are invalid or the spans don't all overlap, no common range is attached.
    val range = if (penRange && rangeTop <= rangeBottom) PriceRange(rangeTop, rangeBottom) else null
    return listOf(
        TimeSharePenPivot(
            startSlot = start,
            endSlot = end,
            high = pivot.high,
            low = pivot.low,
            finished = pivot.finished,
            children = childPivots,
            commonRange = range
        )
    )
}
