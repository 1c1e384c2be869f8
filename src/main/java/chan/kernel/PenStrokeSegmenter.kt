/*
 * Splits a list of pens into price segments and keeps the work incremental across calls. advance
 * compares the new pens with the cached State and picks a starting pen with findStart and probeAt.
 * It then walks the leading finished pens, using findEndDecision and findFractalEnd to prove where
 * each segment ends, and records each as Completed with a finishedAt index. Pens after the last
 * completed segment become provisional segments through addSegments. The State returned by one
 * call must be passed to the next for any reuse to happen.
 */
package chan.kernel

import kotlin.math.max
import kotlin.math.min

class PenStrokeSegmenter(private val counter: ChanCounter) {
    /**
     * A merged price range. After merging, high and low may come from different pens, so each
     * keeps its own pen index.
     */
    private data class Feature(val high: Double, val low: Double, val highPenIndex: Int, val lowPenIndex: Int)

    /** Feature sequence that merges contained features in the current direction. */
    private class FeatureSequence(var direction: Direction) {
        /**
         * Only the last entry is ever replaced. Earlier entries stay fixed once a later one is
         * added.
         */
        val features = ArrayList<Feature>()

        /** Returns true when a new feature was added, false when it was merged into the last one. */
        fun tryAppend(value: Feature): Boolean {
            val last = features.lastOrNull()
            if (last == null) { features.add(value); return true }
            // Containment either way, equal ranges included, merges into the last feature.
            // Example: going UP, last [10,20] and value [12,18] become [12,20], keeping the higher
            // high and the higher low. Going DOWN the result is [10,18].
            if ((last.high >= value.high && last.low <= value.low) || (value.high >= last.high && value.low <= last.low)) {
                val keepHigh = if (direction == Direction.UP) value.high > last.high else value.high < last.high
                val keepLow = if (direction == Direction.UP) value.low > last.low else value.low < last.low
                features[features.lastIndex] = Feature(
                    if (keepHigh) value.high else last.high,
                    if (keepLow) value.low else last.low,
                    if (keepHigh) value.highPenIndex else last.highPenIndex,
                    if (keepLow) value.lowPenIndex else last.lowPenIndex,
                )
                return false
            }
            // A feature that is not contained resets the direction from the change in highs, and
            // that direction steers the next merge.
            direction = if (value.high > last.high) Direction.UP else Direction.DOWN
            features.add(value)
            return true
        }

        /**
         * True when the last three features form a fractal: for UP the middle has strictly the
         * highest high and low, for DOWN strictly the lowest. Fewer than three features never
         * qualify.
         */
        fun endsInExtreme(direction: Direction): Boolean {
            if (features.size < 3) return false
            val previous = features[features.lastIndex - 2]
            val middle = features[features.lastIndex - 1]
            val current = features.last()
            return if (direction == Direction.UP) {
                middle.high > previous.high && middle.high > current.high && middle.low > previous.low && middle.low > current.low
            } else {
                middle.high < previous.high && middle.high < current.high && middle.low < previous.low && middle.low < current.low
            }
        }
    }

    /**
     * Outcome of probeAt. readyAt is the pen that confirms the start and invalidatedAt the pen
     * that breaks it; both null means the pens so far decide nothing.
     */
    private data class InitialProbe(val readyAt: Int? = null, val invalidatedAt: Int? = null)
    private enum class GapKind { NO_GAP, SECOND_SEQUENCE_FRACTAL }
    /**
     * endPenIndex is the segment's last pen, evidencePenIndex the pen that proved the end, and
     * kind tells which rule fired.
     */
    private data class EndDecision(val endPenIndex: Int, val evidencePenIndex: Int, val kind: GapKind)
    /**
     * evidence is the evidence pen index. advance drops the entry once that pen is no longer
     * inside the unchanged input prefix.
     */
    data class Completed(val segment: Segment2, val evidence: Int)

    /**
     * Cache carried between advance calls. initial is the (start pen, ready pen) pair, and
     * stableKnown holds one running-max finishedAtIndex per leading finished pen.
     */
    data class State(
        val input: ChanVector<Pen> = ChanVector.empty(),
        val completed: ChanVector<Completed> = ChanVector.empty(),
        val initial: Pair<Int, Int>? = null,
        val stableKnown: ChanVector<Int> = ChanVector.empty(),
        val output: ChanVector<Segment2> = ChanVector.empty(),
    )

