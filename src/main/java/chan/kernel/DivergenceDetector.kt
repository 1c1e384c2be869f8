/*
 * Detects structural divergence for a confirmed segment or trend by comparing it with an earlier
 * finished movement in the same direction. The segment and trend entry points turn their structure
 * into a ChanMovement and hand buildSignal a lookup over its sub-units: strokes for a segment,
 * segments for a trend. buildSignal picks the compared unit, either at a qualifying pivot's start
 * or two units before the end. It then checks price and MACD conditions and returns a scored
 * SegmentDivergencePoint. The two collect functions rebuild signals incrementally from a given
 * index, and passesFilter decides which results are shown.
 */
package chan.kernel

import kotlin.math.max

/**
 * 结构背驰信号检测器。
 *
 * 检测逻辑:当前已确认走势的终点与前一同向已确认走势的终点比较,要求创出新高(涨)或新低(跌),
 *  macd 面积变小,可选 DIF 同向减弱。`showCandidates = true` 时除已完成信号外也展示候选。
 */
internal object DivergenceDetector {

    /**
     * A segment's start and end are stroke indices, so the lookup passed to buildSignal reads
     * strokes.
     */
    fun buildSegmentSignal(
        index: Int,
        segment: Segment2,
        strokes: List<Pen>,
        pivots: List<Pivot>,
        macd: List<MACDData>,
        config: SegmentDivergenceConfig2,
        minStartIndex: Int,
        klines: List<MarketData>,
        observedIndexAt: (Int, Direction) -> Int?,
    ): SegmentDivergencePoint? {
        // Unconfirmed segments never yield a signal.
        if (!segment.confirmed) return null
        return buildSignal(
            index = index,
            kind = SegmentKind.SEGMENT,
            current = ChanMovement.from(segment),
            startPenIndex = segment.startPenIndex,
            endPenIndex = segment.endPenIndex,
            pivots = pivots,
            macd = macd,
            config = config,
            minStartIndex = minStartIndex,
            klines = klines,
            observedIndexAt = observedIndexAt,
        ) { strokeMovementAt(strokes, it) }
    }

    /**
     * A trend's segment indices fill the pen-index parameters, so the lookup passed to buildSignal
     * reads segments.
     */
    fun buildTrendSignal(
        index: Int,
        trend: Trend,
        segments: List<Segment2>,
        pivots: List<Pivot>,
        macd: List<MACDData>,
        config: SegmentDivergenceConfig2,
        minStartIndex: Int,
        klines: List<MarketData>,
        observedIndexAt: (Int, Direction) -> Int?,
    ): SegmentDivergencePoint? {
        if (!trend.confirmed) return null
        val current = ChanMovement(
            startIndex = trend.startIndex,
            startPrice = trend.startPrice,
            endIndex = trend.endIndex,
            endPrice = trend.endPrice,
            direction = trend.direction,
            finished = trend.finished,
            confirmedAtIndex = trend.confirmedAtIndex,
            finishedAtIndex = trend.finishedAtIndex,
        )
        return buildSignal(
            index = index,
            kind = SegmentKind.TREND,
            current = current,
            startPenIndex = trend.startSegmentIndex,
            endPenIndex = trend.endSegmentIndex,
            pivots = pivots,
            macd = macd,
            config = config,
            minStartIndex = minStartIndex,
            klines = klines,
            observedIndexAt = observedIndexAt,
        ) { segmentMovementAt(segments, it) }
    }

