/*
 * Holds the pointer state for a chart together with the screen-space shapes of everything drawn on
 * it, and works out which drawn item lies under a point. hitTest walks a fixed priority order:
 * interval labels, interval icons, divergences, trade points with visible labels, then pens,
 * segments and trends compared by distance, pivots, the candle bar, and finally the narrowest
 * interval area. hitTestPrimary re-runs only the search for one item kind against the stored
 * pointer position. Both calls only read the coordinate lists, so those lists must describe the
 * current layout before either is called.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import trading.chan.client.chart.coordinate.CoordinateUtils
import trading.chan.client.chart.coordinate.IntervalNestingIconCoordinate
import trading.chan.client.chart.coordinate.IntervalNestingLabelCoordinate
import trading.chan.client.chart.coordinate.KlineCoordinate
import trading.chan.client.chart.coordinate.PenCoordinate
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import trading.chan.client.chart.coordinate.RectCoordinate
import trading.chan.client.chart.coordinate.SegmentCoordinate
import trading.chan.client.chart.coordinate.SegmentDivergenceCoordinate
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate
import trading.chan.client.chart.coordinate.TradePointCoordinate
import trading.chan.client.chart.coordinate.TrendCoordinate
import trading.chan.client.chart.coordinate.isTradeLabelVisible
import dzx.chan.client.chart.enum.LineType
import app.chan.client.chart.indicator.PrimaryChartConfig
import dzx.chan.client.model.Security

/**
 * Every field is a val, so any change to the pointer or the shapes means building a new instance,
 * for example with copy.
 */
