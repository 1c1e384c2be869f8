/*
 * Builds merged bar groups, fractals and pens one bar at a time, returning a new
 * IncrementalKlinePenState instead of changing the old one. update stores the bar and either
 * merges it into the last group or appends a new group. After an append it tests the
 * second-to-last group as a fractal. applyFractal then opens a pen from the stored candidate or
 * moves the last pen's end. computeTail runs last on each call, and its lockedAt becomes the
 * finish index of a pen closed on a later call.
 */
package chan.kernel

import kotlin.math.abs
import kotlin.math.max

internal object ChanEngine {
    private fun isQualifiedStroke(
        state: IncrementalKlinePenState,
        mode: StrokeMode,
        start: Int,
        end: Int,
    ): Boolean {
        // Example: raw bars 3 to 9 are seven bars; if they map to groups 2 and 5 the gap is 4,
        // which passes SIMPLE and the non-STRICT mode but fails STRICT, which needs 5.
        if (end - start + 1 < 5) return false
        val groupGap = state.rawToGroup[end] - state.rawToGroup[start] + 1
        return mode == StrokeMode.SIMPLE || groupGap >= if (mode == StrokeMode.STRICT) 5 else 4
    }

    fun update(
        state: IncrementalKlinePenState,
        value: MarketData,
        config: PenConfig,
        stats: LongSlots,
    ): IncrementalKlinePenState {
        stats.slot1++
        val rawIndex = state.raw.size
        // The stored bar gets its own copy of values and drops chanMarketData, so later changes to the
        // caller's list never reach the state.
        val data = value.copy(values = value.values.toList(), chanMarketData = null)
        val item = ChanMarketData2(data.high, data.low, true, rawIndex, rawIndex, rawIndex, rawIndex)
        // A first bar that closes above its open starts UP; any other first bar, even a flat one,
        // starts DOWN.
        var direction = if (rawIndex == 0) {
            if (data.close > data.open) Direction.UP else Direction.DOWN
        } else {
            state.direction
        }
        var groups = state.groups
        val previous = groups.lastOrNull()
        val inclusion =
            previous != null &&
                ((previous.high >= item.high && previous.low <= item.low) ||
                    (item.high >= previous.high && item.low <= previous.low))
        if (inclusion) {
            val last = previous
            // Rising merges keep the higher high and the higher low, falling merges the lower of
            // each; ties keep the old value and source index. Example: group 10/5 absorbing 9/6
            // becomes 10/6 going UP and 9/5 going DOWN.
            val raiseHigh = if (direction == Direction.UP) item.high > last.high else item.high < last.high
            val raiseLow = if (direction == Direction.UP) item.low > last.low else item.low < last.low
            val next = last.copy(
                high = if (raiseHigh) item.high else last.high,
                low = if (raiseLow) item.low else last.low,
                endSourceIndex = rawIndex,
                highSourceIndex = if (raiseHigh) rawIndex else last.highSourceIndex,
                lowSourceIndex = if (raiseLow) rawIndex else last.lowSourceIndex,
            )
            groups = groups.set(groups.lastIndex, next)
        } else {
            // Without inclusion the two highs differ, so comparing highs alone fixes the new
            // direction.
            direction = if (previous == null) direction else if (item.high > previous.high) Direction.UP else Direction.DOWN
            groups = groups.append(item)
        }

        // firstEligibleGroup never changes once set; it stays null while every bar has open,
        // close, low and high all equal.
        var next = state.copy(
            raw = state.raw.append(data),
            groups = groups,
            rawToGroup = state.rawToGroup.append(groups.lastIndex),
            direction = direction,
            firstEligibleGroup = state.firstEligibleGroup ?: if (data.open == data.close && data.open == data.low && data.low == data.high) null else groups.lastIndex,
        )
        // Only an append gives the group before it a right neighbour. The center also needs a left
        // neighbour at or after firstEligibleGroup and must not come before minimumCenter.
        val center = groups.lastIndex - 1
        if (!inclusion) {
            val start = next.firstEligibleGroup
            if (start != null && center >= start + 1 && center >= next.minimumCenter) {
                stats.slot2++
                val left = groups[center - 1]
                val middle = groups[center]
                val right = groups[center + 1]
                // Both high and low must lie strictly beyond both neighbours; any tie gives NONE.
                val anchor = when {
                    middle.high > left.high && middle.high > right.high && middle.low > left.low && middle.low > right.low -> Anchor.TOP
                    middle.high < left.high && middle.high < right.high && middle.low < left.low && middle.low < right.low -> Anchor.BOTTOM
                    else -> Anchor.NONE
                }
                if (anchor != Anchor.NONE) {
                    next = next.applyFractal(center, anchor, right.startSourceIndex!!, config)
                }
            }
        }
        return next.copy(tail = computeTail(next, config))
    }

