/*
 * Records a pivot's index and line-index span, two price pairs, enter and leave directions and
 * nested child pivots; confirmedAtIndex is the only mutable field, so it can change after
 * construction.
 */
package app.chan.client.chart.model

import dzx.chan.client.enum.MarketDirection

data class Pivot(
    val startIndex: Int,
    val endIndex: Int,
    val startLineIndex: Int,
    val endLineIndex: Int,
    val high: Double,
    val low: Double,
    val max: Double,
    val min: Double,
    val enterDirection: MarketDirection,
    val leaveDirection: MarketDirection,
    val children: List<Pivot>,
    val finished: Boolean,
    var confirmedAtIndex: Int?,
    val ownerTrendStartIndex: Int?,
    val crossesTrendBoundary: Boolean,
    val ownershipKnownAtIndex: Int?,
)
