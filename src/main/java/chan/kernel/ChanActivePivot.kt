/*
 * Immutable pivot record: integer start and end plus six price levels.
 */
package chan.kernel

data class ChanActivePivot(
    val start: Int,
    val end: Int,
    val low: Double,
    val high: Double,
    val commonLow: Double,
    val commonHigh: Double,
    val minimum: Double,
    val maximum: Double,
)
