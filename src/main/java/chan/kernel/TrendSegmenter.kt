/*
 * Moves the endpoints of confirmed segments onto more extreme pen endpoints in three passes run in
 * order: the first segment's start, each shared turning point between adjacent confirmed segments,
 * then the last confirmed segment's end. Each pass sorts candidate pens so the most extreme comes
 * first and stops at the first candidate that is not strictly beyond the current price. Each
 * candidate is written into a working list, checked with isValidSegment, which recomputes segments
 * through ChanAnalyzer3.detectSegments with standardization off, and is rolled back if the check
 * fails. Later passes read the working list, so they see the changes made by earlier passes.
 */
package chan.kernel

object TrendSegmenter {
    /**
     * 对已确认线段的端点做标准化调整：尝试把第一段的起点、相邻两段的转折点以及最后一段已确认线段的终点
     * 移到更极端的笔端点上，每次调整后用关闭标准化的配置重新校验，校验不通过则还原。
     */
    fun buildSegments(segments: List<Segment2>, pens: List<Pen>, config: SegmentConfig2): List<Segment2> {
        val needStandardize = config.standardized
        if (!needStandardize) {
            return segments
        }
        if (segments.isEmpty() || pens.isEmpty()) {
            return segments
        }
        // Builds a mutable working list of new Segment2 objects, so replacing entries during trial
        // adjustments leaves the caller's list unchanged.
        val list = segments.map { Segment2(startIndex = it.startIndex, startPrice = it.startPrice, endIndex = it.endIndex, endPrice = it.endPrice, startPenIndex = it.startPenIndex, endPenIndex = it.endPenIndex, direction = it.direction, confirmed = it.confirmed, finished = it.finished, confirmedAtIndex = it.confirmedAtIndex, finishedAtIndex = it.finishedAtIndex) }.toMutableList()
        val cfg = config.copy(standardized = false)
        // These maps go from bar index to pen position. If two pens share a bar index, associateBy
        // keeps the last one.
        val penStartMap = pens.indices.associateBy { pens[it].startIndex }
        val penEndMap = pens.indices.associateBy { pens[it].endIndex }

        if (list[0].confirmed) {
            val first = list[0]
            val range = findIndexRange(penStartMap, penEndMap, pens, first)
            if (range != null) {
                val startAsc = first.direction == Direction.DOWN
                // For a DOWN segment, the candidates are the highest starts, tried highest first.
                // For an UP segment, they are the lowest starts, tried lowest first. Example: a
                // DOWN start at 10.0 with candidate starts 12, 11 and 9 tries 12, then 11, then
                // stops at 9.
                val candidates = range.filter { pens[it].direction == first.direction }
                    .sortedWith(LowComparator(startAsc, pens))
                for (penIdx in candidates) {
                    if (!isBeyond(pens[penIdx].startPrice, first.startPrice, startAsc)) {
                        break
                    }
                    val newStartIdx = pens[penIdx].startIndex
                    val newStartPrice = pens[penIdx].startPrice
                    // Confirmation and finish bars become the later of the old value and the
                    // furthest end or confirmation bar among the pens the segment now spans.
                    val newConfirmedAt = maxOf(first.confirmedAtIndex ?: 0, maxReach(pens, penIdx..range.last))
                    val newFinishedAt = if (first.finished) maxOf(first.finishedAtIndex ?: 0, maxReach(pens, penIdx..range.last)) else null
                    list[0] = first.copy(startIndex = newStartIdx, startPrice = newStartPrice, startPenIndex = penIdx, confirmedAtIndex = newConfirmedAt, finishedAtIndex = newFinishedAt)
                    val valid = isValidSegment(list, pens, config, cfg, penStartMap, penEndMap, 0)
                    // Moving the start changes segment 0's amplitude. Under the SIMPLE
                    // space-damage rule, segment 1 is judged against that amplitude, so segment 1
                    // is checked again as well.
                    if (valid && isAcceptable(list, config, pens, cfg, penStartMap, penEndMap, 1)) {
                        break
                    }
                    // Restores the untouched original, so each candidate is tried against the same
                    // starting state.
                    list[0] = first
                }
            }
        }

        for (i in 1 until list.size) {
            val left = list[i - 1]
            val right = list[i]
            // Only a pair of confirmed segments that meet at the same bar has a shared turning
            // point that can move.
            if (!left.confirmed || !right.confirmed || left.endIndex != right.startIndex) continue
            val leftRange = findIndexRange(penStartMap, penEndMap, pens, left) ?: continue
            val rightRange = findIndexRange(penStartMap, penEndMap, pens, right) ?: continue
            val peakAsc = left.direction == Direction.UP
            // A joint is pen k in the left segment's direction followed by pen k+1 in the right
            // segment's direction. The range stops before rightRange.last so that k+1 stays within
            // the right segment.
            val candidates = (leftRange.first until rightRange.last)
                .filter { pens[it].direction == left.direction && pens[it + 1].direction == right.direction }
                .sortedWith(PeakComparator(peakAsc, pens))
            for (peakIdx in candidates) {
                if (!isBeyond(pens[peakIdx].endPrice, left.endPrice, peakAsc)) {
                    break
                }
                val newEndIdx = pens[peakIdx].endIndex
                val newEndPrice = pens[peakIdx].endPrice
                // Both segments take their confirmation bar from the reach of every pen in the
                // combined span.
                val confirmedAtIndex = maxReach(pens, leftRange.first..rightRange.last)
                val leftFinishedAt = if (left.finished) maxOf(left.finishedAtIndex ?: 0, confirmedAtIndex) else null
                list[i - 1] = left.copy(
                    endIndex = newEndIdx,
                    endPrice = newEndPrice,
                    endPenIndex = peakIdx,
                    confirmedAtIndex = maxOf(left.confirmedAtIndex ?: 0, confirmedAtIndex),
                    finishedAtIndex = leftFinishedAt
                )
                val newStartIdx = pens[peakIdx].endIndex
                val newStartPrice = pens[peakIdx].endPrice
                val rightConfirmedAt = maxOf(right.confirmedAtIndex ?: 0, confirmedAtIndex)
                val rightFinishedAt = if (right.finished) maxOf(right.finishedAtIndex ?: 0, confirmedAtIndex) else null
                list[i] = right.copy(
                    startIndex = newStartIdx,
                    startPrice = newStartPrice,
                    startPenIndex = peakIdx + 1,
                    confirmedAtIndex = rightConfirmedAt,
                    finishedAtIndex = rightFinishedAt
                )
                val ok = isValidSegment(list, pens, config, cfg, penStartMap, penEndMap, i - 1) &&
                    isValidSegment(list, pens, config, cfg, penStartMap, penEndMap, i)
                // The segment after the right one is judged against the right segment's new
                // amplitude, so it is checked too.
                val acceptable = ok && isAcceptable(list, config, pens, cfg, penStartMap, penEndMap, i + 1)
                if (acceptable) {
                    break
                }
                // A rejected joint restores both segments together, keeping their shared endpoint
                // consistent.
                list[i - 1] = left
                list[i] = right
            }
        }

        var lastConfirmedIdx = -1
        val iterator = list.listIterator(list.size)
        while (iterator.hasPrevious()) {
            val item = iterator.previous()
            if (item.confirmed) {
                // After previous(), nextIndex() gives the index of the element just returned.
                lastConfirmedIdx = iterator.nextIndex()
                break
            }
        }
        if (lastConfirmedIdx < 0) return list

        val last = list[lastConfirmedIdx]
        val nextSeg = list.getOrNull(lastConfirmedIdx + 1)
        val range = findIndexRange(penStartMap, penEndMap, pens, last) ?: return list
        val valleyAsc = last.direction == Direction.UP
        // An UP segment tries the highest pen ends first. A DOWN segment tries the lowest ends
        // first.
        val candidates = range.filter { pens[it].direction == last.direction }
            .sortedWith(ValleyComparator(valleyAsc, pens))
        for (penIdx in candidates) {
            if (!isBeyond(pens[penIdx].endPrice, last.endPrice, valleyAsc)) {
                break
            }
            list[lastConfirmedIdx] = last.copy(endIndex = pens[penIdx].endIndex, endPrice = pens[penIdx].endPrice, endPenIndex = penIdx)
            val ok = isValidSegment(list, pens, config, cfg, penStartMap, penEndMap, lastConfirmedIdx)
            // Unlike the earlier passes, an invalid candidate here does not stop the search. The
            // next, less extreme candidate is still tried.
            if (!ok) {
                list[lastConfirmedIdx] = last
                continue
            }
            val oppositeDir = if (valleyAsc) Direction.DOWN else Direction.UP
            val futureRange = (penIdx + 1..pens.lastIndex).filter { pens[it].direction == oppositeDir }
            // Picks the most extreme later pen in the opposite direction: the lowest end for a
            // DOWN follow-up, and the highest end for an UP follow-up, via negation. With no such
            // pen, the change is rolled back.
            val futureBestIdx = futureRange.minByOrNull { if (valleyAsc) pens[it].endPrice else pens[it].endPrice.toDouble().unaryMinus() }
                ?: run {
                    list[lastConfirmedIdx] = last
                    continue
                }
            val futureBest = pens[futureBestIdx]
            // This provisional, unconfirmed segment runs from the new end to that extreme. It
            // replaces the following segment, or is appended when there is none.
            val futureSeg = Segment2(
                startIndex = pens[penIdx].endIndex,
                startPrice = pens[penIdx].endPrice,
                endIndex = futureBest.endIndex,
                endPrice = futureBest.endPrice,
                startPenIndex = penIdx + 1,
                endPenIndex = futureBestIdx,
                direction = oppositeDir,
                confirmed = false,
                finished = false
            )
            if (nextSeg == null) {
                list.add(futureSeg)
            } else {
                list[lastConfirmedIdx + 1] = futureSeg
            }
            val accepted = isValidSegment(list, pens, config, cfg, penStartMap, penEndMap, lastConfirmedIdx + 1)
            if (accepted) {
                break
            }
            // Rollback restores the last confirmed segment and either the original following
            // segment or the list's previous length.
            list[lastConfirmedIdx] = last
            if (nextSeg == null) {
                list.removeAt(list.lastIndex)
            } else {
                list[lastConfirmedIdx + 1] = nextSeg
            }
        }
        return list
    }

