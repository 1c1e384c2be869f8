/*
 * Groups a run of confirmed strokes (pens) into directional segments. findPivot picks the first
 * segment start. The main loop then repeatedly checks for an overlapping three-stroke reversal,
 * looks for an end through feature-sequence analysis over finalized strokes only, emits a finished
 * segment, and moves past its end stroke. When no end can be decided, appendSegments closes the
 * output with unfinished segments taken from the most extreme stroke ends. FeatureStack holds
 * merged opposite-stroke ranges and lives only within one search call, so no state is kept between
 * calls.
 */
package chan.kernel

import kotlin.math.max
import kotlin.math.min

/**
 * Has no fields, so each call rebuilds its result from the strokes it is given.
 */
internal object SegmentBuilder {
    fun buildSegments(strokes: List<Pen>): List<Segment2> {
        // Only the leading run of confirmed strokes counts, and any stroke after the first
        // unconfirmed one is ignored.
        val confirmedStrokes = strokes.takeWhile { it.confirmed }
        if (confirmedStrokes.size < 3) {
            return emptyList()
        }
        // This is the length of the leading run whose strokes are finished with a known
        // finishedAtIndex, and -1 means every stroke qualifies. End searches never look past it.
        val finalizedCount = confirmedStrokes.indexOfFirst { !(it.finished && it.finishedAtIndex != null) }.let { index ->
            if (index < 0) confirmedStrokes.size else index
        }

        // The pivot is searched in the finalized prefix first. The fallback over all confirmed
        // strokes yields one unconfirmed segment with the reversal check turned off.
        val initial = findPivot(confirmedStrokes.take(finalizedCount))
        if (initial == null) {
            val fallbackInitial = findPivot(confirmedStrokes) ?: return emptyList()
            val segments = mutableListOf<Segment2>()
            appendSegments(segments, confirmedStrokes, fallbackInitial.first, boundaryIndex = null, noReversal = true)
            return segments
        }
        // Running maximum of finishedAtIndex over the finalized strokes.
        val strokeFinishedSuffixMax = IntArray(finalizedCount)
        for (index in 0 until finalizedCount) {
            val finishedAt = requireNotNull(confirmedStrokes[index].finishedAtIndex)
            // Stroke 0 is compared against 0, so the values never drop below 0. For example,
            // finishedAt values 4, 3, 7 give 4, 4, 7.
            strokeFinishedSuffixMax[index] = max(finishedAt, if (index == 0) 0 else strokeFinishedSuffixMax[index - 1])
        }

        val output = mutableListOf<Segment2>()
        var start = initial.first
        // The first boundary is the running maximum at the stroke where the initial pivot became
        // ready.
        var lastSegmentFinishedAt = strokeFinishedSuffixMax[initial.second]
        while (start < confirmedStrokes.size) {
            // Without an overlapping triple at start, the remaining strokes become unfinished tail
            // segments and the loop stops.
            if (!isReversalTriple(confirmedStrokes, start)) {
                appendSegments(
                    output,
                    confirmedStrokes,
                    start,
                    boundaryIndex = lastSegmentFinishedAt,
                    noReversal = false
                )
                break
            }
            // No end can be decided inside the finalized prefix, so the tail is handled in the
            // same way.
            val end = findEndDecision(confirmedStrokes, start, finalizedCount) ?: run {
                appendSegments(
                    output,
                    confirmedStrokes,
                    start,
                    boundaryIndex = lastSegmentFinishedAt,
                    noReversal = false
                )
                break
            }
            // Taking the max keeps finishedAtIndex from ever decreasing from one segment to the
            // next.
            val segmentFinishedAt = max(strokeFinishedSuffixMax[end.evidencePenIndex], lastSegmentFinishedAt)
            output += buildSegment(
                confirmedStrokes,
                start,
                end.endPenIndex,
                finished = true,
                finishedAtIndex = segmentFinishedAt,
                boundaryIndex = lastSegmentFinishedAt
            )
            lastSegmentFinishedAt = segmentFinishedAt
            // The next segment begins at the stroke right after this segment's end stroke.
            start = end.endPenIndex + 1
        }
        return output
    }

