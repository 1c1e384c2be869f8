/*
 * Builds the segment-level trend analysis incrementally, then delays trading signals until the
 * trend owning each pivot is known. updateScanState turns confirmed segments into pens and re-runs
 * the pen segmenter, reusing stored work for the unchanged input prefix. updateState does the same
 * for pivots: it scans each confirmed trend with ChanPlanner and accumulates a global pivot list.
 * attachSegments tags each pivot, and its children recursively, with its owning trend, whether it
 * crosses a trend boundary, and the bar at which ownership became known. withTrendSignalKnowledge
 * then moves segment-sourced buy and sell points to no earlier than that bar and reprices them at
 * its close.
 */
package chan.kernel

/**
 * Extends [state] with [segments]: the leading confirmed segments become pens, only those after
 * the unchanged prefix are converted, and the pen segmenter is re-run on the result.
 */
internal fun updateScanState(state: ChanTrendStructureState, segments: ChanVector<Segment2>, counter: ChanCounter): ChanTrendStructureState {
    val unchangedPrefix = state.input.commonPrefixLength(segments)
    // The stored state is returned as is only when the old input and the new segments match over
    // their whole length.
    if (unchangedPrefix == state.input.size && unchangedPrefix == segments.size) return state
    // As in ChanClassifier.prepareSegments, only the leading run of confirmed segments is used.
    val confirmedCount = segments.indexOfFirst { !it.confirmed }.let { if (it < 0) segments.size else it }
    // Example: prefix 3, 6 confirmed segments and 5 stored pens keep 3 pens and convert segments 3
    // to 5 again.
    var pens = state.pens.take(minOf(unchangedPrefix, confirmedCount, state.pens.size))
    for (index in pens.size until confirmedCount) {
        val segment = segments[index]
        // Each pen takes its segment's position as its index and is always marked confirmed.
        pens = pens.append(
            Pen(segment.startIndex, segment.startPrice, segment.endIndex, segment.endPrice, index, segment.direction, true,
                segment.finished, segment.confirmedAtIndex, segment.finishedAtIndex)
        )
    }
    // With fewer than three pens the segmenter is not run, and the state carries only the segments
    // and pens.
    if (pens.size < 3) return ChanTrendStructureState(segments, pens)
    // The previous sequence state is passed so the segmenter can continue from it instead of
    // starting over.
    val sequence = PenStrokeSegmenter(counter).advance(state.sequence, pens)
    return ChanTrendStructureState(segments, pens, sequence, with(ChanClassifier) { sequence.output.toSegments() })
}

// ============================================================
// Segment / move-trend layer (pure functions)
// ============================================================

fun analyze(
    segments: List<Segment2>,
    config: SegmentPivotConfig
): SegmentTrendResult {
    val prepared = ChanClassifier.prepareSegments(segments)
    // Across trends, pivots are built from the full segment list and attached to trends
    // afterwards. Otherwise each segment becomes a movement and pivots are scanned inside each
    // trend, starting from an empty state.
    val pivots = if (config.allowAcrossTrends) {
        ChanAnalyzer3.buildPivotsFromSegmentList(segments, config).map { attachSegments(it, prepared) }
    } else {
        var units = ChanVector.empty<ChanMovement>()
        segments.forEach { units = units.append(ChanMovement.from(it)) }
        updateState(ChanTrendPivotState(), units, prepared, config, LongSlots()).output
    }
    return SegmentTrendResult(ChanClassifier.classifyExpansions(prepared, pivots, segments), pivots)
}

internal fun updateState(
    state: ChanTrendPivotState,
    units: ChanVector<ChanMovement>,
    structures: List<Trend>,
    config: SegmentPivotConfig,
    slots: LongSlots
): ChanTrendPivotState {
    val unchangedPrefix = state.units.commonPrefixLength(units)
    // Structures are compared as well, because a change in trend boundaries alone must still force
    // a rescan.
    if (unchangedPrefix == state.units.size && unchangedPrefix == units.size && structures == state.structures) return state
    val reuseLimit = minOf(state.entries.size, structures.size)
    // An entry is reused only while its trend is equal and ends before the first changed unit.
    // Example: prefix 10 reuses a trend ending at 9 but not one ending at 10.
    val sharedStructures = (0 until reuseLimit).takeWhile { index ->
        val old = state.entries[index]
        structures[index] == old.trend && old.trend.endSegmentIndex < unchangedPrefix
    }.size
    var entries = state.entries.take(sharedStructures)
    // Each entry stores the cumulative global list, so cutting the entries back also restores the
    // matching global pivots.
    var global = entries.lastOrNull()?.global ?: ChanVector.empty()
    val context = ChanRangeContext(config.allLineOverlap, config.enterLeaveSameDirection, config.timeValidityEnabled)
    for (index in sharedStructures until structures.size) {
        val structure = structures[index]
        // Scanning stops at the first unconfirmed trend, even if later trends are confirmed.
        if (!structure.confirmed) break
        val source = state.entries.getOrNull(index)
        // A scanner is reused when the start and direction match, even if the trend's end has
        // moved.
        val reusable = source?.takeIf { it.trend.startSegmentIndex == structure.startSegmentIndex && it.trend.direction == structure.direction }
        // Example: trend 4..9 with units lastIndex 7 gives 4. The value is clamped to 0 when the
        // trend starts beyond the available units.
        val oldMax = (minOf(structure.endSegmentIndex, units.lastIndex) - structure.startSegmentIndex + 1).coerceAtLeast(0)
        // Only unchanged units inside the trend are reused. Example: prefix 6 and start 4 allow at
        // most 2.
        var localUnits = reusable?.scanner?.input?.take(
            minOf(
                (unchangedPrefix - structure.startSegmentIndex).coerceAtLeast(0),
                minOf(oldMax, reusable.scanner.input.size)
            )
        ) ?: ChanVector.empty()
        for (movementIndex in (structure.startSegmentIndex + localUnits.size) until (structure.startSegmentIndex + oldMax)) {
            localUnits = localUnits.append(units[movementIndex])
        }
        val scanner = ChanPlanner(context, structure.startSegmentIndex, structure.direction, slots)
            .plan(reusable?.scanner ?: ChanPivotScannerState(), localUnits)
        // With temporal set, each pivot's confirmation is pushed to at least its owner's
        // confirmation bar.
        scanner.output.forEach { global = global.append(attachSegments(it, listOf(structure), true)) }
        entries = entries.append(ChanTrendPivotEntry(structure, scanner, global))
    }
    return ChanTrendPivotState(units, structures, entries, global)
}