    private fun findIndexRange(penStartMap: Map<Int, Int>, penEndMap: Map<Int, Int>, pens: List<Pen>, segment: Segment2): IntRange? {
        // Maps the segment's start bar to the pen starting there and its end bar to the pen ending
        // there. Example: bars 5..20 with pen 3 starting at bar 5 and pen 7 ending at bar 20 give
        // 3..7. Returns null if a bar is missing, the range is reversed, or the prices differ from
        // the pens' prices.
        val startIdx = penStartMap[segment.startIndex] ?: return null
        val endIdx = penEndMap[segment.endIndex] ?: return null
        val range = startIdx..endIdx
        if (range.first > range.last) return null
        if (pens[range.first].startPrice != segment.startPrice || pens[range.last].endPrice != segment.endPrice) return null
        return range
    }

    // 校验线段的笔范围、方向和幅度，并与用关闭标准化的配置重新计算出的线段核对
    private fun isValidSegment(
        list: List<Segment2>,
        pens: List<Pen>,
        config: SegmentConfig2,
        cfg: SegmentConfig2,
        penStartMap: Map<Int, Int>,
        penEndMap: Map<Int, Int>,
        index: Int
    ): Boolean {
        val segment = list[index]
        val range = findIndexRange(penStartMap, penEndMap, pens, segment) ?: return false
        if (pens[range.first].direction != segment.direction || pens[range.last].direction != segment.direction) return false
        if (segment.direction == Direction.UP) {
            if (segment.endPrice <= segment.startPrice) return false
        } else {
            if (segment.endPrice >= segment.startPrice) return false
        }
        // Unconfirmed segments only need the range, end-pen directions and price order checked
        // above.
        if (!segment.confirmed) return true
        if (range.count() == 1 && config.algorithm == Algorithm.SIMPLE && config.spaceDamageEnabled && index > 0) {
            // Example: a previous amplitude of 10 and a rate of 0.5 require at least 5.
            return segment.amplitude >= list[index - 1].amplitude * config.spaceDamageRate
        }
        val underlying = if (config.algorithm == Algorithm.FEATURE_SEQUENCE && segment.finished) {
            // A finished FEATURE_SEQUENCE segment is recomputed over every pen from its start to
            // the end of the list, rather than only over its own pens.
            pens.subList(range.first, pens.size)
        } else {
            pens.subList(range.first, range.last + 1)
        }
        val computed = ChanAnalyzer3.detectSegments(underlying, cfg).firstOrNull() ?: return false
        // The first recomputed segment must be confirmed and must share this segment's start bar,
        // start price and direction.
        if (!computed.confirmed || computed.startIndex != segment.startIndex || computed.startPrice != segment.startPrice || computed.direction != segment.direction) return false
        if (config.algorithm == Algorithm.FEATURE_SEQUENCE) {
            return computed.endIndex == segment.endIndex && computed.endPrice == segment.endPrice && (!segment.finished || computed.finished)
        }
        // For the other algorithms, every pen must stay inside the segment's price span. Example:
        // UP 10→20 rejects a pen running 9→15.
        val lo = minOf(segment.startPrice, segment.endPrice)
        val hi = maxOf(segment.startPrice, segment.endPrice)
        for (idx in range) {
            val penLo = minOf(pens[idx].startPrice, pens[idx].endPrice)
            val penHi = maxOf(pens[idx].startPrice, pens[idx].endPrice)
            if (!(penLo >= lo && penHi <= hi)) return false
        }
        return true
    }

    private fun maxReach(pens: List<Pen>, range: IntRange): Int {
        // A null confirmedAtIndex counts as 0. The range must not be empty, because maxOf throws
        // on an empty range.
        return range.maxOf { maxOf(pens[it].endIndex, pens[it].confirmedAtIndex ?: 0) }
    }

    private fun isBeyond(next: Double, current: Double, asc: Boolean): Boolean {
        // The comparison is strict, so an equal price never counts as more extreme.
        return if (asc) next > current else next < current
    }

    private fun isAcceptable(list: List<Segment2>, config: SegmentConfig2, pens: List<Pen>, cfg: SegmentConfig2, penStartMap: Map<Int, Int>, penEndMap: Map<Int, Int>, index: Int): Boolean {
        // Returns true when there is no segment at that index, or when the SIMPLE space-damage
        // rule is not active.
        if (index >= list.size) return true
        if (config.algorithm != Algorithm.SIMPLE || !config.spaceDamageEnabled) return true
        return isValidSegment(list, pens, config, cfg, penStartMap, penEndMap, index)
    }
}
