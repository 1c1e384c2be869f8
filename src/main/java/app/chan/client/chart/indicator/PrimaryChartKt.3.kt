package app.chan.client.chart.indicator

import trading.chan.client.chart.coordinate.CoordinateUtils
import trading.chan.client.chart.coordinate.IntervalNestingIconCoordinate
import trading.chan.client.chart.coordinate.IntervalNestingLabelCoordinate
import trading.chan.client.chart.coordinate.PenCoordinate
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import trading.chan.client.chart.coordinate.RectCoordinate
import trading.chan.client.chart.coordinate.SegmentCoordinate
import trading.chan.client.chart.coordinate.SegmentDivergenceCoordinate
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate
import trading.chan.client.chart.coordinate.TradePointCoordinate
import trading.chan.client.chart.coordinate.TrendCoordinate
import trading.chan.client.chart.coordinate.buildInfoRows
import dzx.chan.client.chart.draw.TrendRenderer
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MacdData
import dzx.chan.client.ext.format.formatNumber

// Builds the info panel content for whichever chart coordinate is under the pointer.
private fun buildChanElementInfo(
    coordinate: PrimaryChartCoordinate?,
    sharedState: ChartSharedState,
    macdData: List<MacdData>
): ChanElementInfo? {
    val markets = sharedState.markets
    // No panel when nothing is hovered or no bars are loaded, because every time label and summary
    // row reads from markets.
    if (coordinate == null || markets.isEmpty()) return null

    // This is a local function so it can be passed as a reference to buildDetailRows, with markets
    // already captured.
    fun marketTime(index: Int): String = formatMarketLabel(markets, index)

    return when (coordinate) {
        is PenCoordinate -> {
            // Hovered indexes can outlive a recomputed structure list, so an out-of-range index
            // shows no panel instead of throwing.
            val pen = sharedState.chan.pens.getOrNull(coordinate.index) ?: return null
            val startPrice = pen.startPrice
            val endPrice = pen.endPrice
            // A pen can run either way, so the range comes from its endpoints. For example, start
            // 12.5 and end 10.0 give high 12.5 and low 10.0.
            val high = maxOf(startPrice, endPrice)
            val low = minOf(startPrice, endPrice)
            ChanElementInfo(
                title = "笔 #${coordinate.index + 1}",
                items = listOf(
                    buildConfirmStatus(pen.isConfirmed),
                    buildCompletionStatus(pen.isFinished)
                ) + buildSummaryRows(
                    markets = markets,
                    macdData = macdData,
                    startIndex = pen.startIndex,
                    endIndex = pen.endIndex,
                    high = high,
                    low = low
                )
            )
        }
        is TrendCoordinate -> {
            val trend = sharedState.chan.trends.getOrNull(coordinate.index) ?: return null
            // Trend high and low come from the endpoints only, the same way as for pens and
            // segments.
            ChanElementInfo(
                title = "走势 #${coordinate.index + 1}",
                items = listOf(
                    "走势状态" to TrendRenderer.describeTrend(trend),
                    buildCompletionStatus(trend.finished)
                ) + buildSummaryRows(
                    markets = markets,
                    macdData = macdData,
                    startIndex = trend.startIndex,
                    endIndex = trend.endIndex,
                    high = maxOf(trend.startPrice, trend.endPrice),
                    low = minOf(trend.startPrice, trend.endPrice)
                )
            )
        }
        is SegmentCoordinate -> {
            val segment = sharedState.chan.segments.getOrNull(coordinate.index) ?: return null
            val startPrice = segment.startPrice
            val endPrice = segment.endPrice
            val high = maxOf(startPrice, endPrice)
            val low = minOf(startPrice, endPrice)
            ChanElementInfo(
                title = "线段 #${coordinate.index + 1}",
                items = listOf(
                    "成段状态" to if (segment.confirmed) "已确认" else "候选",
                    buildCompletionStatus(segment.finished)
                ) + buildSummaryRows(
                    markets = markets,
                    macdData = macdData,
                    startIndex = segment.startIndex,
                    endIndex = segment.endIndex,
                    high = high,
                    low = low
                )
            )
        }
        is PenPivotCoordinate -> {
            // A null childIndex gives a plain "#n" title. Otherwise both numbers are shown
            // one-based, so index 2 with childIndex 0 reads "#3.1".
            val pivot = selectChildItem(sharedState.chan.penPivots, coordinate.index, coordinate.childIndex) ?: return null
            ChanElementInfo(
                title = buildString {
                    append("笔中枢 #")
                    append(coordinate.index + 1)
                    coordinate.childIndex?.let { append(".").append(it + 1) }
                },
                items = listOf(
                    buildCompletionStatus(pivot.isFinished)
                ) + buildSummaryRows(
                    markets = markets,
                    macdData = macdData,
                    startIndex = pivot.startIndex,
                    endIndex = pivot.endIndex,
                    high = pivot.high,
                    low = pivot.low
                ) + buildList {
                    // The confirmation row is added only once a confirmation bar index exists.
                    // Unconfirmed pivots just omit it.
                    pivot.confirmedAtIndex?.let { add("确认时间" to getTimeLabel(markets, it)) }
                }
            )
        }
        is SegmentPivotCoordinate -> {
            val pivot = selectChildItem(sharedState.chan.segmentPivots, coordinate.index, coordinate.childIndex) ?: return null
            ChanElementInfo(
                title = buildString {
                    append("线段中枢 #")
                    append(coordinate.index + 1)
                    coordinate.childIndex?.let { append(".").append(it + 1) }
                },
                items = listOf(
                    buildCompletionStatus(pivot.isFinished)
                ) + buildSummaryRows(
                    markets = markets,
                    macdData = macdData,
                    startIndex = pivot.startIndex,
                    endIndex = pivot.endIndex,
                    high = pivot.high,
                    low = pivot.low
                ) + buildList {
                    add(
                        "中枢范围" to when {
                            // Branch order matters: a pivot that crosses a trend boundary reports
                            // as such even when ownerTrendStartIndex is also set.
                            pivot.isCrossesTrendBoundary -> "跨走势"
                            pivot.ownerTrendStartIndex != null -> "走势内"
                            else -> "尚无正式走势归属"
                        }
                    )
                    // Each ownership and confirmation row appears only when its bar index is
                    // known, so the row count varies per pivot.
                    pivot.ownerTrendStartIndex?.let { add("所属走势起点" to getTimeLabel(markets, it)) }
                    pivot.ownershipKnownAtIndex?.let { add("归属可知时间" to getTimeLabel(markets, it)) }
                    pivot.confirmedAtIndex?.let { add("确认时间" to getTimeLabel(markets, it)) }
                }
            )
        }
        is SegmentDivergenceCoordinate -> ChanElementInfo(
            title = CoordinateUtils.describeTypeAndDirection(coordinate.point),
            items = buildDetailRows(
                coordinate.point,
                sharedState.klineFreq,
                ::marketTime
            ),
            showTimestamp = true
        )
        is TradePointCoordinate -> ChanElementInfo(
            title = coordinate.label,
            items = buildList {
                // The completion flag always comes first, ahead of the shared info rows and the
                // optional price and scope rows.
                add("结构完成标记" to if (coordinate.isFinished) "已完成" else "尚未锁定")
                addAll(buildInfoRows(
                    coordinate,
                    getTimeLabel(markets, coordinate.structuralIndex)
                ))
                coordinate.actionablePrice?.let {
                    // The price is shown with two decimals, so 10.456 displays as 10.46.
                    add("判定价格" to formatNumber(it, 2))
                }
                coordinate.confirmationScope?.let {
                    add("确认范围" to it.title)
                }
                coordinate.confirmationLevelId?.let {
                    add("确认级别" to it)
                }
                // The reference label always gets the pivot suffix appended to the source label.
                add("参照标准" to "${coordinate.source.label}中枢")
                add("背驰类型" to formatDivergenceTypes(coordinate.divergenceTypes))
            },
        )
        is IntervalNestingLabelCoordinate -> buildIntervalItem(sharedState, markets, macdData, coordinate.index)
        is IntervalNestingIconCoordinate -> buildIntervalItem(sharedState, markets, macdData, coordinate.index)
        is RectCoordinate -> buildIntervalItem(sharedState, markets, macdData, coordinate.index)
        else -> null
    }
}
