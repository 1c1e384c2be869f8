/*
 * Value record for a directed trend spanning price indices and segment indices, with confirmed and
 * finished flags, nullable indices for each, its kind and its centers.
 */
package chan.kernel

/**
 * Data class equality compares every field, the centers list included, and crossingCenterCount is
 * zero when omitted.
 */
data class Trend(
    val startIndex: Int,
    val startPrice: Double,
    val endIndex: Int,
    val endPrice: Double,
    val startSegmentIndex: Int,
    val endSegmentIndex: Int,
    val direction: Direction,
    val confirmed: Boolean,
    val finished: Boolean,
    val confirmedAtIndex: Int?,
    val finishedAtIndex: Int?,
    val type: ChanMovementKind,
    val centers: List<TrendCenter>,
    val crossingCenterCount: Int = 0
)