    /**
     * 在 [index] 处建立背驰信号。需同时满足:
     *  - 终点处的最新确认走势与 [current] 同向且终点一致;
     *  - 对比走势已完成、同向,在最新走势起点前结束,且起点不早于 [minStartIndex];
     *  - 价格创出新高(涨)/新低(跌),有中枢时须离开中枢;
     *  - macd 面积比小于 `config.areaRatio`,并且 DIF 减弱,或不要求 DIF 时当前面积不为零。
     * DIF 减弱:向上时对比走势 DIF 极值在零轴之上且当前更低;向下时对比走势在零轴之下且当前更高。
     */
    private fun buildSignal(
        index: Int,
        kind: SegmentKind,
        current: ChanMovement,
        startPenIndex: Int,
        endPenIndex: Int,
        pivots: List<Pivot>,
        macd: List<MACDData>,
        config: SegmentDivergenceConfig2,
        minStartIndex: Int,
        klines: List<MarketData>,
        observedIndexAt: (Int, Direction) -> Int?,
        movementAt: (Int) -> ChanMovement?,
    ): SegmentDivergencePoint? {
        // FLAT has no side on which to look for a new extreme, so it is rejected before any
        // lookup.
        if (current.direction == Direction.FLAT) return null
        // The unit at endPenIndex must exist, be confirmed and match current's direction, end
        // index and end price; otherwise the structure's last unit does not coincide with its end
        // and no signal is built.
        val latest = movementAt(endPenIndex) ?: return null
        if (latest.direction != current.direction ||
            latest.endIndex != current.endIndex ||
            latest.endPrice != current.endPrice
        ) return null
        // A null from the callback means the end is not yet observed, so there is nothing to
        // report.
        val observedIndex = observedIndexAt(latest.endIndex, latest.direction) ?: return null
        // 有以本走势终点结束、进出同向且至少跨 4 个单位的中枢时,对比中枢起点处的走势;
        // 否则对比终点前 2 个位置的走势。
        val consolidation = findConsolidationPivot(startPenIndex, endPenIndex, latest, pivots)
        // For example, endPenIndex 10 with no qualifying pivot compares unit 8, while a pivot
        // spanning units 5..10 makes it compare unit 5.
        val comparedIndex = consolidation?.startLineIndex ?: (endPenIndex - 2)
        // The compared unit must lie inside the structure being tested.
        if (comparedIndex < startPenIndex) return null
        val compared = movementAt(comparedIndex) ?: return null
        // Movements starting before minStartIndex are excluded from comparison.
        if (compared.startIndex < minStartIndex) return null

        if (!compared.finished) return null
        if (compared.direction != current.direction) return null
        // The compared leg must end strictly before the latest leg starts, so the two MACD areas
        // never share bars.
        if (compared.endIndex >= latest.startIndex) return null

        // 方向创新:向上要新高,向下要新低。
        val piercesThrough = if (current.direction == Direction.UP) {
            current.endPrice > compared.endPrice
        } else {
            current.endPrice < compared.endPrice
        }
        if (!piercesThrough) return null
        // 有中枢时价格须离开中枢:向上高于中枢上沿,向下低于中枢下沿。
        if (consolidation != null) {
            val departs = if (current.direction == Direction.UP) {
                current.endPrice > consolidation.high
            } else {
                current.endPrice < consolidation.low
            }
            if (!departs) return null
        }

        // These bounds cover the lowest and highest macd indices the two area loops read.
        if (compared.startIndex < 0 || latest.endIndex >= macd.size) return null
        val compArea = calculateMacdArea(macd, compared)
        val currentArea = calculateMacdArea(macd, latest)
        // A near-zero compared area would make the ratio meaningless or divide by zero.
        if (compArea.macdArea <= 1.0E-10) return null
        // For example, a compared area of 2.0 and a current area of 1.2 give 0.6, which passes
        // when config.areaRatio is 0.8.
        val areaRatio = currentArea.macdArea / compArea.macdArea
        val difWeaker = when (current.direction) {
            Direction.UP -> compArea.difExtreme > 0.0 && currentArea.difExtreme < compArea.difExtreme
            Direction.DOWN -> compArea.difExtreme < 0.0 && currentArea.difExtreme > compArea.difExtreme
            Direction.FLAT -> false
        }

        if (areaRatio >= config.areaRatio) return null
        // Even when requireDif is off, DIF weakening is still required if the current area is
        // essentially zero. A ratio near 0 then proves nothing on its own.
        if ((config.requireDif || currentArea.macdArea <= 1.0E-10) && !difWeaker) return null

        // 观察点取观察索引与当前走势、最新走势确认点中最晚的一个。
        val finishedObservedAtIndex = maxOf(
            observedIndex,
            maxOf(
                current.confirmedAtIndex ?: observedIndex,
                latest.confirmedAtIndex ?: observedIndex,
            ),
        )
        // A confirmation index exists only when current is finished and has finishedAtIndex. It is
        // raised to no earlier than the observation point, so 40 with an observed point of 45
        // becomes 45. The finished flag below is derived from it.
        val finishedAtIndex = current.finishedAtIndex?.takeIf { current.finished }
            ?.let { maxOf(it, finishedObservedAtIndex) }
        // The score depends on both legs and the klines; its formula lives in
        // SegmentDivergenceCalculator.
        val score = SegmentDivergenceCalculator.calculate(latest.direction, compArea, currentArea, klines)
        return SegmentDivergencePoint(
            segmentIndex = index,
            index = current.endIndex,
            price = current.endPrice,
            direction = current.direction,
            kind = if (consolidation == null) DivergenceKind.INTERNAL else DivergenceKind.CONSOLIDATION,
            finished = finishedAtIndex != null,
            observedAtIndex = finishedObservedAtIndex,
            confirmedAtIndex = finishedAtIndex,
            compared = compArea,
            current = currentArea,
            areaRatio = areaRatio,
            difWeaker = difWeaker,
            score = score,
            structure = kind,
        )
    }

