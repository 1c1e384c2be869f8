/*
 * Keeps pivot plans incremental: rebuildPlan reuses cached per-segment entries up to the first
 * changed pen or segment, reruns ChanPlanner on later segments, and merges their leaf spans into
 * one cumulative list through appendSpan, which calls adjustSpan to recompute whether the merged
 * span is broken and confirmed.
 */
package chan.kernel

fun <T> mapMovements(
    vector: ChanVector<ChanMovement>,
    source: ChanVector<T>,
    prefix: Int,
    mapper: (T) -> ChanMovement
): ChanVector<ChanMovement> {
    // The result always has source.size elements; e.g. vector 5, source 7, prefix 3 keeps 3 and
    // maps source[3] to source[6].
    var movements = vector.take(minOf(prefix, vector.size, source.size))
    for (i in movements.size until source.size) {
        movements = movements.append(mapper(source[i]))
    }
    return movements
}

fun adjustSpan(span: Pivot, movement: ChanMovement): Pivot {
    // Breaking needs the leaving direction and an end beyond the span by more than 1e-8; e.g. high
    // 14 and an UP end at 14.5 breaks, while FLAT never breaks.
    val breaks = if (movement.direction == span.leaveDirection) {
        when (movement.direction) {
            Direction.UP -> movement.endPrice > span.high + 1e-8
            Direction.DOWN -> movement.endPrice + 1e-8 < span.low
            Direction.FLAT -> false
        }
    } else {
        false
    }
    // Only a finished movement with a known finishing index finishes the span and confirms it.
    val fixed = breaks && movement.finished && movement.finishedAtIndex != null
    // A span that no longer breaks gets finished reset to false and confirmedAtIndex cleared.
    return span.copy(
        finished = fixed,
        confirmedAtIndex = movement.finishedAtIndex.takeIf { fixed },
    )
}

fun appendSpan(
    current: ChanVector<Pivot>,
    span: Pivot,
    vector: List<ChanMovement>,
    offset: Int = 0
): ChanVector<Pivot> {
    // Merging needs the same entering direction, the new span starting on the line where the last
    // one ends, and overlapping extremes.
    val last = current.lastOrNull()
    val canMerge = last != null
        && last.enterDirection == span.enterDirection
        && last.endLineIndex == span.startLineIndex
        && if (span.enterDirection == Direction.UP) {
            last.max > span.min
        } else {
            last.min < span.max
        }
    if (!canMerge) return current.append(span)

    // Children stay one level deep: a plain span becomes the first child, and a merged one gets
    // the new span appended.
    val combined = if (last.children.isEmpty()) mutableListOf(last, span) else (last.children + span).toMutableList()
    val merged = last.copy(
        endIndex = span.endIndex,
        endLineIndex = span.endLineIndex,
        high = maxOf(last.high, span.high),
        low = minOf(last.low, span.low),
        max = maxOf(last.max, span.max),
        min = minOf(last.min, span.min),
        leaveDirection = span.leaveDirection,
        children = combined,
    )
    // Subtracting offset maps the absolute end line index into vector, which must hold that line.
    return current.set(current.lastIndex, adjustSpan(merged, vector[merged.endLineIndex - offset]))
}

internal fun rebuildPlan(
    state: ChanBoundedPivotState,
    pens: ChanVector<ChanMovement>,
    edges: ChanVector<Segment2>,
    config: PenPivotConfig2,
    planParams: LongSlots
): ChanBoundedPivotState {
    val prefixPens = state.pens.commonPrefixLength(pens)
    val prefixEdges = state.segments.commonPrefixLength(edges)
    if (prefixPens == state.pens.size && prefixPens == pens.size && prefixEdges == state.segments.size && prefixEdges == edges.size) {
        return state
    }
    // First segment whose end pen is at or after the first changed pen.
    val suffixPens = generateSequence(0 to edges.size) { (start, endExclusive) ->
        if (start >= endExclusive) {
            null
        } else {
            val mid = (start + endExclusive) / 2
            if (edges[mid].endPenIndex < prefixPens) (mid + 1 to endExclusive) else (start to mid)
        }
    }.last().first
    val reused = minOf(suffixPens, prefixEdges, state.entries.size)
    var caches = state.entries.take(reused)
    // The global output restarts from the last kept entry's cumulative list.
    var output = caches.lastOrNull()?.global ?: ChanVector.empty()
    val range = ChanRangeContext(config.allLineOverlap, config.enterLeaveSameDirection, config.timeValidityEnabled)
    for (i in reused until edges.size) {
        val item = edges[i]
        // An old entry is reused only when it has the same start pen and direction.
        val previous = state.entries.getOrNull(i)?.takeIf {
            it.segment.startPenIndex == item.startPenIndex && it.segment.direction == item.direction
        }
        // Only pens before prefixPens are unchanged, so at most that many old inputs, counted from
        // the segment start and capped by its length, are kept.
        val prefixPenLocal = (prefixPens - item.startPenIndex).coerceAtLeast(0)
        var movements = previous?.scanner?.input?.take(
            minOf(
                prefixPenLocal,
                previous.scanner.input.size,
                (item.endPenIndex - item.startPenIndex + 1).coerceAtLeast(0)
            )
        ) ?: ChanVector.empty()
        for (idx in item.startPenIndex + movements.size..minOf(item.endPenIndex, pens.lastIndex)) {
            movements = movements.append(pens[idx])
        }
        val planner = ChanPlanner(range, item.startPenIndex, item.direction, planParams)
        val scanner = previous?.scanner ?: ChanPivotScannerState()
        val next = planner.plan(scanner, movements)
        for (span in next.output) {
            output = collectSpans(output, pens, span)
        }
        caches = caches.append(ChanBoundedPivotEntry(item, next, output))
    }
    return ChanBoundedPivotState(pens, edges, caches, output)
}

/**
 * Only leaf spans reach appendSpan; pens is indexed absolutely, so the default offset of zero
 * fits.
 */
private fun collectSpans(
    current: ChanVector<Pivot>,
    pens: ChanVector<ChanMovement>,
    span: Pivot
): ChanVector<Pivot> = if (span.children.isEmpty()) {
    appendSpan(current, span, pens)
} else {
    span.children.fold(current) { value, child -> collectSpans(value, pens, child) }
}