    // Returns the start stroke of the first segment and the stroke index at which it becomes ready.
    private fun findPivot(strokes: List<Pen>): Pair<Int, Int>? {
        for (start in 0 until strokes.size - 2) {
            val probe = probeInitial(strokes, start)
            val next = probeInitial(strokes, start + 1)
            // The next start wins when its readiness comes earlier. For example, probe ready at 7
            // and next ready at 5 gives (start+1, 5).
            if (next.readyAt != null && (probe.readyAt == null || next.readyAt < probe.readyAt)) {
                return start + 1 to next.readyAt
            }
            if (probe.readyAt != null) {
                return start to probe.readyAt
            }
            // A start that is neither ready nor invalidated ends the search; only an invalidated
            // start moves on to the next one.
            if (probe.invalidatedAt == null) {
                return null
            }
        }
        return null
    }

    /**
     * Both fields null means the scan reached the last stroke without deciding.
     */
    private data class InitialProbe(
        val readyAt: Int? = null,
        val invalidatedAt: Int? = null
    )

    private fun probeInitial(strokes: List<Pen>, start: Int): InitialProbe {
        if (start >= strokes.size) {
            return InitialProbe()
        }
        val first = strokes[start]
        for (index in (start + 1) until strokes.size) {
            val current = strokes[index]
            // An opposite stroke ending past the first stroke's start invalidates it. For example,
            // if the first goes up 10→20, a down stroke ending at 9 does this.
            if (current.direction != first.direction && isBeyond(current.endPrice, first.startPrice, opposite(first.direction))) {
                return InitialProbe(invalidatedAt = index)
            }
            if (index >= start + 2 && current.direction == first.direction && isBeyond(current.endPrice, first.endPrice, first.direction)) {
                // The triple test does not depend on index, so a failing triple keeps the scan
                // going until invalidation or the end.
                if (isReversalTriple(strokes, start)) {
                    return InitialProbe(readyAt = index)
                }
            }
        }
        return InitialProbe()
    }

    private fun isReversalTriple(strokes: List<Pen>, start: Int): Boolean {
        if (start + 2 >= strokes.size) {
            return false
        }
        val first = strokes[start]
        val middle = strokes[start + 1]
        val last = strokes[start + 2]
        if (first.direction == Direction.FLAT || first.direction != last.direction || first.direction == middle.direction) {
            return false
        }
        // The three strokes must share a common price range.
        val overlapLow = max(
            min(first.startPrice, first.endPrice),
            max(min(middle.startPrice, middle.endPrice), min(last.startPrice, last.endPrice))
        )
        val overlapHigh = min(
            max(first.startPrice, first.endPrice),
            min(max(middle.startPrice, middle.endPrice), max(last.startPrice, last.endPrice))
        )
        // Example: up 10→20, down 20→14, up 14→18 overlap on [14,18], and 18 is above 10, so the
        // result is true.
        return overlapLow <= overlapHigh && isBeyond(last.endPrice, first.startPrice, first.direction)
    }

    private enum class EndKind { NO_GAP, SECOND_SEQUENCE_FRACTAL }

    /**
     * The pen indexes record which stroke supplied the high and which the low after merges.
     */
    private data class Feature(
        val high: Double,
        val low: Double,
        val highPenIndex: Int,
        val lowPenIndex: Int
    )

    /**
     * endPenIndex is the segment's last stroke, and evidencePenIndex is the stroke whose arrival
     * settled the end and feeds finishedAtIndex.
     */
    private data class EndDecision(
        val endPenIndex: Int,
        val evidencePenIndex: Int,
        val kind: EndKind
    )