    private fun IncrementalKlinePenState.applyFractal(
        index: Int,
        anchor: Anchor,
        completeAtIndex: Int,
        config: PenConfig,
    ): IncrementalKlinePenState {
        val current = this.groups[index]
        // The first fractal is only stored as the candidate; no pen starts yet.
        if (this.anchor == Anchor.NONE) return copy(fractalType = index, anchor = anchor)
        val candidate = groups[fractalType]
        if (anchor != this.anchor) {
            val opposite = anchor == Anchor.TOP
            val leftIndex = (if (opposite) candidate.lowSourceIndex else candidate.highSourceIndex)!!
            val rightIndex = (if (opposite) current.highSourceIndex else current.lowSourceIndex)!!
            val leftPrice = if (opposite) candidate.low else candidate.high
            val rightPrice = if (opposite) current.high else current.low
            val directional = if (opposite) current.high > candidate.high else candidate.high > current.high
            val amplitude = abs(rightPrice - leftPrice)
            // With no earlier pen the baseline is 0.0, so an enabled space-damage test always
            // passes.
            val previousAmplitude = basePens.lastOrNull()?.amplitude ?: 0.0

            if (
                directional &&
                (
                    isQualifiedStroke(this, config.penType, leftIndex, rightIndex) ||
                        (config.spaceDamageEnabled && amplitude >= previousAmplitude * config.spaceDamageRate)
                    )
            ) {
                // The previous pen closes at the tail's lockedAt if the tail locked, otherwise at
                // the bar that confirmed this fractal.
                val pens = if (basePens.isEmpty()) basePens else basePens.set(basePens.lastIndex, basePens.last().copy(finished = true, finishedAtIndex = tail?.lockedAt ?: completeAtIndex))
                val next = Pen(leftIndex, leftPrice, rightIndex, rightPrice, pens.size, if (opposite) Direction.UP else Direction.DOWN, true, false, completeAtIndex)
                // minimumCenter keeps the next fractal center at least two groups after this one.
                return copy(basePens = pens.append(next), fractalType = index, anchor = anchor, minimumCenter = index + 2)
            }
            // A rejected opposite fractal keeps the earlier candidate in place.
            return this
        }

        val lastPen = basePens.lastOrNull()
        // A same-kind fractal replaces the candidate only if it goes at least as far as the last
        // pen's end price, or the candidate's own price when no pen exists.
        val candidateExtendsLast =
            if (anchor == Anchor.TOP) current.high >= (lastPen?.endPrice ?: candidate.high)
            else current.low <= (lastPen?.endPrice ?: candidate.low)
        val candidateKeepsStructure = anchor != Anchor.BOTTOM || basePens.lastOrNull()?.let { groupAt(it.startIndex).high > current.high } ?: true
        if (!candidateExtendsLast || !candidateKeepsStructure) return this
        val pens = if (basePens.isEmpty()) basePens else basePens.set(
            basePens.lastIndex,
            basePens.last().copy(
                endPrice = if (anchor == Anchor.TOP) current.high else current.low,
                endIndex = if (anchor == Anchor.TOP) current.highSourceIndex!! else current.lowSourceIndex!!,
            ),
        )
        return copy(basePens = pens, fractalType = index)
    }

