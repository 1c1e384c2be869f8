/*
 * Holds an immutable snapshot of raw bars merged into groups, a map from each raw bar to its
 * group, the confirmed pens and a tail for the pen still forming. computePens first builds draft
 * pens by extending the last base pen to the tail's end group and possibly adding an opposite pen.
 * When the config is standardized, it then runs PivotFilter over those pens, feeding it per-bar
 * group data from marketDataAt. findNextGroup separately checks whether a bar is the extreme of a
 * group that forms a strict top or bottom against its neighbours.
 */
package chan.kernel

internal data class IncrementalKlinePenState(
    val raw: ChanVector<MarketData> = ChanVector.empty(),
    val groups: ChanVector<ChanMarketData2> = ChanVector.empty(),
    val rawToGroup: ChanVector<Int> = ChanVector.empty(),
    val direction: Direction = Direction.DOWN,
    val firstEligibleGroup: Int? = null,
    val basePens: ChanVector<Pen> = ChanVector.empty(),
    val anchor: Anchor = Anchor.NONE,
    val fractalType: Int = -1,
    val minimumCenter: Int = 1,
    val tail: IncrementalPenTail? = null,
) {
    fun computePens(config: PenConfig): ChanVector<Pen> {
        // With fewer than five raw bars or no base pens there is nothing to draw; past this point
        // a null tail makes requireNotNull throw IllegalArgumentException.
        if (raw.size < 5 || basePens.isEmpty()) return ChanVector.empty()

        val persistentTail = requireNotNull(tail)
        val rawPens = draftPens(persistentTail)
        if (!config.standardized) return rawPens
        // The filter gets one entry per raw bar, each being its group's data with isValid set per
        // bar.
        val penMarketData = raw.indices.map(::marketDataAt)
        val filtered = PivotFilter.selectPivots(rawPens, penMarketData, config)
        // Only the pens that the filter changed are replaced.
        var result = rawPens
        // Each filtered pen is compared with the draft pen at the same position.
        filtered.forEachIndexed { index, pen ->
            if (pen != rawPens[index]) {
                result = result.set(index, pen)
            }
        }
        return result
    }

    fun marketDataAt(index: Int): ChanMarketData2 {
        // rawToGroup turns a raw bar index into a group index, so index must lie within raw.
        val group = groups[rawToGroup[index]]
        // isValid is true only on the bar equal to the group's endSourceIndex.
        return group.copy(
            isValid = group.endSourceIndex != null && index == group.endSourceIndex,
        )
    }

    fun groupAt(index: Int): ChanMarketData2 = groups[rawToGroup[index]]

    fun findNextGroup(index: Int, groupDirection: Direction): Int? {
        if (index !in raw.indices || groupDirection == Direction.FLAT) return null
        // The first and last groups are rejected because the test needs both a previous and a next
        // group.
        if (rawToGroup[index] <= 0 || rawToGroup[index] >= groups.size - 1) return null

        val group = groups[rawToGroup[index]]
        val pivotIndex = if (groupDirection == Direction.UP) group.highSourceIndex else group.lowSourceIndex
        // Only the bar that supplied the group's high (for UP) or low (for DOWN) can qualify.
        if (pivotIndex != index) return null
        val previous = groups[rawToGroup[index] - 1]
        val next = groups[rawToGroup[index] + 1]
        // Comparisons are strict: a group with high 10 and low 8, between neighbours 9/7 and
        // 9.5/7.5, is a valid UP top and yields the next group's start bar.
        val valid = if (groupDirection == Direction.UP) {
            group.high > previous.high && group.high > next.high &&
                    group.low > previous.low && group.low > next.low
        } else {
            group.high < previous.high && group.high < next.high &&
                    group.low < previous.low && group.low < next.low
        }
        return if (valid) next.startSourceIndex else null
    }

    private fun draftPens(tail: IncrementalPenTail): ChanVector<Pen> {
        val lastPen = basePens.last()
        val endGroup = groups[tail.endGroup]
        // The last base pen is stretched to the end group's high for an UP pen or low for a DOWN
        // pen; it counts as finished exactly when lockedAt is set.
        val endPrice = if (lastPen.direction == Direction.UP) endGroup.high else endGroup.low
        val endIndex = if (lastPen.direction == Direction.UP) endGroup.highSourceIndex!! else endGroup.lowSourceIndex!!
        var result = basePens.set(
            basePens.size - 1,
            lastPen.copy(
                endIndex = endIndex,
                endPrice = endPrice,
                finished = tail.lockedAt != null,
                finishedAtIndex = tail.lockedAt,
            ),
        )

        if (tail.oppositeGroup != null) {
            val opposite = groups[tail.oppositeGroup]
            val oppositePrice = if (lastPen.direction == Direction.UP) opposite.low else opposite.high
            // For example, an UP pen ending at 12 with an opposite low of 10 gets a new unfinished
            // DOWN pen from 12 to 10, whose penIndex equals the current pen count.
            val improves = if (lastPen.direction == Direction.UP) oppositePrice < endPrice else oppositePrice > endPrice
            if (improves) {
                result = result.append(
                    Pen(
                        startIndex = endIndex,
                        startPrice = endPrice,
                        endIndex = if (lastPen.direction == Direction.UP) opposite.lowSourceIndex!! else opposite.highSourceIndex!!,
                        endPrice = oppositePrice,
                        penIndex = result.size,
                        direction = if (lastPen.direction == Direction.UP) Direction.DOWN else Direction.UP,
                        false,
                        finished = false,
                    ),
                )
            }
        }
        return result
    }
}
