/*
 * Shifts the pivots of standardized pens to more extreme fractal points among valid candles and
 * returns adjusted copies of the pens. selectPivots first tries to move the first pen's start,
 * then walks adjacent confirmed pairs left to right and tries to move their shared end and start
 * point. findExtrema supplies candidate fractals, which are tried most extreme first, and
 * isPivotValid decides whether a move is kept. Each rejected move is reverted before the next
 * candidate is tried, so the first accepted candidate wins. Later pairs see earlier accepted moves
 * because all work happens in one mutable list.
 */
package chan.kernel

object PivotFilter {
    fun selectPivots(pens: List<Pen>, candles: List<ChanMarketData2>, config: PenConfig): List<Pen> {
        // An unstandardized config or an empty list returns the input list itself, not a copy.
        if (!config.standardized || pens.isEmpty()) return pens
        val result = pens.map { it.copy() }.toMutableList()
        // These are positions of valid candles only, and findExtrema compares each candidate with
        // its valid neighbours.
        val candidates = candles.indices.filter { candles[it].isValid }
        val first = result.first()
        val rememberedFirstPrice = first.startPrice
        val firstDown = first.direction == Direction.DOWN
        // A DOWN first pen starts at a high, so highs are searched from index 0 up to just before
        // its end, capped by its confirmation point.
        val firstPivots = findExtrema(candidates, candles, 0, first.endIndex - 1,
            firstDown, maxEndIndex(first))
        // The most extreme price comes first and ties go to the earlier index; for example, highs
        // 12.0@4, 12.0@2 and 11.5@7 are ordered @2, @4, @7.
        val firstSorted = if (firstDown) {
            firstPivots.sortedWith(compareByDescending<Pair<Int, Double>> { it.second }.thenBy { it.first })
        } else firstPivots.sortedWith(compareBy<Pair<Int, Double>> { it.second }.thenBy { it.first })
        // Try moving the start of the first pen to a more extreme pivot, keeping the first valid one.
        for ((index, price) in firstSorted) {
            // Because the list is sorted, once a candidate is no more extreme than the original
            // start, none after it can be.
            if (if (firstDown) price <= rememberedFirstPrice else price >= rememberedFirstPrice) break
            val old = result[0]
            result[0] = old.copy(startIndex = index, startPrice = price)
            // Pen 1 is rechecked because its space-damage fallback reads pen 0 as its predecessor.
            if (isPivotValid(result, candles, config, 0) &&
                (result.size == 1 || !result[1].confirmed || isPivotValid(result, candles, config, 1))) {
                break
            }
            result[0] = old
        }
        // Try moving the shared pivot between each pair of confirmed pens.
        for (lineIndex in 1 until result.size) {
            val rememberedPrice = result[lineIndex - 1].endPrice
            val previous = result[lineIndex - 1]
            val current = result[lineIndex]
            // Only pairs where both pens are confirmed are moved; all other pairs keep their
            // shared point.
            if (!previous.confirmed || !current.confirmed) continue
            // An UP predecessor ends at a high, so the shared point is searched among highs.
            val down = previous.direction == Direction.UP
            val confirmedAt = maxEndIndex(current)
            // The window starts after the predecessor's start and ends before the current pen's
            // end, capped by the current pen's confirmation index.
            val pivots = findExtrema(candidates, candles, previous.startIndex + 1,
                current.endIndex - 1, down, confirmedAt)
            val sorted = if (down) {
                pivots.sortedWith(compareByDescending<Pair<Int, Double>> { it.second }.thenBy { it.first })
            } else {
                pivots.sortedWith(compareBy<Pair<Int, Double>> { it.second }.thenBy { it.first })
            }
            for ((index, price) in sorted) {
                if (if (down) price <= rememberedPrice else price >= rememberedPrice) break
                val oldPrevious = result[lineIndex - 1]
                val oldCurrent = result[lineIndex]
                result[lineIndex - 1] = oldPrevious.copy(
                    endIndex = index,
                    endPrice = price,
                    finishedAtIndex = if (oldPrevious.finished) {
                        maxOf(oldPrevious.finishedAtIndex ?: 0, confirmedAt)
                    } else null,
                )
                result[lineIndex] = oldCurrent.copy(
                    startIndex = index,
                    startPrice = price,
                    confirmedAtIndex = maxOf(oldCurrent.confirmedAtIndex ?: 0, confirmedAt),
                    finishedAtIndex = if (oldCurrent.finished) {
                        maxOf(oldCurrent.finishedAtIndex ?: 0, confirmedAt)
                    } else null,
                )
                // The next confirmed pen is rechecked because its fallback compares against the
                // current pen.
                if (isPivotValid(result, candles, config, lineIndex - 1) &&
                    isPivotValid(result, candles, config, lineIndex) &&
                    (lineIndex == result.lastIndex || !result[lineIndex + 1].confirmed ||
                        isPivotValid(result, candles, config, lineIndex + 1))) {
                    break
                }
                // Restoring both pens means the next candidate is tried against the original
                // pivot.
                result[lineIndex - 1] = oldPrevious
                result[lineIndex] = oldCurrent
            }
        }
        return result
    }