@Stable
data class ChartMouseState(
    val security: Security? = null,
    val position: Offset? = null,
    val isDragging: Boolean = false,
    val flag: String = "",
    val isExited: Boolean = true,
    val leftPositionY: Float = 28f,
    val penCoordinates: List<PenCoordinate> = emptyList(),
    val penPivotCoordinates: List<PenPivotCoordinate> = emptyList(),
    val segmentCoordinates: List<SegmentCoordinate> = emptyList(),
    val trendCoordinates: List<TrendCoordinate> = emptyList(),
    val segmentPivotCoordinates: List<SegmentPivotCoordinate> = emptyList(),
    val tradePointCoordinates: List<TradePointCoordinate> = emptyList(),
    val segmentDivergenceCoordinates: List<SegmentDivergenceCoordinate> = emptyList(),
    val hoveredCoordinate: PrimaryChartCoordinate? = null,
    val lastHoverHitTestPosition: Offset? = null,
    val intervalNestingIconCoordinates: List<IntervalNestingIconCoordinate> = emptyList(),
    val intervalNestingLabelCoordinates: List<IntervalNestingLabelCoordinate> = emptyList(),
    val intervalNestingAreaCoordinates: List<RectCoordinate> = emptyList(),
) {

    /**
     * Returns the first match in priority order, or null when nothing matches. Hidden layers are
     * skipped, so a point over a hidden pen can still fall through to a pivot or a bar.
     */
    fun hitTest(
        position: Offset,
        config: PrimaryChartConfig,
        sharedState: ChartSharedState,
        chartType: String,
    ): PrimaryChartCoordinate? {
        // Labels take precedence over icons, and icons over divergences; a hit runs the label
        // search twice.
        if (findIntervalLabelAt(position) != null) return findIntervalLabelAt(position)
        if (findIntervalIconAt(position) != null) return findIntervalIconAt(position)
        CoordinateUtils.findCoordinateAt(segmentDivergenceCoordinates, position)?.let { return it }

        val tradePoint = findTradePointAt(position)
        // A trade point whose label the config hides does not stop the search, which goes on to
        // the lines.
        if (tradePoint != null && isTradeLabelVisible(tradePoint, config)) {
            return tradePoint
        }

        val pen = if (config.pen.visible) findPenAt(position) else null
        val segment = if (config.segment.visible) findSegmentAt(position) else null
        val trend = if (config.trend.visible) trendCoordinates.firstOrNull { it.contains(position) } else null

        // The trend wins ties. For example, trend distance 4, pen 4 and segment 6 give
        // minOtherDistance 4, so the trend is returned. A missing pen or segment counts as
        // Float.MAX_VALUE, so a lone trend hit always wins.
        if (trend != null) {
            val trendDistance = trend.distanceToLine(position)
            val penDistance = pen?.distanceTo(position) ?: Float.MAX_VALUE
            val segmentDistance = segment?.distanceTo(position) ?: Float.MAX_VALUE
            val minOtherDistance = minOf(penDistance, segmentDistance)

            if (trendDistance <= minOtherDistance) {
                return trend
            }
        }

        when {
            // The pen wins a tie with the segment.
            pen != null && segment != null -> {
                return if (pen.distanceTo(position) <= segment.distanceTo(position)) pen else segment
            }

            pen != null -> return pen
            segment != null -> return segment
        }

        // Pivots are reached only when no pen, segment or trend was chosen.
        if (config.penPivot.visible) findPenPivotAt(position)?.let { return it }
        if (config.segmentPivot.visible) findSegmentPivotAt(position)?.let { return it }

        findBarAt(position, sharedState, config, chartType)?.let { return it }

        return findIntervalAreaAt(position, chartType)
    }

    /**
     * Turns x into a bar index, rebuilds that bar's rectangle from its prices and returns it only
     * if the point lies inside.
     */
    private fun findBarAt(
        position: Offset,
        sharedState: ChartSharedState,
        config: PrimaryChartConfig,
        chartType: String,
    ): KlineCoordinate? {
        // Bars are tested only on the chart type "primary".
        if (chartType != "primary") return null

        val markets: List<MarketData> = sharedState.markets
        val indexRange = sharedState.indexRange
        val priceRange = indexRange.priceMargin

        // A non-positive price range would break the division by priceRange below.
        if (markets.isEmpty() || priceRange <= 0) return null
        if (sharedState.chartSize.width <= 0) return null

        val index = sharedState.xToIndex(position.x)
        // The index must lie in [first, last) of the visible range and inside markets.
        if (!(index in indexRange.first..<indexRange.last && index >= 0 && index < markets.size)) return null
        // With a positive gridStep only every gridStep-th bar can be hit. For example, gridStep 5
        // accepts index 10 and rejects index 7.
        if (sharedState.gridStep > 0 && index % sharedState.gridStep != 0) return null

        val lineSize = sharedState.lineSize
        // For example, index 5, totalExtent 10 and offset.x 20 give barLeft 70.
        val barLeft = (index * lineSize.totalExtent) + sharedState.offset.x
        val barRight = barLeft + lineSize.width
        // A point left of the bar or right of its width misses the bar even though xToIndex mapped
        // it to this index.
        if (position.x < barLeft || position.x > barRight) return null

        val market = markets[index]
        val chanData = market.chanMarketData
        // Chan prices are used only when the line type is CHAN_KLINE and the bar has chan data;
        // otherwise the raw high and low are used.
        val isChan = config.lineType == LineType.CHAN_KLINE
        val high = if (isChan && chanData != null) chanData.high else market.high
        val low = if (isChan && chanData != null) chanData.low else market.low

        // Vertical zoom stretches the drawable height that prices are mapped onto.
        val height = sharedState.chartSize.height * sharedState.zoom.y
        val minPrice = indexRange.minPrice

        // Map prices to screen y; higher prices sit nearer the top
        val highY = (height * (1 - (high - minPrice) / priceRange)).toFloat() + sharedState.offset.y
        // For example, height 400, minPrice 10, priceRange 20 and low 15 give 400 × 0.75 = 300,
        // plus offset.y.
        val lowY = (height * (1 - (low - minPrice) / priceRange)).toFloat() + sharedState.offset.y

        val coordinate = KlineCoordinate(
            Rect(barLeft, highY, barRight, lowY),
            index,
        )

        // This rejects points above the high or below the low.
        return coordinate.takeIf { it.contains(position) }
    }

    /**
     * contains is a coarse test; the 10f distance cap keeps only points close to the line itself.
     */
    private fun findPenAt(position: Offset): PenCoordinate? =
        penCoordinates.firstOrNull { it.contains(position) && it.distanceTo(position) <= 10f }

    private fun findPenPivotAt(position: Offset): PenPivotCoordinate? =
        penPivotCoordinates.firstOrNull { it.contains(position) }

    private fun findSegmentAt(position: Offset): SegmentCoordinate? =
        segmentCoordinates.firstOrNull { it.contains(position) && it.distanceTo(position) <= 10f }

    private fun findSegmentPivotAt(position: Offset): SegmentPivotCoordinate? =
        segmentPivotCoordinates.firstOrNull { it.contains(position) }

    // Later entries are drawn on top, so they are tested first
    private fun findTradePointAt(position: Offset): TradePointCoordinate? =
        tradePointCoordinates.asReversed().firstOrNull { it.contains(position) }

    private fun findIntervalIconAt(position: Offset): IntervalNestingIconCoordinate? =
        intervalNestingIconCoordinates.firstOrNull { it.contains(position) }

    // Later entries are drawn on top, so they are tested first
    private fun findIntervalLabelAt(position: Offset): IntervalNestingLabelCoordinate? =
        intervalNestingLabelCoordinates.asReversed().firstOrNull { it.contains(position) }

    /**
     * Among the interval areas that contain the point, returns the one with the smallest width,
     * and only on the chart type "primary".
     */
    private fun findIntervalAreaAt(
        position: Offset,
        chartType: String,
    ): RectCoordinate? {
        if (chartType != "primary") return null

        val candidates: List<RectCoordinate> = intervalNestingAreaCoordinates.filter {
            it.contains(position)
        }

        // The narrowest enclosing area wins
        return candidates.minByOrNull {
            it.rect.right - it.rect.left
        }
    }

    /**
     * The given coordinate only selects which kind to search. The result is whatever item of that
     * kind now lies under the stored position, which may be a different item, and it is null when
     * there is no position or the pointer has left.
     */
    fun hitTestPrimary(
        coordinate: PrimaryChartCoordinate,
        config: PrimaryChartConfig,
    ): PrimaryChartCoordinate? {
        // This local shadows the position field so that the searches below get a non-null Offset.
        val position = position ?: return null
        if (isExited) return null

        return when (coordinate) {
            is PenCoordinate ->
                if (config.pen.visible) findPenAt(position) else null

            is PenPivotCoordinate ->
                if (config.penPivot.visible) findPenPivotAt(position) else null

            is TrendCoordinate ->
                if (config.trend.visible) {
                    // As in hitTest, trends are matched by contains alone, with no distance cap.
                    trendCoordinates.firstOrNull { it.contains(position) }
                } else {
                    null
                }

            is SegmentCoordinate ->
                if (config.segment.visible) findSegmentAt(position) else null

            is SegmentPivotCoordinate ->
                if (config.segmentPivot.visible) findSegmentPivotAt(position) else null

            is SegmentDivergenceCoordinate ->
                CoordinateUtils.findCoordinateAt(segmentDivergenceCoordinates, position)

            is TradePointCoordinate ->
                findTradePointAt(position)?.takeIf { isTradeLabelVisible(it, config) }

            is IntervalNestingIconCoordinate ->
                findIntervalIconAt(position)

            is IntervalNestingLabelCoordinate ->
                findIntervalLabelAt(position)

            is RectCoordinate ->
                findIntervalAreaAt(position, flag)

            else -> null
        }
    }
}
