/*
 * Value record for a range between two line indices and times, with high, low, max, min and a
 * finished flag.
 */
package chan.kernel

data class TradePointPivotBasis(
    val startTime: String,
    val endTime: String,
    val startLineIndex: Int,
    val endLineIndex: Int,
    val high: Double,
    val low: Double,
    val max: Double,
    val min: Double,
    val finished: Boolean
)
