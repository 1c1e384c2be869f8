/*
 * Holds one segment between two price points and the pen indices at its ends. Start fields are
 * fixed, while the end values, end pen index and finished state can be reassigned; confirmed is
 * fixed at construction.
 */
package chan.kernel

import kotlin.math.abs

data class Segment2(
    val startIndex: Int,
    val startPrice: Double,
    var endIndex: Int,
    var endPrice: Double,
    val startPenIndex: Int,
    var endPenIndex: Int,
    val direction: Direction,
    val confirmed: Boolean = true,
    var finished: Boolean = true,
    var confirmedAtIndex: Int? = null,
    var finishedAtIndex: Int? = null,
) {
    /**
     * Absolute price span, so it is positive in either direction; start 10.0 and end 7.5 give 2.5.
     * It reflects any later change to endPrice.
     */
    val amplitude: Double
        get() = abs(endPrice - startPrice)

    /**
     * Prints the name Segment rather than Segment2, so new properties must be added here by hand.
     */
    override fun toString(): String =
        "Segment(startIndex=$startIndex, startPrice=$startPrice, endIndex=$endIndex, endPrice=$endPrice" +
            ", startPenIndex=$startPenIndex, endPenIndex=$endPenIndex, direction=$direction, confirmed=$confirmed" +
            ", finished=$finished, confirmedAtIndex=$confirmedAtIndex, finishedAtIndex=$finishedAtIndex)"
}
