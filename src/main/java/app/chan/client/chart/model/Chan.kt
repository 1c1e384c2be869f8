/*
 * Bundles the results of one calculation into one snapshot; every list defaults to empty and
 * calculationGeneration to 0, so a default instance holds no results.
 */
package app.chan.client.chart.model

import dzx.chan.client.chart.enum.ChanCalculationEngine
import chan.kernel.SegmentDivergencePoint
import chan.kernel.Trend

/**
 * Buy and sell points are split into three lists each, and calculationMarkets and
 * requestedCalculationEngine stay null unless given.
 */
data class Chan(val pens: List<Pen> = emptyList(), val penPivots: List<Pivot> = emptyList(), val segments: List<Segment> = emptyList(), val segmentPivots: List<Pivot> = emptyList(), val trends: List<Trend> = emptyList(), val buyPoints1: List<BuyPoint> = emptyList(), val buyPoints2: List<BuyPoint> = emptyList(), val buyPoints3: List<BuyPoint> = emptyList(), val sellPoints1: List<SellPoint> = emptyList(), val sellPoints2: List<SellPoint> = emptyList(), val sellPoints3: List<SellPoint> = emptyList(), val calculationGeneration: Long = 0L, val segmentDivergences: List<SegmentDivergencePoint> = emptyList(), val calculationMarkets: List<MarketData>? = null, val requestedCalculationEngine: ChanCalculationEngine? = null, val trendDivergences: List<SegmentDivergencePoint> = emptyList()) {
    /**
     * Builds a new list on every read, with segment divergences first, then trend divergences, and
     * keeps duplicates.
     */
    val allDivergences: List<SegmentDivergencePoint> get() = segmentDivergences + trendDivergences
}
