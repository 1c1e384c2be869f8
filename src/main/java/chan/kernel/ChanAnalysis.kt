package chan.kernel

/**
 * Extends [state] with [segments], converting only the segments after the
 * unchanged prefix and re-running the stroke builder on the result.
 */
fun updateScanState(state: ChanScanState, segments: ChanVector<Segment2>, slots: LongSlots): ChanScanState {
    val unchangedPrefix = state.input.commonPrefixLength(segments)
    if (unchangedPrefix == state.input.size && unchangedPrefix == segments.size) return state
    // Segments already converted for the shared prefix are kept, and only the tail is rebuilt.
    var scanSegments = state.scanSegments.take(minOf(unchangedPrefix, segments.size))
    for (index in unchangedPrefix until segments.size) {
        val segment = segments[index]
        scanSegments = scanSegments.append(
            ScanSegment(
                segment.startIndex,
                segment.endIndex,
                segment.startPrice,
                segment.endPrice,
                index,
                segment.direction,
                true,
                segment.high,
                segment.low,
                segment.confirmedAtIndex
            )
        )
    }
    val scanner = ChanStrokeBuilderPipeline(slots).buildIncremental(state.scanner, scanSegments)
    return ChanScanState(segments, scanSegments, scanner, ChanClassifier.instance.classify(scanner.strokes))
}

// ============================================================
// Segment / move-trend layer (pure functions)
// ============================================================

fun analyze(
    segments: List<Segment2>,
    config: SegmentPivotConfig2
): SegmentTrendResult {
    val prepared = ChanClassifier.instance.prepareSegments(segments)
    val pivots = if (config.allowAcrossTrends) {
        ChanAnalyzer3.buildPivotsFromSegmentList(segments, config).map { attachSegments(it, prepared) }
    } else {
        var units = ChanVector.empty<ChanMovement>()
        segments.forEach { units = units.append(ChanMovement.from(it)) }
        // A fresh state is used, so nothing is reused here.
        updateState(TrendPivotState(), units, prepared, config, LongSlots()).global
    }
    return SegmentTrendResult(ChanClassifier.instance.classifyExpansions(prepared, pivots, segments), pivots)
}

fun updateState(
    state: TrendPivotState,
    units: ChanVector<ChanMovement>,
    structures: List<Trend>,
    config: SegmentPivotConfig2,
    slots: LongSlots
): TrendPivotState {
    val unchangedPrefix = state.units.commonPrefixLength(units)
    if (unchangedPrefix == state.units.size && unchangedPrefix == units.size && structures == state.structures) return state
    val reuseLimit = minOf(state.entries.size, structures.size)
    // An entry is reused only while its structure is unchanged and ends before the first changed
    // unit. A structure reaching into changed units must be rescanned.
    val sharedStructures = (0 until reuseLimit).takeWhile { index ->
        val old = state.entries[index]
        structures[index] == old.structure && old.structure.endSegmentIndex < unchangedPrefix
    }.size
    var entries = state.entries.take(sharedStructures)
    // Resumes from the pivots gathered up to the last reused entry, or from empty when none is
    // reused.
    var global = entries.lastOrNull()?.global ?: ChanVector.empty()
    val context = PivotRangeContext(config.minOverlap, config.maxOverlap, config.strict)
    for (index in sharedStructures until structures.size) {
        val structure = structures[index]
        // Processing stops at the first unconfirmed structure, so confirmed structures after it
        // get no entry.
        if (!structure.confirmed) break
        val source = state.entries.getOrNull(index)
        val reusable = source?.takeIf { it.structure.startSegmentIndex == structure.startSegmentIndex && it.structure.direction == structure.direction }
        // Counts the units this structure covers, clipped to the units available. For example,
        // start 3, end 10 and lastIndex 7 give 5. It is 0 when the start lies past the last unit.
        val oldMax = (minOf(structure.endSegmentIndex, units.lastIndex) - structure.startSegmentIndex + 1).coerceAtLeast(0)
        // Keeps the part of the earlier scanner input that still sits inside the unchanged prefix.
        // For example, unchangedPrefix 6 and start 3 keep at most 3 units.
        var localUnits = reusable?.scanner?.input?.take(
            minOf(
                (unchangedPrefix - structure.startSegmentIndex).coerceAtLeast(0),
                minOf(oldMax, reusable.scanner.input.size)
            )
        ) ?: ChanVector.empty()
        for (movementIndex in (structure.startSegmentIndex + localUnits.size) until (structure.startSegmentIndex + oldMax)) {
            localUnits = localUnits.append(units[movementIndex])
        }
        val scanner = ChanPivotScanner(context, structure.startSegmentIndex, structure.direction, slots)
            .rebuild(reusable?.scanner ?: ChanPivotScannerState(), localUnits)
        // global accumulates across all entries. Each entry stores its snapshot so a later update
        // can resume from the last shared entry.
        scanner.output.forEach { global = global.append(attachSegments(it, listOf(structure), true)) }
        entries = entries.append(ChanTrendPivotEntry(structure, scanner, global))
    }
    return TrendPivotState(units, structures, entries, global)
}