    /** Recomputes the segments for [pens], reusing the parts of [state] that are still valid. */
    fun advance(
        state: State,
        pens: ChanVector<Pen>,
    ): State {
        val commonPrefix = state.input.commonPrefixLength(pens)
        /**
         * Identical input returns the state unchanged.
         */
        if (commonPrefix == state.input.size && commonPrefix == pens.size) return state

        /**
         * stableKnown is kept only for the unchanged prefix, then extended over further leading
         * finished pens. Each entry is the max of that pen's finishedAtIndex and the previous
         * entry, so finishedAt 5, 3, 8 gives 5, 5, 8.
         */
        var knownLength = minOf(commonPrefix, state.stableKnown.size, pens.size).let { state.stableKnown.take(it) }
        while (knownLength.size < pens.size && pens[knownLength.size].let { it.finished && it.finishedAtIndex != null }) {
            val finishedAt = pens[knownLength.size].finishedAtIndex!!
            knownLength = knownLength.append(maxOf(finishedAt, knownLength.lastOrNull() ?: 0))
        }
        /**
         * Count of leading finished pens. Completed segments are searched only inside this range.
         */
        val structurallyStable = knownLength.size
        /**
         * The old start is kept if the finished area is unchanged. It is also kept if it begins at
         * pen 0 or 1 and both prefixes reach past its ready pen.
         */
        val penMonitorStable = state.initial?.let {
            commonPrefix >= state.stableKnown.size && structurallyStable == state.stableKnown.size ||
            it.first <= 1 && commonPrefix > it.second && structurallyStable > it.second
        } == true
        /**
         * Otherwise the start is searched among finished pens only. Failing that, the whole input
         * is probed and one provisional segment is returned, with no completed entries and no
         * saved start.
         */
        val start = (if (penMonitorStable) state.initial else null)
            ?: findStart(pens.subList(0, structurallyStable))
            ?: run {
                val raw = findStart(pens)
                val bootstrap = ArrayList<Segment2>()
                if (raw != null) addSegments(bootstrap, pens, raw.first, null, true)
                return State(pens, ChanVector.empty(), null, knownLength, ChanVector.from(bootstrap))
            }
        /**
         * Completed segments belong to their start, so a different start discards them all.
         */
        var completed = if (start == state.initial) state.completed else ChanVector.empty()
        /**
         * Trailing entries whose evidence pen is at or past the first changed pen are dropped and
         * recomputed.
         */
        while (completed.isNotEmpty() && completed.last().evidence >= commonPrefix) completed = completed.take(completed.size - 1)
        /**
         * Work resumes after the last kept segment. knownStart is the finishedAt floor, taken from
         * that segment or from the start's ready pen.
         */
        var index = completed.lastOrNull()?.segment?.endPenIndex?.plus(1) ?: start.first
        var knownStart = completed.lastOrNull()?.segment?.finishedAtIndex ?: knownLength[start.second]

        /**
         * If neither the finished range, the completed list nor the start changed, the completed
         * list is current and the search is skipped.
         */
        val initialPrefixStable = commonPrefix >= state.stableKnown.size &&
            structurallyStable == state.stableKnown.size &&
            completed.size == state.completed.size &&
            start == state.initial
        if (!initialPrefixStable) {
            // Each pass closes one segment. The loop stops at a pen that does not open a three-pen
            // sequence, or when no end is proven within the finished pens.
            while (index < structurallyStable && isSequenceStart(pens, index)) {
                val end = findEndDecision(pens, index, structurallyStable) ?: break
                // The finish index is never earlier than the previous segment's.
                val finishedAt = maxOf(knownLength[end.evidencePenIndex], knownStart)
                completed = completed.append(
                    Completed(buildSegment(pens, index, end.endPenIndex, true, finishedAt, knownStart), end.evidencePenIndex)
                )
                index = end.endPenIndex + 1
                knownStart = finishedAt
            }
        }

        /**
         * Pens after the last completed segment become provisional segments without finishedAt.
         */
        val generated = ArrayList<Segment2>()
        if (index < pens.size) addSegments(generated, pens, index, knownStart, false)
        /**
         * Old Segment2 objects are reused for completed entries matching the old ones. Later
         * entries and provisional segments are appended fresh.
         */
        val oldOutput = state.output.take(minOf(completed.size, state.output.size))
        val reusableCompleted = oldOutput.take(minOf(state.completed.commonPrefixLength(completed), oldOutput.size))
        var output = reusableCompleted
        for (item in completed.subList(reusableCompleted.size, completed.size)) output = output.append(item.segment)
        for (segment in generated) output = output.append(segment)
        return State(pens, completed, start, knownLength, output)
    }