    /**
     * Walks same-direction strokes two at a time up to visibleEnd (exclusive), pushing each
     * opposite stroke between them into the feature stack.
     */
    private fun findEndDecision(strokes: List<Pen>, start: Int, visibleEnd: Int): EndDecision? {
        val direction = strokes[start].direction
        val features = FeatureStack(direction)
        var extreme = strokes[start].endPrice
        for (penIndex in (start + 2) until visibleEnd step 2) {
            features.addFeature(makeFeature(strokes, penIndex - 1))
            val candidate = strokes[penIndex].endPrice
            // A candidate must pass the start stroke's end and be at least as extreme as earlier
            // candidates, with ties accepted. Each such candidate is tried as an end, and the
            // first success wins.
            if (isBeyond(candidate, strokes[start].endPrice, direction) && !isBeyond(extreme, candidate, direction)) {
                extreme = candidate
                if (isBeyond(candidate, strokes[start].startPrice, direction)) {
                    // The stack always has an element here, since one was added just above. Its
                    // last element is the merged range before the candidate.
                    findFractalEnd(strokes, penIndex, features.features.last(), visibleEnd, direction)?.let { return it }
                }
            }
        }
        return null
    }

    private fun findFractalEnd(
        strokes: List<Pen>,
        start: Int,
        previousOpposite: Feature,
        visibleEnd: Int,
        direction: Direction
    ): EndDecision? {
        // Strokes start+1 through start+3 must all lie inside the visible range.
        if (start + 3 >= visibleEnd) {
            return null
        }
        val pivot = makeFeature(strokes, start + 1)
        // For an up segment, the pivot's low sits above the previous element's high, so the two do
        // not overlap.
        val pivotBeyondPrevious = if (direction == Direction.UP) {
            pivot.low > previousOpposite.high
        } else {
            pivot.high < previousOpposite.low
        }
        val features = FeatureStack(opposite(direction))
        var hasGap = false
        for (penIndex in (start + 2) until visibleEnd) {
            val stroke = strokes[penIndex]
            if (stroke.direction == direction) {
                val added = features.addFeature(makeFeature(strokes, penIndex))
                // In this case the end needs an opposed stroke already seen and a newly appended
                // (not merged) element completing an opposite fractal.
                if (pivotBeyondPrevious && hasGap && added && features.hasPivotPattern(opposite(direction))) {
                    return EndDecision(start, penIndex, EndKind.SECOND_SEQUENCE_FRACTAL)
                }
                val target = if (direction == Direction.UP) stroke.endPrice >= strokes[start].endPrice else stroke.endPrice <= strokes[start].endPrice
                // A same-direction stroke reaching the candidate's end price rejects this
                // candidate, and the caller goes on to later extremes.
                if (target) {
                    return null
                }
            } else {
                val candidate = makeFeature(strokes, penIndex)
                val opposed = if (direction == Direction.UP) {
                    candidate.high < pivot.high && candidate.low < pivot.low
                } else {
                    candidate.high > pivot.high && candidate.low > pivot.low
                }
                // Example for an up segment: pivot [30,22] and candidate [27,20] are opposed. With
                // no gap, the end is start, with penIndex as evidence.
                if (opposed) {
                    hasGap = true
                    if (!pivotBeyondPrevious) {
                        return EndDecision(start, penIndex, EndKind.NO_GAP)
                    }
                }
            }
        }
        return null
    }

    /**
     * Emits the tail segments, none of which get a finishedAtIndex.
     */
    private fun appendSegments(
        output: MutableList<Segment2>,
        strokes: List<Pen>,
        start: Int,
        boundaryIndex: Int?,
        noReversal: Boolean
    ) {
        val direction = strokes[start].direction
        val reversal = !noReversal && isReversalTriple(strokes, start)
        // Picks the most extreme end among same-direction strokes, and a strict comparison keeps
        // the earliest on ties. The range is never empty: start < size, and a reversal guarantees
        // start+2 < size.
        val providerEnd = ((if (reversal) start + 2 else start) until strokes.size step 2).reduce { best, index ->
            if (isBeyond(strokes[index].endPrice, strokes[best].endPrice, direction)) index else best
        }
        // confirmed follows reversal, while finished is always false here.
        output += buildSegment(
            strokes,
            start,
            providerEnd,
            finished = reversal,
            finishedAtIndex = null,
            boundaryIndex = boundaryIndex
        )
        // The strokes after providerEnd form an opposite-direction opening segment that ends at
        // their most extreme end.
        if (reversal && providerEnd + 1 < strokes.size) {
            val openingEnd = ((providerEnd + 1) until strokes.size step 2).reduce { best, index ->
                if (isBeyond(strokes[index].endPrice, strokes[best].endPrice, opposite(direction))) index else best
            }
            output += buildSegment(
                strokes,
                providerEnd + 1,
                openingEnd,
                finished = false,
                finishedAtIndex = null,
                boundaryIndex = boundaryIndex
            )
        }
    }

