/*
 * Holds one serializable price segment, its bar and pen index ranges, direction, and mutable
 * confirmed and finished flags.
 */
package app.chan.client.chart.model

import dzx.chan.client.enum.MarketDirection
import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * Both flags default to true, while their AtIndex fields default to null.
 */
@Serializable
data class Segment(
    var startIndex: Int,
    var startPrice: Double,
    var endIndex: Int,
    var endPrice: Double,
    var startPenIndex: Int,
    var endPenIndex: Int,
    var direction: MarketDirection,
    var confirmed: Boolean = true,
    var finished: Boolean = true,
    var confirmedAtIndex: Int? = null,
    var finishedAtIndex: Int? = null,
) {
    /**
     * The value is never negative, whatever the direction: start 10.5 and end 8.0 give 2.5.
     */
    val height: Double get() = abs(endPrice - startPrice)
}
