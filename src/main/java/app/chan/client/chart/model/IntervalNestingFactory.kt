/*
 * Turns a selected chart coordinate into interval nestings. Each nesting is a span of bar indices
 * and times taken from the chan analysis in a StandardChartState, with the extreme prices at its
 * two ends. listNestings finds the trend, pen or segment the coordinate points at, and for pens
 * and segments it also finds the nearest earlier one in the same direction. It builds every span
 * through createNesting against state.markets. toHighlightSource maps coordinates to a highlight
 * type and index, and the two frequency helpers read the divergence confirmation scopes in
 * PrimaryChartConfig.
 */
package app.chan.client.chart.model

import trading.chan.client.chart.coordinate.IntervalNestingIconCoordinate
import trading.chan.client.chart.coordinate.IntervalNestingLabelCoordinate
import trading.chan.client.chart.coordinate.KlineCoordinate
import trading.chan.client.chart.coordinate.PenCoordinate
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import trading.chan.client.chart.coordinate.RectCoordinate
import trading.chan.client.chart.coordinate.SegmentCoordinate
import trading.chan.client.chart.coordinate.SegmentDivergenceCoordinate
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate
import trading.chan.client.chart.coordinate.TradePointCoordinate
import trading.chan.client.chart.coordinate.TrendCoordinate
import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig

object IntervalNestingFactory {
/**
 * Example: forceFallback false and freq NONE gives fallback, while freq MINUTE1 gives MINUTE1.
 * With forceFallback true, fallback wins whatever freq is.
 */
internal fun pickFreq(
    freq: KlineFreq,
    fallback: KlineFreq,
    forceFallback: Boolean
): KlineFreq = if (forceFallback || freq == KlineFreq.NONE) fallback else freq

internal fun listConfirmationFreqs(
    freq: KlineFreq,
    config: PrimaryChartConfig
): List<KlineFreq> {
    // NONE and MINUTE1 never get confirmation frequencies, whatever the config says.
    if (freq == KlineFreq.NONE || freq == KlineFreq.MINUTE1) return emptyList()
    val scopes = listOf(
        config.buy1DivergenceConfirmationScope,
        config.sell1DivergenceConfirmationScope
    )
    // Both buy1 and sell1 scopes must be CURRENT_LEVEL to skip confirmation. If only one of them
    // is, the code goes on to the checks below.
    if (scopes.all { it == DivergenceConfirmationScope.CURRENT_LEVEL }) return emptyList()
    return if (scopes.any { it == DivergenceConfirmationScope.ALL_LEVELS }) {
        // drop(1) removes the first entry of the chain returned by confirmationChainToMinute1.
        freq.confirmationChainToMinute1().drop(1)
    } else {
        // Covers every scope mix with no ALL_LEVELS and not all CURRENT_LEVEL. listOfNotNull turns
        // a missing lower level into an empty list.
        listOfNotNull(freq.nextLowerOrNull())
    }
}

/**
 * The when has no else branch, so a new PrimaryChartCoordinate subtype fails compilation here
 * until it is mapped. Only pen and segment pivots carry childIndex and expanded.
 */
private fun buildHighlightSource(
    coordinate: PrimaryChartCoordinate
): IntervalNestingHighlightSource? = when (coordinate) {
    is KlineCoordinate -> IntervalNestingHighlightSource(
        type = IntervalNestingHighlightType.KLINE,
        index = coordinate.index
    )

    is PenCoordinate -> IntervalNestingHighlightSource(
        type = IntervalNestingHighlightType.PEN,
        index = coordinate.index
    )

    is PenPivotCoordinate -> IntervalNestingHighlightSource(
        type = IntervalNestingHighlightType.PEN_PIVOT,
        index = coordinate.index,
        childIndex = coordinate.childIndex,
        expanded = coordinate.expanded
    )

    is TrendCoordinate -> IntervalNestingHighlightSource(
        type = IntervalNestingHighlightType.TREND,
        index = coordinate.index
    )

    is SegmentCoordinate -> IntervalNestingHighlightSource(
        type = IntervalNestingHighlightType.SEGMENT,
        index = coordinate.index
    )

    is SegmentPivotCoordinate -> IntervalNestingHighlightSource(
        type = IntervalNestingHighlightType.SEGMENT_PIVOT,
        index = coordinate.index,
        childIndex = coordinate.childIndex,
        expanded = coordinate.expanded
    )

    is SegmentDivergenceCoordinate,
    is TradePointCoordinate,
    is RectCoordinate,
    is IntervalNestingIconCoordinate,
    is IntervalNestingLabelCoordinate -> null
}

/**
 * Returns spans in the order previous, then current. Any coordinate other than a trend, pen or
 * segment yields an empty list.
 */
internal fun listNestings(
    state: StandardChartState,
    coordinate: PrimaryChartCoordinate
): List<IntervalNesting> {
    return when (coordinate) {
        is TrendCoordinate -> {
            // getOrNull also covers a negative index, so an index outside trends gives an empty
            // list and not an exception.
            val trend = state.chan.trends.getOrNull(coordinate.index) ?: return emptyList()
            listOfNotNull(
                createNesting(
                    state = state,
                    startIndex = trend.startIndex,
                    endIndex = trend.endIndex,
                    startPrice = trend.startPrice,
                    endPrice = trend.endPrice,
                    type = IntervalNestingHighlightType.TREND,
                    index = coordinate.index
                )
            )
        }

        is PenCoordinate -> {
            val pen = state.chan.pens.getOrNull(coordinate.index) ?: return emptyList()
            // If the selected pen's own span cannot be built, nothing is returned, not even the
            // earlier pen.
            val current = createNesting(
                state = state,
                startIndex = pen.startIndex,
                endIndex = pen.endIndex,
                startPrice = pen.startPrice,
                endPrice = pen.endPrice,
                type = IntervalNestingHighlightType.PEN,
                index = coordinate.index
            ) ?: return emptyList()
            // Nearest earlier pen running in the same direction
            val previous = ((coordinate.index - 1) downTo 0)
                .firstOrNull { index ->
                    state.chan.pens[index].direction == pen.direction
                }
                ?.let { index ->
                    val previousPen = state.chan.pens[index]
                    // Example: pens 0 to 4 alternate direction and index 4 is selected. Pen 3 is
                    // skipped, pen 2 matches, and the result is [pen 2, pen 4]. For index 0 the
                    // range is empty, so previous is null.
                    createNesting(
                        state = state,
                        startIndex = previousPen.startIndex,
                        endIndex = previousPen.endIndex,
                        startPrice = previousPen.startPrice,
                        endPrice = previousPen.endPrice,
                        type = IntervalNestingHighlightType.PEN,
                        index = index
                    )
                }
            // listOfNotNull drops previous when no earlier same-direction pen exists or its span
            // could not be built.
            listOfNotNull(previous, current)
        }

        is SegmentCoordinate -> {
            // Mirrors the pen branch, using segments and the SEGMENT highlight type.
            val segment = state.chan.segments.getOrNull(coordinate.index) ?: return emptyList()
            val current = createNesting(
                state = state,
                startIndex = segment.startIndex,
                endIndex = segment.endIndex,
                startPrice = segment.startPrice,
                endPrice = segment.endPrice,
                type = IntervalNestingHighlightType.SEGMENT,
                index = coordinate.index
            ) ?: return emptyList()
            // Nearest earlier segment running in the same direction
            val previous = ((coordinate.index - 1) downTo 0)
                .firstOrNull { index ->
                    state.chan.segments[index].direction == segment.direction
                }
                ?.let { index ->
                    val previousSegment = state.chan.segments[index]
                    createNesting(
                        state = state,
                        startIndex = previousSegment.startIndex,
                        endIndex = previousSegment.endIndex,
                        startPrice = previousSegment.startPrice,
                        endPrice = previousSegment.endPrice,
                        type = IntervalNestingHighlightType.SEGMENT,
                        index = index
                    )
                }
            // Yields one or two nestings, with the earlier segment first when present.
            listOfNotNull(previous, current)
        }

        else -> emptyList()
    }
}

/**
 * Returns null when either index falls outside state.markets. Callers use this to drop the
 * element. The highlight source gets only type and index, with no pivot fields.
 */
private fun createNesting(
    state: StandardChartState,
    startIndex: Int,
    endIndex: Int,
    startPrice: Double,
    endPrice: Double,
    type: IntervalNestingHighlightType,
    index: Int
): IntervalNesting? {
    val startData = state.markets.getOrNull(startIndex) ?: return null
    val endData = state.markets.getOrNull(endIndex) ?: return null
    // Example: with startIndex 0 there is no bar -1, so startTime falls back to bar 0's own time.
    return IntervalNesting(
        // The interval starts at the close of the bar before the start bar when there is one
        startTime = state.markets.getOrNull(startIndex - 1)?.time ?: startData.time,
        endTime = endData.time,
        startIndex = startIndex,
        endIndex = endIndex,
        highlightSource = IntervalNestingHighlightSource(type, index),
        startExtremePrice = startPrice,
        endExtremePrice = endPrice
    )
}

/**
 * Returns null for divergence, trade point, rect, icon and label coordinates.
 */
internal fun PrimaryChartCoordinate.toHighlightSource(): IntervalNestingHighlightSource? =
    buildHighlightSource(this)
}