    private fun buildSegment(
        strokes: List<Pen>,
        startPenIndex: Int,
        endPenIndex: Int,
        finished: Boolean,
        finishedAtIndex: Int?,
        boundaryIndex: Int?
    ): Segment2 {
        val first = strokes[startPenIndex]
        val last = strokes[endPenIndex]
        // Example: confirmedAt 5, 9, 12 with boundary 15 gives 15, and all-null gives null.
        // Callers pass finished=true only when stroke start+2 exists.
        val readyAtIndex = if (finished) {
            (startPenIndex..(startPenIndex + 2))
                .mapNotNull { strokes[it].confirmedAtIndex }
                .maxOrNull()
                ?.let { max(it, boundaryIndex ?: 0) }
        } else {
            null
        }
        return Segment2(
            startIndex = first.startIndex,
            startPrice = first.startPrice,
            endIndex = last.endIndex,
            endPrice = last.endPrice,
            startPenIndex = startPenIndex,
            endPenIndex = endPenIndex,
            direction = first.direction,
            confirmed = finished,
            finished = finishedAtIndex != null,
            confirmedAtIndex = readyAtIndex,
            finishedAtIndex = finishedAtIndex
        )
    }

    /**
     * Turns a single stroke into its price range, with both indexes pointing at that stroke.
     */
    private fun makeFeature(strokes: List<Pen>, penIndex: Int): Feature {
        val stroke = strokes[penIndex]
        return Feature(max(stroke.startPrice, stroke.endPrice), min(stroke.startPrice, stroke.endPrice), penIndex, penIndex)
    }

    private fun isBeyond(value: Double, reference: Double, direction: Direction): Boolean {
        return if (direction == Direction.UP) value > reference else value < reference
    }

    private fun opposite(direction: Direction): Direction {
        return if (direction == Direction.UP) Direction.DOWN else Direction.UP
    }

    /**
     * The trend decides which way a contained element is merged, and each non-contained addition
     * updates it.
     */
    private class FeatureStack(private var trend: Direction) {
        val features = mutableListOf<Feature>()

        fun addFeature(feature: Feature): Boolean {
            val last = features.lastOrNull()
            if (last == null) {
                features += feature
                return true
            }
            val containsMain = last.high >= feature.high && last.low <= feature.low
            val containsOpening = feature.high >= last.high && feature.low <= last.low
            // Example under an up trend: last [20,10] and new [18,12] merge into [20,12], and
            // false is returned.
            if (containsMain || containsOpening) {
                val updateHigh = if (trend == Direction.UP) feature.high > last.high else feature.high < last.high
                val updateLow = if (trend == Direction.UP) feature.low > last.low else feature.low < last.low
                features[features.lastIndex] = Feature(
                    high = if (updateHigh) feature.high else last.high,
                    low = if (updateLow) feature.low else last.low,
                    highPenIndex = if (updateHigh) feature.highPenIndex else last.highPenIndex,
                    lowPenIndex = if (updateLow) feature.lowPenIndex else last.lowPenIndex
                )
                return false
            }
            // The trend follows whether the new high is above the previous high.
            trend = if (feature.high > last.high) Direction.UP else Direction.DOWN
            features += feature
            return true
        }

        /**
         * Tests whether the middle of the last three elements is a top (UP) or a bottom (DOWN) on
         * both high and low.
         */
        fun hasPivotPattern(direction: Direction): Boolean {
            if (features.size < 3) {
                return false
            }
            val first = features[features.lastIndex - 2]
            val second = features[features.lastIndex - 1]
            val third = features[features.lastIndex]
            return if (direction == Direction.UP) {
                second.high > first.high && second.high > third.high && second.low > first.low && second.low > third.low
            } else {
                second.high < first.high && second.high < third.high && second.low < first.low && second.low < third.low
            }
        }
    }
}
