/*
 * Value record describing one line by role, index, start and end time and price, and a finished
 * flag.
 */
package chan.kernel

data class TradePointMovementBasis(
    val role: String,
    val lineIndex: Int,
    val startTime: String,
    val endTime: String,
    val startPrice: Double,
    val endPrice: Double,
    val finished: Boolean
)
