/*
 * Decides whether a segment of pens has ended and an opposite segment has begun, for the case
 * where the first pen after the segment end leaves a gap beyond the segment's last feature. detect
 * finds the pen ending at the segment end, builds a containment-merged feature chain from the
 * segment's counter pens and checks for that gap. It then walks later pens in order. Counter pens
 * go into one chain, which looks for a fractal at the old extreme. Segment-direction pens go into
 * another chain, which looks for the opposite fractal. Any unfinished pen stops the walk with
 * Pending.
 */
package chan.kernel

import kotlin.math.max

internal object ReversalDetector {

    sealed interface ReversalResult {
        data object NotApplicable : ReversalResult
        data object Pending : ReversalResult
        /**
         * Continued carries the index of the pen whose end reached or passed the old end price;
         * Reversed carries the new segment, still unfinished.
         */
        data class Continued(val endPenIndex: Int) : ReversalResult
        data class Reversed(val segment: Segment2) : ReversalResult
    }

    /**
     * highEnd and lowEnd are indices of the pens whose end points sit at the feature's high and
     * low, as set by toFeature.
     */
    private data class Feature(val high: Double, val low: Double, val highEnd: Int, val lowEnd: Int)

    /**
     * direction only steers how contained features merge; each non-contained step resets it by
     * comparing highs.
     */
    private class FeatureChain(var direction: Direction) {
        val features = mutableListOf<Feature>()

        /**
         * Example: in an up chain, last (10,4) and new (9,5) are contained, so the last entry
         * becomes (10,5) with lowEnd from the new pen; in a down chain it would become (9,4).
         */
        fun addFeature(feature: Feature) {
            val last = features.lastOrNull()
            if (last == null) {
                features += feature
                return
            }
            val contained = (last.high >= feature.high && last.low <= feature.low) ||
                (feature.high >= last.high && feature.low <= last.low)
            if (!contained) {
                direction = if (feature.high > last.high) Direction.UP else Direction.DOWN
                features += feature
                return
            }
            val higherHigh = if (direction == Direction.UP) feature.high > last.high else feature.high < last.high
            val higherLow = if (direction == Direction.UP) feature.low > last.low else feature.low < last.low
            features[features.lastIndex] = Feature(
                high = if (higherHigh) feature.high else last.high,
                low = if (higherLow) feature.low else last.low,
                highEnd = if (higherHigh) feature.highEnd else last.highEnd,
                lowEnd = if (higherLow) feature.lowEnd else last.lowEnd,
            )
        }

        /**
         * Only the last three features are checked, so it is called after each addFeature. Example
         * for UP: (10,5),(12,7),(11,6) returns the middle feature.
         */
        fun findPivot(direction: Direction): Feature? {
            if (features.size < 3) return null
            val left = features[features.lastIndex - 2]
            val middle = features[features.lastIndex - 1]
            val right = features.last()
            val isPivot = if (direction == Direction.UP) {
                middle.high > left.high && middle.high > right.high &&
                    middle.low > left.low && middle.low > right.low
            } else {
                middle.high < left.high && middle.high < right.high &&
                    middle.low < left.low && middle.low < right.low
            }
            return if (isPivot) middle else null
        }
    }

    /**
     * Lower-bound binary search; it relies on pens being sorted by endIndex ascending and returns
     * -1 unless some pen ends exactly at pivotEndIndex.
     */
    private fun indexOfPivot(pens: List<Pen>, pivotEndIndex: Int): Int {
        var lo = 0
        var hi = pens.size
        while (lo < hi) {
            val mid = (lo + hi) / 2
            if (pens[mid].endIndex < pivotEndIndex) lo = mid + 1 else hi = mid
        }
        return if (pens.getOrNull(lo)?.endIndex == pivotEndIndex) lo else -1
    }

    /**
     * A pen's start point is the end of the previous pen, hence index - 1 for the start-side
     * extreme.
     */
    private fun toFeature(pens: List<Pen>, index: Int): Feature {
        val pen = pens[index]
        return if (pen.direction == Direction.UP) {
            Feature(pen.endPrice, pen.startPrice, index, index - 1)
        } else {
            Feature(pen.startPrice, pen.endPrice, index - 1, index)
        }
    }

