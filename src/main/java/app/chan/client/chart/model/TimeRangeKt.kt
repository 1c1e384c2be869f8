/*
 * Turns a time window and optional extreme prices into bar indices. Time strings are compared
 * lexically, after cutting them to the shorter width.
 */
package app.chan.client.chart.model

import kotlin.math.abs

/**
 * Maps the time window of [param] onto indices of [list], then narrows the range to the bars
 * whose low/high match the given extreme prices when both are known and distinct.
 */
internal fun computeIndexRange(list: List<MarketData>, param: NestingTimeParam): IntRange? {
    if (list.isEmpty() || param.startTime.isBlank() || param.endTime.isBlank()) {
        return null
    }
    val normalizedStart = param.startTime
    val normalizedEnd = param.endTime
    val startDigits = normalizedStart.length
    val headDigits = list.first().time.length
    val startIndex: Int
    val endIndex: Int
    when {
        // At equal width the start bar itself is skipped by the strict >, while the end bar is
        // included.
        startDigits == headDigits -> {
            startIndex = list.indexOfFirst { it.time > normalizedStart }
            endIndex = list.indexOfLast { it.time <= normalizedEnd }
        }
        // Window times are longer and are cut to the bar width. For example, a 12-digit start
        // compared against 8-digit bars keeps its first 8 digits, and >= includes the matching
        // bar.
        startDigits > headDigits -> {
            val start = normalizedStart.substring(0, headDigits)
            val end = normalizedEnd.substring(0, headDigits)
            startIndex = list.indexOfFirst { it.time >= start }
            endIndex = list.indexOfLast { it.time <= end }
        }
        else -> {
            startIndex = list.indexOfFirst { it.time.substring(0, startDigits) > normalizedStart }
            endIndex = list.indexOfLast { it.time.substring(0, startDigits) <= normalizedEnd }
        }
    }
    if (startIndex < 0 || endIndex < startIndex) {
        return null
    }
    val extremeStart = param.startExtremePrice ?: return startIndex..endIndex
    val extremeEnd = param.endExtremePrice ?: return startIndex..endIndex
    // Extremes that are equal or not finite give no direction, so the plain window is returned.
    if (!extremeStart.isFinite() || !extremeEnd.isFinite() || abs(extremeEnd - extremeStart) <= 1e-8) {
        return startIndex..endIndex
    }
    // An up trend starts at a low and ends at a high, and a down trend does the reverse.
    val isUpTrend = extremeEnd > extremeStart
    val indices = startIndex..endIndex
    val startMatchIndex = indices.firstOrNull {
        val price = if (isUpTrend) list[it].low else list[it].high
        isNearlyEqual(price, extremeStart)
    }
    val endMatchIndex = indices.reversed().firstOrNull {
        val price = if (isUpTrend) list[it].high else list[it].low
        isNearlyEqual(price, extremeEnd)
    }
    // With no near-exact match, the start falls back to the window's lowest low or highest high.
    val resolvedStart = startMatchIndex ?: if (isUpTrend) {
        indices.minByOrNull { list[it].low }
    } else {
        indices.maxByOrNull { list[it].high }
    }
    val resolvedEnd = endMatchIndex ?: if (isUpTrend) {
        // Searching in reverse makes a tie pick the latest bar.
        indices.reversed().maxByOrNull { list[it].high }
    } else {
        indices.reversed().minByOrNull { list[it].low }
    }
    // Keeps whichever resolved edges still form a valid range inside the window, else the plain
    // window.
    return when {
        resolvedStart != null && resolvedEnd != null && resolvedStart <= resolvedEnd -> resolvedStart..resolvedEnd
        resolvedStart != null && resolvedStart <= endIndex -> resolvedStart..endIndex
        resolvedEnd != null && resolvedEnd >= startIndex -> startIndex..resolvedEnd
        else -> startIndex..endIndex
    }
}

/**
 * The tolerance is relative at 1e-8 but never falls below an absolute 1e-8.
 */
private fun isNearlyEqual(value: Double, target: Double): Boolean {
    val tolerance = maxOf(1e-8, abs(target) * 1e-8)
    return abs(value - target) <= tolerance
}
