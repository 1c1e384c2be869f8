/*
 * Builds Fibonacci retracement snapshots from the last two confirmed pens or segments. The
 * second-to-last confirmed item gives the measured price range. The last item gives the direction
 * and the current price, which decide whether levels beyond 100% are shown. createSourceSnapshot
 * stores that choice as a flag. buildDrawingSnapshot later rebuilds the range from the stored
 * prices to pick the level list and to decide which bar index anchors the 0% line and which
 * anchors the 100% line.
 */
package chan.client.chart.indicator.fibonacci

import app.chan.client.chart.model.Pen
import app.chan.client.chart.model.Segment
import dzx.chan.client.enum.MarketDirection
import kotlin.math.max
import kotlin.math.min

fun buildSourceSnapshot(pens: List<Pen>): FibonacciSourceSnapshot? {
    val confirmed = pens.filter { it.confirmed }
    if (confirmed.size < 2) return null
    // The range is measured on the item before the last; fewer than two confirmed items leaves
    // nothing to measure, so null is returned.
    val icon = confirmed[confirmed.lastIndex - 1]
    val current = confirmed.last()
    return createSourceSnapshot(
        icon.startIndex,
        icon.startPrice,
        icon.endIndex,
        icon.endPrice,
        current.direction,
        current.endPrice
    )
}

fun buildSourceSnapshotFromSegments(segments: List<Segment>): FibonacciSourceSnapshot? {
    val confirmed = segments.filter { it.confirmed }
    if (confirmed.size < 2) return null
    val icon = confirmed[confirmed.lastIndex - 1]
    val current = confirmed.last()
    return createSourceSnapshot(
        icon.startIndex,
        icon.startPrice,
        icon.endIndex,
        icon.endPrice,
        current.direction,
        current.endPrice
    )
}

fun buildDrawingSnapshot(source: FibonacciSourceSnapshot): FibonacciDrawingSnapshot? {
    val range = createRange(source.rangeStartPrice, source.rangeEndPrice, source.direction) ?: return null
    // Example: DOWN with start 20 and end 10 gives zeroPrice 20, so the start index anchors 0% and
    // the end index anchors 100%; with UP the anchors swap.
    val startIsZero = source.rangeStartPrice == range.zeroPrice
    return FibonacciDrawingSnapshot(
        range = range,
        levels = if (source.extendedLevelsVisible) FibonacciLevel.extendedLevels else FibonacciLevel.baseLevels,
        zeroAnchorIndex = if (startIsZero) source.rangeStartIndex else source.rangeEndIndex,
        oneHundredAnchorIndex = if (startIsZero) source.rangeEndIndex else source.rangeStartIndex
    )
}

private fun createSourceSnapshot(
    startIndex: Int,
    startPrice: Double,
    endIndex: Int,
    endPrice: Double,
    direction: MarketDirection,
    currentPrice: Double
): FibonacciSourceSnapshot {
    val range = createRange(startPrice, endPrice, direction)
    return FibonacciSourceSnapshot(
        rangeStartIndex = startIndex,
        rangeStartPrice = startPrice,
        rangeEndIndex = endIndex,
        rangeEndPrice = endPrice,
        direction = direction,
        extendedLevelsVisible = range?.let {
            // A flat range makes createRange return null, so the flag falls back to false.
            selectLevels(it, currentPrice) == FibonacciLevel.extendedLevels
        } ?: false
    )
}

fun selectLevels(range: FibonacciRange, currentPrice: Double): List<FibonacciLevel> {
    // "Beyond 100%" depends on orientation: with zero 10 and hundred 20, a price of 21 extends;
    // with zero 20 and hundred 10, a price of 9 does; a price exactly at 100% keeps the base
    // levels.
    val extended = if (range.oneHundredPrice >= range.zeroPrice) {
        currentPrice > range.oneHundredPrice
    } else {
        currentPrice < range.oneHundredPrice
    }
    return if (extended) FibonacciLevel.extendedLevels else FibonacciLevel.baseLevels
}

private fun createRange(
    startPrice: Double,
    endPrice: Double,
    direction: MarketDirection
): FibonacciRange? {
    if (startPrice == endPrice) return null
    val low = min(startPrice, endPrice)
    val high = max(startPrice, endPrice)
    // DOWN puts 0% at the high; every other direction puts 0% at the low.
    return FibonacciRange(
        zeroPrice = if (direction == MarketDirection.DOWN) high else low,
        oneHundredPrice = if (direction == MarketDirection.DOWN) low else high
    )
}