    /**
     * A hidden config suppresses everything; otherwise unfinished signals pass only when
     * showCandidates is set.
     */
    fun passesFilter(
        signal: SegmentDivergencePoint,
        config: SegmentDivergenceConfig2,
    ): Boolean =
        config.visible && (config.showCandidates || signal.finished)

    /**
     * 增量合并背驰信号：丢掉所有 `segmentIndex >= fromIndex` 的旧信号，
     * 对 `[fromIndex, segments.size)` 重算。
     */
    fun collectSegmentSignals(
        signals: ChanVector<SegmentDivergencePoint>,
        fromIndex: Int,
        segments: List<Segment2>,
        strokes: List<Pen>,
        pivots: List<Pivot>,
        macd: List<MACDData>,
        bullConfig: SegmentDivergenceConfig2,
        bearConfig: SegmentDivergenceConfig2,
        minStartIndex: Int,
        klines: List<MarketData>,
        observedIndexAt: (Int, Direction) -> Int?,
    ): ChanVector<SegmentDivergencePoint> {
        // 二分查找第一个 segmentIndex >= fromIndex 的信号
        var low = 0
        var high = signals.size
        // The binary search assumes signals are sorted by segmentIndex ascending, which the append
        // order below keeps. With segmentIndex values [1,3,3,7] and fromIndex 3, low ends at 1, so
        // only the first signal is kept.
        while (low < high) {
            val mid = (low + high) / 2
            if (signals[mid].segmentIndex < fromIndex) low = mid + 1 else high = mid
        }
        // The kept prefix holds exactly the signals whose segmentIndex is below fromIndex.
        var result = signals.take(low)
        for (i in fromIndex until segments.size) {
            // Any direction other than UP takes bearConfig.
            val config = if (segments[i].direction == Direction.UP) bullConfig else bearConfig
            buildSegmentSignal(
                i, segments[i], strokes, pivots, macd, config, minStartIndex, klines, observedIndexAt,
            )?.let {
                // Signals are appended in increasing i, so the result stays sorted for the next
                // incremental call.
                result = result.append(it)
            }
        }
        return result
    }

