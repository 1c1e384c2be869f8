/*
 * Holds one directed price move between two bar indices, so that Pen and Segment2 values, copied
 * field for field by the two from factories, can be handled in one shape.
 */
package chan.kernel

import kotlin.math.max
import kotlin.math.min

data class ChanMovement(
    val startIndex: Int, val startPrice: Double,
    val endIndex: Int, val endPrice: Double,
    val direction: Direction,
    val finished: Boolean,
    val confirmedAtIndex: Int?,
    val finishedAtIndex: Int?
) {
    companion object {
        fun from(pen: Pen) = ChanMovement(
            pen.startIndex, pen.startPrice,
            pen.endIndex, pen.endPrice,
            pen.direction, pen.finished,
            pen.confirmedAtIndex, pen.finishedAtIndex
        )

        fun from(segment: Segment2) = ChanMovement(
            segment.startIndex, segment.startPrice,
            segment.endIndex, segment.endPrice,
            segment.direction, segment.finished,
            segment.confirmedAtIndex, segment.finishedAtIndex
        )
    }

    /**
     * These take the lower or higher endpoint, whatever the direction.
     */
    val lowPrice: Double get() = min(startPrice, endPrice)
    val highPrice: Double get() = max(startPrice, endPrice)
}