    /**
     * For example, confirmedAtIndex 12 and endIndex 10 give 12, null gives 10, and a confirmation
     * index below the end is raised to the end.
     */
    private fun maxEndIndex(pen: Pen): Int = maxOf(pen.confirmedAtIndex ?: pen.endIndex, pen.endIndex)

    private fun findExtrema(
        candidates: List<Int>,
        candles: List<ChanMarketData2>,
        start: Int,
        end: Int,
        down: Boolean,
        limit: Int,
    ): List<Pair<Int, Double>> {
        // Binary search for the first inner candidate whose pivot index is not before start.
        var low = 1
        var high = candidates.lastIndex
        while (low < high) {
            val mid = (low + high) / 2
            val midCandle = candles[candidates[mid]]
            val midPivot = if (down) midCandle.highSourceIndex ?: candidates[mid] else midCandle.lowSourceIndex ?: candidates[mid]
            if (midPivot < start) {
                low = mid + 1
                continue
            }
            high = mid
        }
        val result = ArrayList<Pair<Int, Double>>()
        for (i in low until candidates.lastIndex) {
            val index = candidates[i]
            val candle = candles[index]
            val pivot = if (down) candle.highSourceIndex ?: index else candle.lowSourceIndex ?: index
            // Results carry the pivot source index, not the candidate position, and scanning stops
            // once that index passes end.
            if (pivot > end) break
            // The right neighbour must start no later than limit, so a fractal is only taken if it
            // was complete by the confirmation point.
            if ((candles[candidates[i + 1]].startSourceIndex ?: candidates[i + 1]) > limit) break
            val beforeIndex = candidates[i - 1]
            val afterIndex = candidates[i + 1]
            val before = candles[beforeIndex]
            val after = candles[afterIndex]
            // A top fractal needs both its high and its low strictly above both neighbours, so
            // equal values disqualify it.
            val extreme = if (down) {
                candle.high > before.high &&
                    candle.high > after.high &&
                    candle.low > before.low &&
                    candle.low > after.low
            } else {
                candle.high < before.high &&
                    candle.high < after.high &&
                    candle.low < before.low &&
                    candle.low < after.low
            }
            if (extreme) result += pivot to if (down) candle.high else candle.low
        }
        return result
    }

    private fun isPivotValid(
        pens: List<Pen>,
        candles: List<ChanMarketData2>,
        config: PenConfig,
        index: Int,
    ): Boolean {
        val pen = pens[index]
        // Empty or reversed spans are rejected, as are prices that contradict the direction.
        if (pen.startIndex >= pen.endIndex) return false
        if (pen.direction == Direction.UP && pen.endPrice <= pen.startPrice) return false
        if (pen.direction == Direction.DOWN && pen.endPrice >= pen.startPrice) return false
        val startKline = candles[pen.startIndex]
        val endKline = candles[pen.endIndex]
        // Both directions compare the highs of the end candles: UP needs a higher end high and
        // DOWN a lower one.
        val directionValid = if (pen.direction == Direction.UP) {
            endKline.high > startKline.high
        } else startKline.high > endKline.high
        if (!directionValid) return false
        // If the stroke rule fails, a pen can still pass through space damage when its amplitude
        // reaches the predecessor's amplitude times the rate. For index 0 the predecessor
        // amplitude is 0.0.
        val strokeValid = config.penType.isStrokeValid(candles, pen.startIndex, pen.endIndex)
        if (strokeValid) return true
        val previous = pens.getOrNull(index - 1)
        val previousAmplitude = previous?.amplitude ?: 0.0
        return config.spaceDamageEnabled && pen.amplitude >= previousAmplitude * config.spaceDamageRate
    }

}
