/*
 * Holds one analysis result as lists of pens, segments, their pivots, trends, divergences, and
 * three numbered groups each of buy and sell points.
 */
package chan.kernel

/**
 * Every list defaults to empty, so Chan() is a valid empty result.
 */
data class Chan(
    val pens: List<Pen> = emptyList(),
    val penPivots: List<Pivot> = emptyList(),
    val segments: List<Segment2> = emptyList(),
    val segmentPivots: List<Pivot> = emptyList(),
    val buyPoints1: List<BuyPoint> = emptyList(),
    val buyPoints2: List<BuyPoint> = emptyList(),
    val buyPoints3: List<BuyPoint> = emptyList(),
    val sellPoints1: List<SellPoint> = emptyList(),
    val sellPoints2: List<SellPoint> = emptyList(),
    val sellPoints3: List<SellPoint> = emptyList(),
    val segmentDivergences: List<SegmentDivergencePoint> = emptyList(),
    val trends: List<Trend> = emptyList(),
    val trendDivergences: List<SegmentDivergencePoint> = emptyList(),
)