    fun detect(segment: Segment2, pen: Pen, pens: List<Pen>): ReversalResult {
        if (pen.startIndex != segment.endIndex || pen.direction == segment.direction) {
            return ReversalResult.NotApplicable
        }
        // pivotIndex is the pen ending at the segment end; one more pen is needed to read the
        // first reverse feature.
        val pivotIndex = indexOfPivot(pens, segment.endIndex)
        if (pivotIndex < 0 || pivotIndex + 1 >= pens.size) return ReversalResult.NotApplicable

        val currentChain = FeatureChain(segment.direction)
        for (i in segment.startPenIndex until pivotIndex) {
            if (pens[i].direction != segment.direction) currentChain.addFeature(toFeature(pens, i))
        }
        val lastCurrentFeature = currentChain.features.lastOrNull() ?: return ReversalResult.NotApplicable
        val firstReverseFeature = toFeature(pens, pivotIndex + 1)
        // A gap is required: for an up segment the first reverse pen's low must lie strictly above
        // the high of the last merged counter feature.
        val inserted = if (segment.direction == Direction.UP) {
            firstReverseFeature.low > lastCurrentFeature.high
        } else {
            firstReverseFeature.high < lastCurrentFeature.low
        }
        if (!inserted) return ReversalResult.NotApplicable

        val reverseDirection = if (segment.direction == Direction.UP) Direction.DOWN else Direction.UP
        // Seeded directly rather than through addFeature, so these two features are never merged.
        val directionChain = FeatureChain(segment.direction).apply {
            features += lastCurrentFeature
            features += firstReverseFeature
        }
        val reverseChain = FeatureChain(reverseDirection)
        var sameDirectionPivotFound = false
        // The confirmation index only grows, taking the latest finishedAtIndex of every pen
        // inspected.
        var newConfirmedAtIndex = segment.confirmedAtIndex ?: 0

        for (index in (pivotIndex + 1) until pens.size) {
            val current = pens[index]
            val confirmedAt = current.finishedAtIndex
            if (!current.finished || confirmedAt == null) return ReversalResult.Pending
            newConfirmedAtIndex = max(newConfirmedAtIndex, confirmedAt)

            // Pens in the old segment's direction are the counter pens of the would-be reverse
            // segment.
            if (current.direction == segment.direction) {
                reverseChain.addFeature(toFeature(pens, index))
                val reversePivot = reverseChain.findPivot(reverseDirection)
                // Both fractals are needed. For an up segment, directionChain must first show a
                // top at the old end price, and then reverseChain must show a bottom.
                if (sameDirectionPivotFound && reversePivot != null) {
                    // For a down reversal, the bottom feature's lowEnd pen ends at the new low, so
                    // the new segment ends at that pen.
                    val pivotEndIndex = if (reverseDirection == Direction.DOWN) {
                        reversePivot.lowEnd
                    } else {
                        reversePivot.highEnd
                    }
                    val pivotPen = pens[pivotEndIndex]
                    return ReversalResult.Reversed(
                        Segment2(
                            startIndex = segment.endIndex,
                            startPrice = segment.endPrice,
                            endIndex = pivotPen.endIndex,
                            endPrice = pivotPen.endPrice,
                            startPenIndex = pivotIndex + 1,
                            endPenIndex = pivotEndIndex,
                            direction = reverseDirection,
                            finished = false,
                            confirmedAtIndex = newConfirmedAtIndex,
                        ),
                    )
                }

                // When a pen reaches the old end price, the original segment extends instead; this
                // is checked only when no reversal was returned for this pen.
                val reachedOrigin = if (segment.direction == Direction.UP) {
                    current.endPrice >= segment.endPrice
                } else {
                    current.endPrice <= segment.endPrice
                }
                if (reachedOrigin) return ReversalResult.Continued(index)
                continue
            }

            // The first reverse pen is already part of the direction chain.
            if (index <= pivotIndex + 1) continue
            directionChain.addFeature(toFeature(pens, index))
            val currentPivot = directionChain.findPivot(segment.direction) ?: continue

            // The comparison uses exact equality, so the fractal counts only if its extreme is the
            // old segment end itself.
            val matchesOrigin = if (segment.direction == Direction.UP) {
                currentPivot.high == segment.endPrice
            } else {
                currentPivot.low == segment.endPrice
            }
            if (matchesOrigin) sameDirectionPivotFound = true
        }
        // The pens ran out before any outcome was decided.
        return ReversalResult.Pending
    }
}
