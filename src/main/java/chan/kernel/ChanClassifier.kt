/*
 * Turns a run of confirmed Segment2 lines into Trend records and labels each trend by the pivot
 * centers it owns. prepareSegments keeps the confirmed prefix, rebuilds it as Pen values for
 * SegmentBuilder and converts the result with toSegments. classifyExpansions then walks every
 * pivot tree for each confirmed trend, gathering leaf centers through collectClusters. It picks a
 * ChanMovementKind either from three-line expansion ownership or from classifyMovement. The pens
 * passed to classifyExpansions are indexed by pivot line indices, so they must line up with the
 * lines the pivots were built on.
 */
package chan.kernel

object ChanClassifier {
    fun prepareSegments(pens: List<Segment2>): List<Trend> {
        // Stops at the first unconfirmed pen, so confirmed pens after an unconfirmed one are
        // ignored.
        val confirmedPens = pens.takeWhile { it.confirmed }
        // Fewer than three confirmed pens yields no trends at all.
        if (confirmedPens.size < 3) return emptyList()

        // Each pen is re-indexed by its position in the confirmed prefix and marked confirmed.
        val segments = SegmentBuilder.buildSegments(
            confirmedPens.mapIndexed { index, pen ->
                Pen(
                    startIndex = pen.startIndex,
                    startPrice = pen.startPrice,
                    endIndex = pen.endIndex,
                    endPrice = pen.endPrice,
                    penIndex = index,
                    direction = pen.direction,
                    confirmed = true,
                    finished = pen.finished,
                    confirmedAtIndex = pen.confirmedAtIndex,
                    finishedAtIndex = pen.finishedAtIndex,
                )
            },
        )
        return segments.toSegments()
    }

    /**
     * Copies fields one to one, mapping the pen indices onto segment indices; every trend starts
     * UNCLASSIFIED with no centers.
     */
    fun List<Segment2>.toSegments(): List<Trend> {
        return map {
            Trend(
                startIndex = it.startIndex,
                startPrice = it.startPrice,
                endIndex = it.endIndex,
                endPrice = it.endPrice,
                startSegmentIndex = it.startPenIndex,
                endSegmentIndex = it.endPenIndex,
                direction = it.direction,
                confirmed = it.confirmed,
                finished = it.finished,
                confirmedAtIndex = it.confirmedAtIndex,
                finishedAtIndex = it.finishedAtIndex,
                type = ChanMovementKind.UNCLASSIFIED,
                centers = emptyList(),
            )
        }
    }

    fun classifyExpansions(
        segments: List<Trend>,
        pivots: List<Pivot>,
        pens: List<Segment2>,
    ): List<Trend> {
        return segments.map { segment ->
            val centers = mutableListOf<TrendCenter>()
            // One-element arrays serve as mutable out-parameters shared across the recursive
            // collectClusters calls.
            val ownsThreeLineExpansion = booleanArrayOf(false)
            val crossingCenterCount = intArrayOf(0)
            // Unconfirmed trends collect no centers, so they end UNCLASSIFIED with
            // crossingCenterCount 0.
            if (segment.confirmed) {
                for (pivot in pivots) collectClusters(segment, ownsThreeLineExpansion, crossingCenterCount, pens, centers, pivot)
            }

            segment.copy(
                centers = centers,
                type = if (ownsThreeLineExpansion[0] && centers.isNotEmpty()) {
                    ChanMovementKind.EXPANSION
                } else {
                    classifyMovement(centers, segment.direction)
                },
                crossingCenterCount = crossingCenterCount[0],
            )
        }
    }

    fun classifyMovement(centers: List<TrendCenter>, direction: Direction): ChanMovementKind = when {
        centers.isEmpty() -> ChanMovementKind.UNCLASSIFIED
        centers.size == 1 -> ChanMovementKind.CONSOLIDATION
        // UP needs each next center's wave range strictly above the previous one: waveHigh 10
        // followed by waveLow 11 qualifies, but waveLow 10 does not.
        direction == Direction.UP && centers.zipWithNext().all { (lower, higher) -> higher.waveLow > lower.waveHigh } -> ChanMovementKind.UP
        // DOWN mirrors this: each next center's waveHigh must sit strictly below the previous
        // center's waveLow.
        direction == Direction.DOWN && centers.zipWithNext().all { (higher, lower) -> lower.waveHigh < higher.waveLow } -> ChanMovementKind.DOWN
        // Reached when the directional check fails; any adjacent pair whose wave ranges overlap,
        // touching included, counts as expansion, e.g. [5,8] and [8,12].
        centers.zipWithNext().any { (first, second) -> maxOf(first.waveLow, second.waveLow) <= minOf(first.waveHigh, second.waveHigh) } -> ChanMovementKind.EXPANSION
        else -> ChanMovementKind.UNCLASSIFIED
    }

    // Walks the pivot tree and records the leaf centers owned by the given segment.
    private fun collectClusters(
        segment: Trend,
        ownsThreeLineExpansion: BooleanArray,
        crossingCenterCount: IntArray,
        pens: List<Segment2>,
        centers: MutableList<TrendCenter>,
        pivot: Pivot,
    ) {
        // Inner nodes only flag three-line expansion ownership and recurse; only leaves produce
        // centers.
        if (pivot.children.isNotEmpty()) {
            if (pivot.ownerTrendStartIndex == segment.startIndex && !pivot.crossesTrendBoundary) ownsThreeLineExpansion[0] = true
            for (child in pivot.children) collectClusters(segment, ownsThreeLineExpansion, crossingCenterCount, pens, centers, child)
            return
        }

        // Leaves owned by another trend are skipped; crossing leaves are counted but contribute no
        // center.
        if (pivot.ownerTrendStartIndex != segment.startIndex) return
        if (pivot.crossesTrendBoundary) {
            crossingCenterCount[0] += 1
            return
        }
        // Leaves reaching outside the trend's line range are dropped.
        if (pivot.startLineIndex < segment.startSegmentIndex || pivot.endLineIndex > segment.endSegmentIndex) return

        // Center lines are every second line strictly inside the pivot, e.g. startLineIndex 3 and
        // endLineIndex 7 give 4 and 6; adjacent bounds give none.
        val centerIndices = ((pivot.startLineIndex + 1) until pivot.endLineIndex step 2).toList()
        if (centerIndices.isEmpty()) return
        // This spans all interior lines, including those between centers, and knownAtIndex takes
        // the latest of their finish, confirm or end index together with the pivot's ownership
        // index, counted as 0 when null.
        val choices = pens.subList(pivot.startLineIndex + 1, pivot.endLineIndex)
        centers += TrendCenter(
            startSegmentIndex = centerIndices.first(),
            endSegmentIndex = centerIndices.last(),
            low = pivot.low,
            high = pivot.high,
            waveLow = centerIndices.minOf { minOf(pens[it].startPrice, pens[it].endPrice) },
            waveHigh = centerIndices.maxOf { maxOf(pens[it].startPrice, pens[it].endPrice) },
            knownAtIndex = maxOf(pivot.ownershipKnownAtIndex ?: 0, choices.maxOf { it.finishedAtIndex ?: it.confirmedAtIndex ?: it.endIndex }),
        )
    }
}