    /**
     * Works the same as collectTrendSignals' segment counterpart, but here segmentIndex holds the
     * trend's index in trends.
     */
    fun collectTrendSignals(
        signals: ChanVector<SegmentDivergencePoint>,
        fromIndex: Int,
        trends: List<Trend>,
        segments: List<Segment2>,
        pivots: List<Pivot>,
        macd: List<MACDData>,
        bullConfig: SegmentDivergenceConfig2,
        bearConfig: SegmentDivergenceConfig2,
        minStartIndex: Int,
        klines: List<MarketData>,
        observedIndexAt: (Int, Direction) -> Int?,
    ): ChanVector<SegmentDivergencePoint> {
        // 二分查找第一个 segmentIndex >= fromIndex 的信号
        var low = 0
        var high = signals.size
        while (low < high) {
            val mid = (low + high) / 2
            if (signals[mid].segmentIndex < fromIndex) low = mid + 1 else high = mid
        }
        var result = signals.take(low)
        for (i in fromIndex until trends.size) {
            // Any direction other than UP takes bearConfig.
            val config = if (trends[i].direction == Direction.UP) bullConfig else bearConfig
            buildTrendSignal(
                i, trends[i], segments, pivots, macd, config, minStartIndex, klines, observedIndexAt,
            )?.let {
                // Appending in increasing i keeps the result sorted by index for the next binary
                // search.
                result = result.append(it)
            }
        }
        return result
    }

    private fun findConsolidationPivot(
        startLineIndex: Int,
        endLineIndex: Int,
        current: ChanMovement,
        pivots: List<Pivot>,
    ): Pivot? {
        // Pivots are scanned newest first, and each pivot is tested before its children. A match
        // must start inside the structure, end exactly at its end unit, span at least 4 units, and
        // enter and leave in the current direction. The first match wins.
        for (pivot in pivots.asReversed()) {
            if (pivot.startLineIndex >= startLineIndex &&
                pivot.endLineIndex == endLineIndex &&
                pivot.endLineIndex - pivot.startLineIndex >= 4 &&
                pivot.enterDirection == current.direction &&
                pivot.leaveDirection == current.direction
            ) return pivot
            // Recursion descends into nested pivots when the parent itself does not qualify.
            findConsolidationPivot(startLineIndex, endLineIndex, current, pivot.children)?.let { return it }
        }
        return null
    }

    /**
     * 把 macd 面积汇总成一个数:涨段累加正 macd,跌段累加负 macd 绝对值;
     * 同时取区间内 DIF 的同向极值。
     */
    private fun calculateMacdArea(macd: List<MACDData>, range: ChanMovement): SegmentDivergenceLeg {
        var area = 0.0
        // Starting at the opposite infinity lets the first bar set the extreme; an empty range
        // leaves area 0 and the extreme infinite.
        var difExtreme = if (range.direction == Direction.UP) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
        for (i in range.startIndex..range.endIndex) {
            val bar = macd[i]
            // Only bars on the leg's side count: an UP leg with macd 0.5, -0.2 and 0.3 gives an
            // area of 0.8.
            area += if (range.direction == Direction.UP) max(bar.macd, 0.0) else max(-bar.macd, 0.0)
            difExtreme = if (range.direction == Direction.UP) maxOf(difExtreme, bar.dif) else minOf(difExtreme, bar.dif)
        }
        return SegmentDivergenceLeg(
            startIndex = range.startIndex,
            endIndex = range.endIndex,
            startPrice = range.startPrice,
            endPrice = range.endPrice,
            macdArea = area,
            difExtreme = difExtreme,
        )
    }

    /**
     * Yields null for an out-of-range index or an unconfirmed stroke, which makes buildSignal give
     * up.
     */
    private fun strokeMovementAt(strokes: List<Pen>, index: Int): ChanMovement? =
        strokes.getOrNull(index)?.takeIf { it.confirmed }?.let(ChanMovement::from)

    /**
     * Yields null for an out-of-range index or an unconfirmed segment.
     */
    private fun segmentMovementAt(segments: List<Segment2>, index: Int): ChanMovement? =
        segments.getOrNull(index)?.takeIf { it.confirmed }?.let(ChanMovement::from)
}
