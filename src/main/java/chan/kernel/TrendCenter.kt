/*
 * Value record for a center over a segment range, with low, high, wave extremes and a known-at
 * index.
 */
package chan.kernel

data class TrendCenter(
    val startSegmentIndex: Int,
    val endSegmentIndex: Int,
    val low: Double,
    val high: Double,
    val waveLow: Double,
    val waveHigh: Double,
    val knownAtIndex: Int
)