    private fun computeTail(state: IncrementalKlinePenState, config: PenConfig): IncrementalPenTail? {
        val basis = state.basePens.lastOrNull() ?: return null
        val groups = state.groups
        // The cache counts only while the last pen equals its basis, and with it only the newest
        // group is scanned.
        val cached = (state.tail?.takeIf { it.basis == basis })
        val groupAtPenEnd = state.rawToGroup[basis.endIndex]
        val start = cached?.maxGroup ?: groupAtPenEnd
        val firstLow = cached?.minGroup ?: groupAtPenEnd
        var maxGroup = start
        var minGroup = firstLow
        val scanFrom = if (cached == null) groupAtPenEnd else groups.lastIndex
        val tailStartHigh = state.groupAt(basis.startIndex).high
        for (index in scanFrom..groups.lastIndex) {
            if (groups[index].high > groups[maxGroup].high) maxGroup = index
            // For a downward pen a group can become the lowest only if its high is below the high
            // of the pen's start group.
            if ((basis.direction != Direction.DOWN || tailStartHigh > groups[index].high) && groups[index].low < groups[minGroup].low) minGroup = index
        }

        val endGroup = if (basis.direction == Direction.UP) maxGroup else minGroup
        val endTail = groups[endGroup]
        val penEndIndex = (if (basis.direction == Direction.UP) endTail.highSourceIndex else endTail.lowSourceIndex)!!
        val penEndPrice = if (basis.direction == Direction.UP) endTail.high else endTail.low
        val sameEnd = cached?.endGroup == endGroup
        var opposite: Int? = if (sameEnd) cached?.oppositeGroup else null
        var locked: Int? = if (sameEnd) cached?.lockedAt else null
        // With an unchanged end group the cached opposite and lock carry over and only the newest
        // group is checked; an end in the newest group leaves the range empty.
        val nextStart = if (sameEnd) max(endGroup + 1, groups.lastIndex) else endGroup + 1
        for (index in nextStart..groups.lastIndex) {
            if (opposite == null || (if (basis.direction == Direction.UP) groups[index].low < groups[opposite].low else groups[index].high > groups[opposite].high)) {
                opposite = index
            }
        }
        // A lock, once set, holds while the basis and end group stay the same; a lock also needs
        // at least one group after the end.
        if (locked == null && groups.lastIndex > endGroup) {
            val latest = groups.last()
            val previous = groups[groups.lastIndex - 1]
            val directional = if (basis.direction == Direction.DOWN) {
                latest.high > previous.high && latest.low > previous.low
            } else {
                latest.high < previous.high && latest.low < previous.low
            }
            val continuationAmplitude = if (basis.direction == Direction.DOWN) {
                latest.high - penEndPrice
            } else {
                penEndPrice - latest.low
            }.toDouble()
            val continuationStart = (if (basis.direction == Direction.DOWN) latest.highSourceIndex else latest.lowSourceIndex)!!
            val extendsBeyondEnd = if (basis.direction == Direction.DOWN) latest.high > endTail.high else endTail.high > latest.high
            val tailAmplitude = abs(penEndPrice - basis.startPrice).toDouble()
            // Example: a downward pen runs from 120 to 90, so the tail amplitude is 30. The last
            // two groups rise, with a newest high of 100 above the end group's high. That gives a
            // continuation of 10, and with space damage at rate 0.3 it locks because 10 >= 9, even
            // when the stroke is too short.
            if (
                directional &&
                extendsBeyondEnd &&
                continuationAmplitude > 0.0 &&
                (
                    isQualifiedStroke(state, config.penType, penEndIndex, continuationStart) ||
                        (config.spaceDamageEnabled && continuationAmplitude >= tailAmplitude * config.spaceDamageRate)
                    )
            ) {
                // The lock stores the raw index of the bar that caused it.
                locked = state.raw.lastIndex
            }
        }
        return IncrementalPenTail(basis, maxGroup, minGroup, endGroup, opposite, locked)
    }
}
