/*
 * Immutable record of one pen: start and end indices and prices, its direction, flags, and
 * nullable indices for when it was confirmed and finished.
 */
package app.chan.client.chart.model

import dzx.chan.client.enum.MarketDirection

data class Pen(
    val startIndex: Int,
    val startPrice: Double,
    val endIndex: Int,
    val endPrice: Double,
    val penIndex: Int,
    val direction: MarketDirection,
    val confirmed: Boolean,
    val finished: Boolean,
    val confirmedAtIndex: Int?,
    val finishedAtIndex: Int?,
)
