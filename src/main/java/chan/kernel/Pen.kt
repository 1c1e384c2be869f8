/*
 * Records a price move between two bar indexes; the end point and status flags can change after
 * creation.
 */
package chan.kernel

import kotlin.math.abs

data class Pen(
    val startIndex: Int,
    val startPrice: Double,
    var endIndex: Int,
    var endPrice: Double,
    val penIndex: Int = 0,
    val direction: Direction,
    var confirmed: Boolean = true,
    var finished: Boolean = true,
    var confirmedAtIndex: Int? = null,
    var finishedAtIndex: Int? = null
) {
    /**
     * Always non-negative whatever the direction, e.g. 10.0 to 7.5 gives 2.5.
     */
    val amplitude: Double get() = abs(endPrice - startPrice)
}