fun attachSegments(
    pivot: Pivot,
    structures: List<Trend>,
    temporal: Boolean = false
): Pivot {
    val owner = structures.firstOrNull { it.confirmed && it.startSegmentIndex <= pivot.startLineIndex && pivot.startLineIndex <= it.endSegmentIndex }
    // With an owner, this is true when the pivot ends past the owner's end. Without one, it is
    // true when any structure starts inside the pivot after its start.
    val crosses = owner?.let { pivot.endLineIndex > it.endSegmentIndex } ?: structures.any {
        it.startSegmentIndex > pivot.startLineIndex && it.startSegmentIndex <= pivot.endLineIndex
    }
    // Ownership timing is recorded only in temporal mode.
    val knownAt = if (temporal) owner?.confirmedAtIndex else null
    // Confirmation never comes before ownership is known, and a null confirmation stays null.
    val known = pivot.confirmedAtIndex?.let { maxOf(it, knownAt ?: it) }
    return pivot.copy(
        children = pivot.children.map { attachSegments(it, structures, temporal) },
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
    var prefix = 0
    // The result equals values, reusing the leading elements that already match.
    while (prefix < size && prefix < values.size && this[prefix] == values[prefix]) prefix++
    var result = take(prefix)
    for (index in prefix until values.size) result = result.append(values[index])
    return result
}

/**
 * Moves the actionable index of every trading point forward to the bar at which
 * the owning trend of its segment pivot became known.
 */
fun Chan.withTrendSignalKnowledge(marketData: List<MarketData2>): Chan {
    if (segmentPivots.none { it.ownershipKnownAtIndex != null }) return this
    return copy(
        buyPoints1 = buyPoints1.mapEach { buy -> marketData.withTrendBuy(this, buy) },
        buyPoints2 = buyPoints2.mapEach { buy -> marketData.withTrendBuy(this, buy) },
        buyPoints3 = buyPoints3.mapEach { buy -> marketData.withTrendBuy(this, buy) },
        sellPoints1 = sellPoints1.mapEach { sell -> marketData.withTrendSell(this, sell) },
        sellPoints2 = sellPoints2.mapEach { sell -> marketData.withTrendSell(this, sell) },
        sellPoints3 = sellPoints3.mapEach { sell -> marketData.withTrendSell(this, sell) }
    )
}

/**
 * Only segment-sourced points are delayed, and other sources keep their indices.
 */
private fun Chan.knownIndexFor(source: TradePointSource, pivotIndex: Int): Int? {
    return if (source == TradePointSource.SEGMENT) {
        segmentPivots.getOrNull(pivotIndex)?.ownershipKnownAtIndex
    } else {
        null
    }
}

private fun List<MarketData2>.withTrendBuy(chan: Chan, buy: BuyPoint): BuyPoint {
    val known = chan.knownIndexFor(buy.source, buy.pivotIndex) ?: return buy
    val before = buy.actionableAtIndex ?: buy.confirmedAtIndex ?: buy.index
    // The actionable index only moves forward. For example, 12 with known 15 becomes 15.
    val after = maxOf(before, known)
    val confirmed = buy.confirmedAtIndex?.let { maxOf(it, known) }
    // The same instance is returned when nothing changes.
    if (after == before && confirmed == buy.confirmedAtIndex) return buy
    // after must be a valid index into the market data, or this throws.
    val data = this[after]
    return buy.copy(confirmedAtIndex = confirmed, actionableAtIndex = after, actionableAtTime = data.time, actionablePrice = data.close)
}

private fun List<MarketData2>.withTrendSell(chan: Chan, sell: SellPoint): SellPoint {
    val known = chan.knownIndexFor(sell.source, sell.pivotIndex) ?: return sell
    val before = sell.actionableAtIndex ?: sell.confirmedAtIndex ?: sell.index
    val after = maxOf(before, known)
    val confirmed = sell.confirmedAtIndex?.let { maxOf(it, known) }
    if (after == before && confirmed == sell.confirmedAtIndex) return sell
    val data = this[after]
    return sell.copy(confirmedAtIndex = confirmed, actionableAtIndex = after, actionableAtTime = data.time, actionablePrice = data.close)
}
