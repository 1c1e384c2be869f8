package chan.kernel

/**
 * 线段级分析结果，包含线段趋势和线段中枢。
 */
data class SegmentTrendResult(
    val trends: List<Trend> = emptyList(),
    val pivots: List<Pivot> = emptyList()
)