    /**
     * Tries neighbouring candidates i and i+1 and returns (start pen, ready pen). i+1 wins if it
     * is ready sooner or i is not ready at all. An undecided i ends the search with null, and a
     * broken i moves on.
     */
    private fun findStart(pens: List<Pen>): Pair<Int, Int>? {
        // At least three pens are needed; the floor at 0 keeps the range empty for shorter lists.
        for (i in 0 until max(0, pens.size - 2)) {
            val current = probeAt(pens, i)
            val next = probeAt(pens, i + 1)
            if (next.readyAt != null && (current.readyAt == null || next.readyAt < current.readyAt)) return i + 1 to next.readyAt
            if (current.readyAt != null) return i to current.readyAt
            if (current.invalidatedAt == null) return null
        }
        return null
    }

    private fun probeAt(pens: List<Pen>, start: Int): InitialProbe {
        if (start >= pens.size) return InitialProbe()
        val first = pens[start]
        for (i in start + 1 until pens.size) {
            counter.operations++
            val pen = pens[i]
            // An opposite pen ending past the first pen's start breaks the start; whichever break
            // or ready event comes first decides.
            if (pen.direction != first.direction && isBeyond(pen.endPrice, first.startPrice, opposite(first.direction))) return InitialProbe(invalidatedAt = i)
            if (i >= start + 2 && pen.direction == first.direction && isBeyond(pen.endPrice, first.endPrice, first.direction) && isSequenceStart(pens, start)) return InitialProbe(readyAt = i)
        }
        return InitialProbe()
    }

    /**
     * Example: up 10→20, down 20→15, up 15→25 overlap on [15,20] and 25 > 10, so this is a start.
     */
    private fun isSequenceStart(pens: List<Pen>, start: Int): Boolean {
        if (start + 2 >= pens.size) return false
        val first = pens[start]
        val center = pens[start + 1]
        val third = pens[start + 2]
        if (first.direction == Direction.FLAT || first.direction != third.direction || first.direction == center.direction) return false
        val firstHigh = max(first.startPrice, first.endPrice)
        val firstLow = min(first.startPrice, first.endPrice)
        val centerHigh = max(center.startPrice, center.endPrice)
        val centerLow = min(center.startPrice, center.endPrice)
        val thirdHigh = max(third.startPrice, third.endPrice)
        val thirdLow = min(third.startPrice, third.endPrice)
        // The three pens must share an overlapping price range.
        return maxOf(firstLow, max(centerLow, thirdLow)) <=
            minOf(firstHigh, min(centerHigh, thirdHigh)) &&
            isBeyond(third.endPrice, first.startPrice, first.direction)
    }

    /**
     * Same-direction pens at start+2, start+4 and so on are critical candidates, while the counter
     * pens between them feed the feature sequence. A candidate must end past the first pen's end
     * and start, and must not be surpassed by the previous candidate.
     */
    private fun findEndDecision(pens: List<Pen>, start: Int, limit: Int): EndDecision? {
        val direction = pens[start].direction
        val firstFeatures = FeatureSequence(direction)
        val firstExtreme = pens[start].endPrice
        var previousCritical = firstExtreme
        for (index in start + 2 until limit step 2) {
            counter.operations++
            firstFeatures.tryAppend(featureAt(pens, index - 1))
            val criticalPrice = pens[index].endPrice
            if (!isBeyond(criticalPrice, firstExtreme, direction)) continue
            if (isBeyond(previousCritical, criticalPrice, direction)) continue
            previousCritical = criticalPrice
            if (!isBeyond(criticalPrice, pens[start].startPrice, direction)) continue
            val fractalEnd = findFractalEnd(pens, index, firstFeatures.features.last(), limit, direction) ?: continue
            return fractalEnd
        }
        return null
    }