fun attachSegments(
    pivot: Pivot,
    structures: List<Trend>,
    temporal: Boolean = false
): Pivot {
    // The owner is the first confirmed trend whose segment range contains the pivot's start line.
    val owner = structures.firstOrNull { it.confirmed && it.startSegmentIndex <= pivot.startLineIndex && pivot.startLineIndex <= it.endSegmentIndex }
    // Without an owner, the pivot counts as crossing if any trend, confirmed or not, starts after
    // its start line and at or before its end line.
    val crosses = owner?.let { pivot.endLineIndex > it.endSegmentIndex } ?: structures.any {
        it.startSegmentIndex > pivot.startLineIndex && it.startSegmentIndex <= pivot.endLineIndex
    }
    val knownAt = if (temporal) owner?.confirmedAtIndex else null
    // Example: pivot 12 and owner 15 give 15. The value stays null if the pivot was never
    // confirmed.
    val known = pivot.confirmedAtIndex?.let { maxOf(it, knownAt ?: it) }
    return pivot.copy(
        children = pivot.children.map { attachSegments(it, structures, temporal) }.toMutableList(),
        confirmedAtIndex = known,
        ownerTrendStartIndex = owner?.startIndex,
        crossesTrendBoundary = crosses,
        ownershipKnownAtIndex = knownAt
    )
}

// ============================================================
// Buy / sell trading points
// ============================================================

fun <T> ChanVector<T>.appendMissing(values: List<T>): ChanVector<T> {
    // Keeps the longest equal prefix and appends the remaining values. Example: [a,b,c] with
    // [a,b,d,e] keeps a,b and appends d,e.
    var prefix = 0
    while (prefix < size && prefix < values.size && this[prefix] == values[prefix]) prefix++
    var result = take(prefix)
    for (index in prefix until values.size) result = result.append(values[index])
    return result
}

/**
 * Moves the actionable index of every trading point forward to the bar at which
 * the owning trend of its segment pivot became known.
 */
fun Chan.withTrendSignalKnowledge(marketData: List<MarketData>): Chan {
    // The whole Chan is returned untouched when no segment pivot carries an ownership bar.
    if (segmentPivots.none { it.ownershipKnownAtIndex != null }) return this
    return copy(
        buyPoints1 = buyPoints1.map { buy -> marketData.withTrendBuy(this, buy) },
        buyPoints2 = buyPoints2.map { buy -> marketData.withTrendBuy(this, buy) },
        buyPoints3 = buyPoints3.map { buy -> marketData.withTrendBuy(this, buy) },
        sellPoints1 = sellPoints1.map { sell -> marketData.withTrendSell(this, sell) },
        sellPoints2 = sellPoints2.map { sell -> marketData.withTrendSell(this, sell) },
        sellPoints3 = sellPoints3.map { sell -> marketData.withTrendSell(this, sell) }
    )
}

private fun Chan.knownIndexFor(source: TradePointSource, pivotIndex: Int): Int? {
    // Only segment-sourced points are delayed. A pivotIndex outside segmentPivots yields null,
    // which leaves the point unchanged.
    return if (source == TradePointSource.SEGMENT) {
        segmentPivots.getOrNull(pivotIndex)?.ownershipKnownAtIndex
    } else {
        null
    }
}

private fun List<MarketData>.withTrendBuy(chan: Chan, buy: BuyPoint): BuyPoint {
    val known = chan.knownIndexFor(buy.source, buy.pivotIndex) ?: return buy
    // Falls back from actionable to confirmed to the point's own bar.
    val before = buy.actionableAtIndex ?: buy.confirmedAtIndex ?: buy.index
    val after = maxOf(before, known)
    val confirmed = buy.confirmedAtIndex?.let { maxOf(it, known) }
    // The same instance is returned when nothing moves.
    if (after == before && confirmed == buy.confirmedAtIndex) return buy
    // The ownership bar must be a valid index into this market data list.
    val data = this[after]
    return buy.copy(confirmedAtIndex = confirmed, actionableAtIndex = after, actionableAtTime = data.time, actionablePrice = data.close)
}

private fun List<MarketData>.withTrendSell(chan: Chan, sell: SellPoint): SellPoint {
    // Mirrors withTrendBuy for sell points.
    val known = chan.knownIndexFor(sell.source, sell.pivotIndex) ?: return sell
    val before = sell.actionableAtIndex ?: sell.confirmedAtIndex ?: sell.index
    val after = maxOf(before, known)
    val confirmed = sell.confirmedAtIndex?.let { maxOf(it, known) }
    if (after == before && confirmed == sell.confirmedAtIndex) return sell
    val data = this[after]
    return sell.copy(confirmedAtIndex = confirmed, actionableAtIndex = after, actionableAtTime = data.time, actionablePrice = data.close)
}
