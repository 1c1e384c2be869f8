/*
 * Start and end points of the measured leg, the direction, and whether extension levels were
 * chosen at capture time.
 */
package chan.client.chart.indicator.fibonacci

import dzx.chan.client.enum.MarketDirection

data class FibonacciSourceSnapshot(
    val rangeStartIndex: Int,
    val rangeStartPrice: Double,
    val rangeEndIndex: Int,
    val rangeEndPrice: Double,
    val direction: MarketDirection,
    val extendedLevelsVisible: Boolean
)