    private fun findFractalEnd(
        pens: List<Pen>,
        criticalIndex: Int,
        firstFeature: Feature,
        limit: Int,
        direction: Direction,
    ): EndDecision? {
        // At least three pens after the critical pen must lie below limit.
        if (criticalIndex + 3 >= limit) return null
        val bridge = featureAt(pens, criticalIndex + 1)
        // A gap exists when the bridge lies wholly beyond the last first-sequence feature. For
        // example, going up, a bridge low of 21 sits above a feature high of 20.
        val bridgeBeyond = if (direction == Direction.UP) bridge.low > firstFeature.high else bridge.high < firstFeature.low
        val secondFeatures = FeatureSequence(opposite(direction))
        var secondDivergence = false
        for (index in criticalIndex + 2 until limit) {
            counter.operations++
            val pen = pens[index]
            if (pen.direction == direction) {
                // Same-direction pens build the second sequence. With a gap, the end needs an
                // earlier counter pen past the bridge plus a fractal completed by a newly added
                // feature.
                val secondReversal = secondFeatures.tryAppend(featureAt(pens, index))
                if (bridgeBeyond && secondDivergence && secondReversal && secondFeatures.endsInExtreme(opposite(direction))) {
                    return EndDecision(criticalIndex, index, GapKind.SECOND_SEQUENCE_FRACTAL)
                }
                // A pen reaching the critical price, ties included, supersedes this candidate, so
                // it is rejected.
                val newCritical = if (direction == Direction.UP) pen.endPrice >= pens[criticalIndex].endPrice else pen.endPrice <= pens[criticalIndex].endPrice
                if (newCritical) return null
            } else {
                val reverse = featureAt(pens, index)
                // A counter pen wholly below the bridge (wholly above it when going down) breaks
                // it. Without a gap, that alone ends the segment with this pen as evidence.
                val beyondBridge = if (direction == Direction.UP) {
                    reverse.high < bridge.high && reverse.low < bridge.low
                } else {
                    reverse.high > bridge.high && reverse.low > bridge.low
                }
                if (beyondBridge) {
                    secondDivergence = true
                    if (!bridgeBeyond) return EndDecision(criticalIndex, index, GapKind.NO_GAP)
                }
            }
        }
        return null
    }

    /**
     * Emits provisional segments from start. Unless closedAtInput, a three-pen sequence start
     * marks the segment confirmed and its end is searched from the third pen. The end is the
     * same-direction pen with the most extreme end, the earliest winning ties.
     */
    private fun addSegments(
        output: MutableList<Segment2>,
        pens: List<Pen>,
        start: Int,
        knownStart: Int?,
        closedAtInput: Boolean,
    ) {
        val direction = pens[start].direction
        val hasGap = !closedAtInput && isSequenceStart(pens, start)
        val primaryStart = if (hasGap) start + 2 else start
        val primaryEnd = (primaryStart until pens.size step 2).reduce { accumulator, index ->
            counter.operations++
            if (isBeyond(pens[index].endPrice, pens[accumulator].endPrice, direction)) index else accumulator
        }
        output += buildSegment(pens, start, primaryEnd, hasGap, null, knownStart)
        // A confirmed segment with pens after it adds one opposite provisional segment, ending at
        // its own most extreme pen.
        if (hasGap && primaryEnd + 1 < pens.size) {
            val secondaryEnd = (primaryEnd + 1 until pens.size step 2).reduce { accumulator, index ->
                counter.operations++
                if (isBeyond(pens[index].endPrice, pens[accumulator].endPrice, opposite(direction))) index else accumulator
            }
            output += buildSegment(pens, primaryEnd + 1, secondaryEnd, false, null, knownStart)
        }
    }

    private fun buildSegment(
        pens: List<Pen>,
        startPen: Int,
        endPen: Int,
        gap: Boolean,
        finishedAt: Int?,
        knownStart: Int?,
    ): Segment2 {
        val start = pens[startPen]
        val end = pens[endPen]
        // The latest confirmedAtIndex among the first three pens, raised to knownStart (0 when
        // absent). It is null when none of them has one.
        val gapConfirmedAt = if (gap) {
            (startPen..startPen + 2).mapNotNull { pens[it].confirmedAtIndex }.maxOrNull()?.let { maxOf(it, knownStart ?: 0) }
        } else {
            null
        }
        return Segment2(
            startIndex = start.startIndex,
            startPrice = start.startPrice,
            endIndex = end.endIndex,
            endPrice = end.endPrice,
            startPenIndex = startPen,
            endPenIndex = endPen,
            direction = start.direction,
            confirmed = gap,
            finished = finishedAt != null,
            confirmedAtIndex = gapConfirmedAt,
            finishedAtIndex = finishedAt,
        )
    }

    private fun featureAt(pens: List<Pen>, penIndex: Int) = Feature(
        max(pens[penIndex].startPrice, pens[penIndex].endPrice),
        min(pens[penIndex].startPrice, pens[penIndex].endPrice),
        penIndex,
        penIndex,
    )

    /**
     * The comparison is strict, so equal prices are never beyond.
     */
    private fun isBeyond(value: Double, reference: Double, direction: Direction) =
        if (direction == Direction.UP) value > reference else value < reference

    /**
     * Anything not UP, FLAT included, maps to UP.
     */
    private fun opposite(direction: Direction) = if (direction == Direction.UP) Direction.DOWN else Direction.UP
}
