/*
 * Finds pivots over a movement list: an entering movement, at least three overlapping middle
 * movements, and a leaving movement. plan keeps one core per processed prefix in history, resumes
 * from the core at the common prefix with the new input, and feeds expand one more movement at a
 * time. expand opens, extends or closes the active pivot. collect then finalizes any active pivot
 * for output without storing it in history, so later input can still extend it.
 */
package chan.kernel

internal class ChanPlanner(
    private val settings: ChanRangeContext,
    private val offset: Int = 0,
    private val direction: Direction? = null,
    private val stats: LongSlots,
) {
    fun plan(
        state: ChanPivotScannerState,
        vector: ChanVector<ChanMovement>
    ): ChanPivotScannerState {
        val prefix = state.input.commonPrefixLength(vector)
        if (prefix == state.input.size && prefix == vector.size) {
            return state
        }
        // history[k] is the core after k+1 movements, so keeping prefix entries resumes right
        // after the shared movements; e.g. prefix 4 keeps four and continues with end 4.
        var entries = state.history.take(minOf(prefix, state.history.size))
        var current = entries.lastOrNull() ?: ChanPivotCore()
        for (end in prefix until vector.size) {
            current = expand(current, vector, end + 1)
            entries = entries.append(current)
        }
        return ChanPivotScannerState(
            input = vector,
            history = entries,
            output = collect(current, vector),
        )
    }

    private fun expand(
        current: ChanPivotCore,
        vector: ChanVector<ChanMovement>,
        count: Int
    ): ChanPivotCore {
        var value = current
        while (true) {
            val existing = value.active
            val candidate = if (existing != null) existing else {
                val i = value.cursor
                // Five movements i..i+4 are needed; with fewer, the core waits for more input.
                if (i + 4 >= count) return value
                stats.slot4++
                val m0 = vector[i]
                val peaks = listOf(vector[i + 1], vector[i + 2], vector[i + 3])
                val m4 = vector[i + 4]
                // low is the highest low and high the lowest high of the three middle movements;
                // e.g. lows 10, 12, 11 and highs 15, 14, 16 give 12 and 14, while commonLow and
                // commonHigh also include the entering and leaving movements.
                val upperBound = peaks.maxOf { it.lowPrice }
                val lowerBound = peaks.minOf { it.highPrice }
                val maxLow = maxOf(m0.lowPrice, m4.lowPrice, upperBound)
                val minHigh = minOf(m0.highPrice, m4.highPrice, lowerBound)
                // The leaving movement need not be finished; only i..i+3 are checked.
                val valid = (i..i + 3).all { idx -> vector[idx].finished }
                    && upperBound <= lowerBound
                    && (direction == null || m0.direction == direction)
                    && (direction == null || !settings.enterLeaveSameDirection || m4.direction == m0.direction)
                    && (!settings.allLineOverlap || maxLow <= minHigh)
                if (!valid) {
                    // A failed window slides forward by one movement.
                    value = value.copy(cursor = i + 1)
                    continue
                }
                ChanActivePivot(
                    start = i,
                    end = i + 4,
                    low = upperBound,
                    high = lowerBound,
                    commonLow = maxLow,
                    commonHigh = minHigh,
                    minimum = peaks.minOf { it.lowPrice },
                    maximum = peaks.maxOf { it.highPrice },
                ).also { value = value.copy(active = it) }
            }
            // With enterLeaveSameDirection the pivot grows two movements at a time, so the new
            // leaving movement is two after the old one.
            val span = if (settings.enterLeaveSameDirection) 2 else 1
            if (candidate.end + span >= count) return value
            stats.slot4++
            val next = vector[candidate.end + span]
            var maxLow = candidate.commonLow
            var minHigh = candidate.commonHigh
            for (idx in candidate.end + 1..candidate.end + span) {
                maxLow = maxOf(maxLow, vector[idx].lowPrice)
                minHigh = minOf(minHigh, vector[idx].highPrice)
            }
            val enterDirectionAllowed = direction == null
                || !settings.enterLeaveSameDirection
                || next.direction == vector[candidate.start].direction
            // Without all-line overlap, the old leaving movement and any movement before the new
            // leaving one must touch the fixed [low, high] range; low and high never change while
            // extending.
            val keep = if (!enterDirectionAllowed) {
                false
            } else if (settings.allLineOverlap) {
                maxLow <= minHigh
            } else {
                (candidate.end until candidate.end + span).all { idx ->
                    vector[idx].lowPrice <= candidate.high && vector[idx].highPrice >= candidate.low
                }
            }
            if (!keep) {
                // A feasible pivot is closed and its leaving movement starts the next search; an
                // infeasible one is dropped and the search restarts one after its entering
                // movement.
                value = if (isFeasible(candidate, vector)) {
                    ChanPivotCore(
                        cursor = candidate.end,
                        active = null,
                        closed = appendSpan(value.closed, buildSpan(candidate, vector), vector, offset),
                    )
                } else {
                    ChanPivotCore(
                        cursor = candidate.start + 1,
                        active = null,
                        closed = value.closed,
                    )
                }
                continue
            }
            var minLowAll = candidate.minimum
            var maxHighAll = candidate.maximum
            // Only movements that become interior update minimum and maximum; the new leaving
            // movement does not.
            for (idx in candidate.end until candidate.end + span) {
                minLowAll = minOf(minLowAll, vector[idx].lowPrice)
                maxHighAll = maxOf(maxHighAll, vector[idx].highPrice)
            }
            value = value.copy(
                active = candidate.copy(
                    end = candidate.end + span,
                    commonLow = maxLow,
                    commonHigh = minHigh,
                    minimum = minLowAll,
                    maximum = maxHighAll,
                )
            )
        }
    }

    private fun collect(
        current: ChanPivotCore,
        vector: ChanVector<ChanMovement>
    ): ChanVector<Pivot> {
        var value = current
        while (true) {
            val active = value.active ?: return value.closed
            if (isFeasible(active, vector)) {
                return appendSpan(value.closed, buildSpan(active, vector), vector, offset)
            }
            // An infeasible active pivot is dropped and scanning resumes after its entering
            // movement; the loop ends once no pivot stays active.
            value = expand(
                current = ChanPivotCore(
                    cursor = active.start + 1,
                    active = null,
                    closed = value.closed,
                ),
                vector = vector,
                count = vector.size,
            )
        }
    }

    // The gap between the entering and leaving lines must be at least as long as either of them.
    private fun isFeasible(
        value: ChanActivePivot,
        vector: ChanVector<ChanMovement>
    ): Boolean {
        if (!settings.timeValidityEnabled) return true
        // E.g. an entering movement over 0..5 and a leaving one over 12..15 give a gap of 7, at
        // least 5, so the pivot is feasible.
        val left = vector[value.start]
        val right = vector[value.end]
        return right.startIndex - left.endIndex >=
            maxOf(left.endIndex - left.startIndex, right.endIndex - right.startIndex)
    }

    private fun buildSpan(
        value: ChanActivePivot,
        vector: ChanVector<ChanMovement>
    ): Pivot {
        val left = vector[value.start]
        val right = vector[value.end]
        // The span runs from the entering movement's end to the leaving one's start, and the
        // leaving movement is checked as the one that may break and confirm it.
        return adjustSpan(
            span = Pivot(
                startIndex = left.endIndex,
                endIndex = right.startIndex,
                startLineIndex = offset + value.start,
                endLineIndex = offset + value.end,
                high = value.high,
                low = value.low,
                max = value.maximum,
                min = value.minimum,
                enterDirection = left.direction,
                leaveDirection = right.direction,
            ),
            movement = right,
        )
    }
}
