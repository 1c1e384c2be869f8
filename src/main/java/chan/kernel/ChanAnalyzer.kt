/*
 * Finds first, second and third class buy and sell points from pivots and movement lines, and
 * keeps one cumulative signal record per pivot. analyze is the entry point. It installs the shared
 * series and area cache and works out how many records from the previous state can be kept. Then,
 * for each later pivot, it expands the pivot into candidates, runs the breakout, reversal and
 * third-point finders in that order, and appends a record built on the previous one. The mutable
 * fields pending and gate carry results out of the finders, so analyze resets and reads them
 * around each call.
 */
package chan.kernel

import kotlin.collections.AbstractList
import kotlin.comparisons.compareValues
import kotlin.math.abs
import kotlin.math.min

/**
 * 缠论买卖点分析引擎。
 *
 * 基于中枢与走势线段识别一、二、三类买卖点，
 * 支持从上一次分析结果按公共前缀继续增量计算。
 */
internal class ChanAnalyzer(
    private val period: TradePointSource,
    private val counter: ChanCounter,
) {

    /** 分析状态：中枢列表、走势列表、每个中枢前缀对应的信号记录及 MACD 面积缓存。 */
    data class AnalysisState(
        val pivots: ChanVector<Pivot> = ChanVector.empty(),
        val units: ChanVector<ChanMovement> = ChanVector.empty(),
        val history: ChanVector<AnalysisCore> = ChanVector.empty(),
        val areas: ChanLongMap<AreaMemo> = ChanLongMap.empty(),
    ) {
        /**
         * Falls back to an empty core when there is no history, so a first run starts with no
         * signals, both gates at -1 and no pending pivot.
         */
        val latest: AnalysisCore
            get() = history.lastOrNull() ?: AnalysisCore()

        /**
         * Lists every field, including the whole history and area cache, so the string grows with
         * the number of analysed pivots.
         */
        override fun toString(): String =
            "State(pivots=$pivots, units=$units, history=$history, areas=$areas)"
    }

    /** 价格比较容差 */
    private val epsilon = 1e-8

    /**
     * Replaced at the start of every analyze call; the finders use its findNextGroup for the
     * actionable bar, and the third-point finders also read bars from its raw list.
     */
    private var series: IncrementalKlinePenState = IncrementalKlinePenState()

    /**
     * Loaded from prev.areas and written back into the returned state, so cached MACD sums carry
     * over between calls.
     */
    private var areaMemo: ChanLongMap<AreaMemo> = ChanLongMap.empty()

    /** 三买/三卖扫描时使用的门禁（走势序号） */
    private var gate: Int = -1

    /** 本轮扫描中是否存在尚未确定的二类/三类信号 */
    private var pending: Boolean = false

    /**
     * end is the last MACD index included, inclusive, and sum is the area from the cache key's
     * start index through end.
     */
    data class AreaMemo(val end: Int, val sum: Double)

    /**
     * Read-only snapshot of one movement; lineIndex is its position in the movement list, and the
     * finders look up neighbouring lines by that position.
     */
    data class TradeLine(
        val lineIndex: Int,
        val startIndex: Int,
        val startPrice: Double,
        val endIndex: Int,
        val endPrice: Double,
        val direction: Direction,
        val finished: Boolean,
        val confirmedAtIndex: Int?,
        val finishedAtIndex: Int?,
    ) {
        /**
         * Absolute size of the move, whatever its direction; divergenceFor compares this value
         * between the two lines.
         */
        val priceRange: Double
            get() = abs(endPrice - startPrice)
    }

    /**
     * Read-only list view over the movements; nothing is stored, and each get builds a fresh
     * TradeLine.
     */
    class TradeLineList(private val movements: ChanVector<ChanMovement>) : AbstractList<TradeLine>() {
        /**
         * Always equals the movement count, so getOrNull on this view returns null just past the
         * last movement.
         */
        override val size: Int
            get() = movements.size

        /**
         * The index passed in becomes lineIndex, which keeps the line's position available after
         * it leaves the list.
         */
        override fun get(index: Int): TradeLine {
            val movement = movements[index]
            return TradeLine(
                index,
                movement.startIndex,
                movement.startPrice,
                movement.endIndex,
                movement.endPrice,
                movement.direction,
                movement.finished,
                movement.confirmedAtIndex,
                movement.finishedAtIndex,
            )
        }
    }

    /**
     * 买入信号，包装 [BuyPoint] 并携带所在走势序号及价格。
     */
    data class BuySignal(
        val point: BuyPoint,
        val lineIndex: Int,
        val price: Double,
    )

    /**
     * 卖出信号，包装 [SellPoint] 并携带所在走势序号及价格。
     */
    data class SellSignal(
        val point: SellPoint,
        val lineIndex: Int,
        val price: Double,
    )

    /**
     * 单个中枢前缀对应的信号记录。
     *
     * @property buy1/buy2/buy3/sell1/sell2/sell3 各类买卖点，按信号键去重
     * @property buyGate/sellGate 三买/三卖的门禁走势序号
     * @property pendingParent 首个存在未确定信号的中枢序号（非 null 时该前缀需重算）
     */
    data class AnalysisCore(
        val buy1: ChanLongMap<BuySignal> = ChanLongMap.empty(),
        val buy2: ChanLongMap<BuySignal> = ChanLongMap.empty(),
        val buy3: ChanLongMap<BuySignal> = ChanLongMap.empty(),
        val sell1: ChanLongMap<SellSignal> = ChanLongMap.empty(),
        val sell2: ChanLongMap<SellSignal> = ChanLongMap.empty(),
        val sell3: ChanLongMap<SellSignal> = ChanLongMap.empty(),
        val buyGate: Int = -1,
        val sellGate: Int = -1,
        val pendingParent: Int? = null,
    ) {
        /**
         * Prints all six signal maps, both gates and the pending pivot.
         */
        override fun toString(): String =
            "Core(buy1=$buy1, buy2=$buy2, buy3=$buy3, sell1=$sell1, sell2=$sell2, sell3=$sell3, buyGate=$buyGate, sellGate=$sellGate, pendingParent=$pendingParent)"
    }

    /**
     * 增量分析主入口。
     *
     * @param prev 上一次分析结果
     * @param pivots 当前中枢列表
     * @param units 当前走势列表
     * @param state0 K线聚合状态
     * @param macd MACD指标数据（index 与K线一一对应）
     * @return 本次分析结果
     */
    fun analyze(prev: AnalysisState, pivots: ChanVector<Pivot>, units: ChanVector<ChanMovement>, state0: IncrementalKlinePenState, macd: List<MACDData>): AnalysisState {
        // Must come before any finder runs, because findNextGroup and raw bars are read from this
        // field.
        this.series = state0
        // computeArea reads and replaces this cache, and the final value goes into the returned
        // state.
        this.areaMemo = prev.areas
        // Number of leading movements unchanged since the previous call; pivots ending within two
        // lines of this point may see different follow-up lines.
        val p = prev.units.commonPrefixLength(units)
        // Number of leading pivots identical to the previous call; records past this point cannot
        // be reused.
        val w = prev.pivots.commonPrefixLength(pivots)
        // 倒数第三个分组的起始位置，之后的走势可能仍会变化
        val windowGroupStart = state0.groups.getOrNull(maxOf(state0.groups.size - 3, 0))?.startSourceIndex ?: 0
        // 结束走势位于未变走势前缀之外的首个中枢
        val eLow = lowerBound(pivots) { it.endLineIndex + 2 >= p }
        // 结束走势落入可变分组区间的首个中枢
        val vLow = lowerBound(pivots) { bp -> (units.getOrNull(bp.endLineIndex)?.endIndex ?: Int.MAX_VALUE) >= windowGroupStart }
        // Reuse limit is the smallest bound. For example, with history 10, w 8, eLow 6 and vLow 9,
        // k is 6, so pivots 6 onward are analysed again.
        var k = minOf(w, eLow, vLow, prev.history.size)
        // A pivot index stored as pendingParent had unresolved signals earlier, so analysis
        // restarts there at the latest.
        prev.latest.pendingParent?.let { k = min(k, it) }
        // 复用可保留的前缀
        var history = prev.history.take(min(k, min(prev.history.size, pivots.size)))
        // Each record holds every signal found up to its pivot, so the last kept record is the
        // base for the new ones.
        var core = history.lastOrNull() ?: AnalysisCore()
        val lineList = TradeLineList(units)
        // Iterates once per pivot not covered by the kept records, from the first new pivot to the
        // last.
        for (idx in history.size until pivots.size) {
            // collectPivots gets a one-element list, so it would label everything with parent 0;
            // the copy sets the real pivot index instead.
            val candidates = collectPivots(listOf(pivots[idx]), emitNested = true).map { it.copy(parentIndex = idx) }
            // Counts candidates produced for each analysed pivot, nested ones included.
            counter.pivotCount += candidates.size
            // Skips first buys whose bar index is already stored, so the first stored signal for a
            // bar is kept.
            val newBuy1 = findBreakoutBuys(lineList, candidates, macd, state0.raw, period).filter { core.buy1.get(it.point.index.toLong()) == null }
            val newSell1 = findBreakoutSells(lineList, candidates, macd, state0.raw, period).filter { core.sell1.get(it.point.index.toLong()) == null }
            // The maps are persistent: put returns a map that is reassigned here, so the kept
            // history records are not changed.
            var buy1New = core.buy1
            var buy2New = core.buy2
            var buy3New = core.buy3
            var sell1New = core.sell1
            var sell2New = core.sell2
            var sell3New = core.sell3
            // Keys are bar indexes widened to Long, the same keys used for the duplicate checks
            // above.
            newBuy1.forEach { buy1New = buy1New.put(it.point.index.toLong(), it) }
            newSell1.forEach { sell1New = sell1New.put(it.point.index.toLong(), it) }
            // Reset before the reversal finders, because only they and the third-point finders set
            // the flag for this pivot.
            pending = false
            // The reversal finder runs even when the key is present; the find result is added only
            // when the bar index is new.
            findReversalBuys(lineList, candidates, state0.raw, period).forEach { if (buy2New.get(it.point.index.toLong()) == null) buy2New = buy2New.put(it.point.index.toLong(), it) }
            findReversalSells(lineList, candidates, state0.raw, period).forEach { if (sell2New.get(it.point.index.toLong()) == null) sell2New = sell2New.put(it.point.index.toLong(), it) }
            // The third-buy finder starts from the previous record's buy gate and leaves its
            // advanced gate in this shared field.
            gate = core.buyGate
            findThirdBuys(lineList, candidates, period).forEach { if (buy3New.get(it.point.index.toLong()) == null) buy3New = buy3New.put(it.point.index.toLong(), it) }
            // Read right after the buy scan, because the field is reset for sells on the next
            // line.
            val buyGate2 = gate
            // Sells keep their own gate, so a third buy does not block a third sell at the same
            // lines.
            gate = core.sellGate
            findThirdSells(lineList, candidates, period).forEach { if (sell3New.get(it.point.index.toLong()) == null) sell3New = sell3New.put(it.point.index.toLong(), it) }
            val sellGate2 = gate
            // Once set, pendingParent is copied unchanged into every later record, so the next
            // call restarts from the earliest pending pivot.
            val pendingParent = core.pendingParent ?: if (pending) idx else null
            val newState = AnalysisCore(buy1New, buy2New, buy3New, sell1New, sell2New, sell3New, buyGate2, sellGate2, pendingParent)
            history = history.append(newState)
            core = newState
        }
        // Returns the full new pivot and movement lists with the merged history and the updated
        // area cache.
        return AnalysisState(pivots, units, history, areaMemo)
    }

    /**
     * 收集中枢候选点，按起始走势序号排序。
     *
     * @param pivots 中枢列表
     * @param emitNested 若为 true，含子中枢的中枢本身也作为候选输出
     */
    private fun collectPivots(pivots: List<Pivot>, emitNested: Boolean): List<PivotCandidate> {
        // Filled depth-first by collectPivotsRecursive, then sorted.
        val result = mutableListOf<PivotCandidate>()
        // parentIndex is the position in the given list, so all candidates from one top-level
        // pivot share it.
        pivots.forEachIndexed { parentIndex, pivot ->
            collectPivotsRecursive(pivot, parentIndex, result, emitNested)
        }
        // sortedWith is stable, so candidates with the same startLineIndex keep their depth-first
        // order.
        return result.sortedWith(PivotIndexComparator)
    }

    /**
     * isNested is false only for the top call, so every child and deeper pivot is flagged
     * fromExpandedPivot.
     */
    private fun collectPivotsRecursive(pivot: Pivot, parentIndex: Int, result: MutableList<PivotCandidate>, emitNested: Boolean, isNested: Boolean = false) {
        val children = pivot.children
        // Leaf pivots are always emitted, whatever emitNested says.
        if (children.isEmpty()) {
            result.add(PivotCandidate(pivot, parentIndex, fromExpandedPivot = isNested))
            return
        }
        // With emitNested a parent is emitted before its children; without it only leaves appear.
        if (emitNested) result.add(PivotCandidate(pivot, parentIndex, fromExpandedPivot = isNested))
        children.forEach { collectPivotsRecursive(it, parentIndex, result, emitNested, true) }
    }

    /** 一买：中枢向下离开，离开走势跌破中枢低点，且相对进入走势出现背驰。 */
    private fun findBreakoutBuys(
        lines: TradeLineList, parentPivots: List<PivotCandidate>, macd: List<MACDData>, bars: List<MarketData>, level: TradePointSource,
    ): List<BuySignal> = parentPivots.mapNotNull { pp ->
        val p = pp.pivot
        // Only pivots that leave downward can give a first buy.
        if (Direction.DOWN != p.leaveDirection) return@mapNotNull null
        // Despite its name, out is the line at the pivot's start, labelled as the entering
        // movement below; into is the line at its end, labelled as the leaving one.
        val out = lines.getOrNull(p.startLineIndex) ?: return@mapNotNull null
        val into = lines.getOrNull(p.endLineIndex) ?: return@mapNotNull null
        // Both lines must fall, and into must end clearly below the pivot low: with low 10, an end
        // of 9.5 passes and an end of 10 fails.
        if (Direction.DOWN != out.direction || Direction.DOWN != into.direction || into.endPrice + epsilon >= p.low) return@mapNotNull null
        val divergence = divergenceFor(out, into, macd)
        // A first buy needs at least one divergence type, price range or MACD area.
        if (divergence.types.isEmpty()) return@mapNotNull null
        // Without a later down group there is no actionable bar, and the candidate is dropped;
        // pending is left unchanged.
        val latest = series.findNextGroup(into.endIndex, Direction.DOWN) ?: return@mapNotNull null
        val latestBar = bars[latest]
        // It counts as finished only when both the pivot and the leaving line are finished; only
        // then is the pivot's confirmation index given.
        BuySignal(
            BuyPoint(
                into.endIndex, pp.parentIndex, divergence.types, p.finished && into.finished, level,
                if (p.finished && into.finished) p.confirmedAtIndex else null, latest, latestBar.time, latestBar.close,
                signalId = "1B|${level.name}|${pp.parentIndex}|${into.lineIndex}|${into.endIndex}",
                basis = buildSignalInfo(p, listOf("进入走势" to out, "离开走势" to into), bars, divergence),
            ),
            p.endLineIndex, into.endPrice,
        )
    }.distinctBy { it.point.index }

    /** 一卖：中枢向上离开，离开走势突破中枢高点，且相对进入走势出现背驰。 */
    private fun findBreakoutSells(
        lines: TradeLineList, parentPivots: List<PivotCandidate>, macd: List<MACDData>, bars: List<MarketData>, level: TradePointSource,
    ): List<SellSignal> = parentPivots.mapNotNull { pp ->
        val p = pp.pivot
        // Mirror of the first-buy checks: upward leave, both lines rising, and into ending clearly
        // above the pivot high.
        if (Direction.UP != p.leaveDirection) return@mapNotNull null
        val out = lines.getOrNull(p.startLineIndex) ?: return@mapNotNull null
        val into = lines.getOrNull(p.endLineIndex) ?: return@mapNotNull null
        // With high 10, an end of 10.5 passes; an end of exactly 10 fails because it is not above
        // high plus epsilon.
        if (Direction.UP != out.direction || Direction.UP != into.direction || into.endPrice <= p.high + epsilon) return@mapNotNull null
        val divergence = divergenceFor(out, into, macd)
        if (divergence.types.isEmpty()) return@mapNotNull null
        // No later up group means no actionable bar, so the candidate is dropped without setting
        // pending.
        val latest = series.findNextGroup(into.endIndex, Direction.UP) ?: return@mapNotNull null
        val latestBar = bars[latest]
        // The signal is filed under the pivot's end line and the breakout price, matching the
        // first-buy layout.
        SellSignal(
            SellPoint(
                into.endIndex, pp.parentIndex, divergence.types, p.finished && into.finished, level,
                if (p.finished && into.finished) p.confirmedAtIndex else null, latest, latestBar.time, latestBar.close,
                signalId = "1S|${level.name}|${pp.parentIndex}|${into.lineIndex}|${into.endIndex}",
                basis = buildSignalInfo(p, listOf("进入走势" to out, "离开走势" to into), bars, divergence),
            ),
            p.endLineIndex, into.endPrice,
        )
    }.distinctBy { it.point.index }

    /**
     * 二买：向下离开中枢后出现反弹，随后回试不创新低。
     */
    private fun findReversalBuys(lines: TradeLineList, parentPivots: List<PivotCandidate>, bars: List<MarketData>, level: TradePointSource): List<BuySignal> = parentPivots.mapNotNull {
        // Only finished pivots can give a second buy; unlike first buys, this finder does not
        // check the leave direction.
        val p = it.pivot
        if (!p.finished) return@mapNotNull null
        val into = lines.getOrNull(p.endLineIndex) ?: return@mapNotNull null
        // The pivot's last line must fall and end clearly below the pivot low, as for a first buy.
        if (Direction.DOWN != into.direction || into.endPrice + epsilon >= p.low) return@mapNotNull null

        // The two lines after into must be the bounce and the retest.
        val bounce = lines.getOrNull(into.lineIndex + 1)
        val pullback = lines.getOrNull(into.lineIndex + 2)
        // Missing follow-up lines mean the outcome is still open, so the pivot is marked pending
        // for recomputation.
        if (bounce == null || pullback == null) {
            pending = true
            return@mapNotNull null
        }
        // Wrong directions end the check for good, without marking pending.
        if (Direction.UP != bounce.direction || Direction.DOWN != pullback.direction) return@mapNotNull null
        // The bounce must end clearly above into's low.
        if (bounce.endPrice <= into.endPrice + epsilon) return@mapNotNull null
        // Set before the low check, so an unfinished retest marks pending even when it currently
        // fails.
        if (!pullback.finished) pending = true
        // The retest may not undercut into's low by more than epsilon. For example, low 9.5,
        // bounce 10.2 and retest 9.6 passes; a retest at 9.4 fails.
        if (pullback.endPrice + epsilon < into.endPrice) return@mapNotNull null

        // An unresolved group for the retest also leaves the signal open, so pending is set.
        val latestResolved = series.findNextGroup(pullback.endIndex, Direction.DOWN) ?: run {
            pending = true
            return@mapNotNull null
        }
        val latestBar = bars[latestResolved]
        // The signal belongs to the retest line, and its id is built from bar times, not from line
        // or pivot indexes.
        BuySignal(
            BuyPoint(
                pullback.endIndex, it.parentIndex,
                finished = pullback.finished, source = level,
                confirmedAtIndex = if (pullback.finished) pullback.finishedAtIndex else null,
                actionableAtIndex = latestResolved, actionableAtTime = latestBar.time, actionablePrice = latestBar.close,
                signalId = KeyJoiner.join("2B", level, bars[into.endIndex].time, bars[pullback.startIndex].time, bars[pullback.endIndex].time),
                basis = buildSignalInfo(
                    p, listOf("离开中枢的低点" to into, "首次反弹" to bounce, "首次回试" to pullback), bars,
                ),
            ),
            pullback.lineIndex, pullback.endPrice,
        )
    }.distinctBy { it.point.index }

    /**
     * 二卖：向上离开中枢后出现下跌，随后反抽不创新高。
     */
    private fun findReversalSells(lines: TradeLineList, parentPivots: List<PivotCandidate>, bars: List<MarketData>, level: TradePointSource): List<SellSignal> = parentPivots.mapNotNull {
        // Mirror of the second buy: a finished pivot whose last line rises clearly above the high,
        // then a drop and a rebound.
        val p = it.pivot
        if (!p.finished) return@mapNotNull null
        val into = lines.getOrNull(p.endLineIndex) ?: return@mapNotNull null
        if (Direction.UP != into.direction || into.endPrice <= p.high + epsilon) return@mapNotNull null

        val pullback = lines.getOrNull(into.lineIndex + 1)
        val bounce = lines.getOrNull(into.lineIndex + 2)
        // Missing follow-up lines leave the result open, so the pivot is marked pending.
        if (pullback == null || bounce == null) {
            pending = true
            return@mapNotNull null
        }
        if (Direction.DOWN != pullback.direction || Direction.UP != bounce.direction) return@mapNotNull null
        // The drop must end clearly below into's high.
        if (pullback.endPrice + epsilon >= into.endPrice) return@mapNotNull null
        // An unfinished rebound marks pending even when the next check rejects it.
        if (!bounce.finished) pending = true
        // The rebound may exceed into's high only by epsilon. For example, high 10.5, drop 9.8 and
        // rebound 10.4 passes; a rebound at 10.6 fails.
        if (bounce.endPrice > into.endPrice + epsilon) return@mapNotNull null

        // Without a later up group the rebound is unresolved, so the pivot is marked pending.
        val latestResolved = series.findNextGroup(bounce.endIndex, Direction.UP) ?: run {
            pending = true
            return@mapNotNull null
        }
        val latestBar = bars[latestResolved]
        // Filed under the rebound line, with an id made from the times of into's end and the
        // rebound's start and end.
        SellSignal(
            SellPoint(
                bounce.endIndex, it.parentIndex,
                finished = bounce.finished, source = level,
                confirmedAtIndex = if (bounce.finished) bounce.finishedAtIndex else null,
                actionableAtIndex = latestResolved, actionableAtTime = latestBar.time, actionablePrice = latestBar.close,
                signalId = KeyJoiner.join("2S", level, bars[into.endIndex].time, bars[bounce.startIndex].time, bars[bounce.endIndex].time),
                basis = buildSignalInfo(
                    p, listOf("离开中枢的高点" to into, "首次下跌" to pullback, "首次反抽" to bounce), bars,
                ),
            ),
            bounce.lineIndex, bounce.endPrice,
        )
    }.distinctBy { it.point.index }

    /**
     * 三买：向上突破中枢后，首次回落保持在中枢高点之上。
     */
    private fun findThirdBuys(lines: TradeLineList, parentPivots: List<PivotCandidate>, level: TradePointSource): List<BuySignal> {
        // Signals collected in candidate order; duplicates by bar index are dropped when
        // returning.
        val result = mutableListOf<BuySignal>()
        // Local copy of the shared gate, advanced as signals are found and written back at the
        // end.
        var localGate = gate
        parentPivots.forEach {
            val p = it.pivot
            // Unfinished pivots are skipped with no pending mark.
            if (!p.finished) return@forEach
            // 非扩展候选只处理门禁之后开始的中枢
            if (!it.fromExpandedPivot && p.startLineIndex <= localGate) return@forEach
            val out = lines.getOrNull(p.endLineIndex) ?: return@forEach
            val pullback = lines.getOrNull(p.endLineIndex + 1) ?: return@forEach
            // The breakout line must rise and end clearly above the high, and the next line must
            // fall yet still end clearly above the high.
            if (Direction.UP != out.direction || Direction.DOWN != pullback.direction || out.endPrice <= p.high + epsilon || pullback.endPrice <= p.high + epsilon) return@forEach
            val pullbackResolved = series.findNextGroup(pullback.endIndex, Direction.DOWN)
            // An unresolved pullback marks pending and leaves the gate unchanged.
            if (pullbackResolved == null) {
                pending = true
                return@forEach
            }
            // Bars come from series.raw, because this finder takes no bar list.
            val bars = series.raw
            val pullbackBar = bars[pullbackResolved]
            val point = BuyPoint(
                pullback.endIndex, it.parentIndex,
                finished = pullback.finished, source = level,
                confirmedAtIndex = if (pullback.finished) pullback.finishedAtIndex else null,
                actionableAtIndex = pullbackResolved, actionableAtTime = pullbackBar.time, actionablePrice = pullbackBar.close,
                signalId = KeyJoiner.join("3B", level,
                bars[lines[p.startLineIndex].startIndex].time,
                bars[out.endIndex].time,
                bars[pullback.startIndex].time,
                bars[pullback.endIndex].time,
            ),
                basis = buildSignalInfo(p, listOf("向上突破" to out, "首次回落" to pullback), bars),
            )
            // Filed under the pullback line index, which is the line the gate moves to.
            result.add(BuySignal(point, p.endLineIndex + 1, pullback.endPrice))
            // 扩展出的子中枢不推进门禁
            if (!it.fromExpandedPivot) localGate = p.endLineIndex + 1
        }
        // Writes the advanced gate back so analyze can store it in the new record.
        gate = localGate
        return result.distinctBy { it.point.index }
    }

    /**
     * 三卖：向下跌破中枢后，首次反抽保持在中枢低点之下。
     */
    private fun findThirdSells(lines: TradeLineList, parentPivots: List<PivotCandidate>, level: TradePointSource): List<SellSignal> {
        val result = mutableListOf<SellSignal>()
        var localGate = gate
        parentPivots.forEach {
            val p = it.pivot
            // Mirror of the third buy, with the gate taken from the previous record's sell gate.
            if (!p.finished) return@forEach
            // 非扩展候选只处理门禁之后开始的中枢
            if (!it.fromExpandedPivot && p.startLineIndex <= localGate) return@forEach
            val out = lines.getOrNull(p.endLineIndex) ?: return@forEach
            val pullback = lines.getOrNull(p.endLineIndex + 1) ?: return@forEach
            // The breakdown line must fall and end clearly below the low, and the next line must
            // rise yet still end clearly below the low.
            if (Direction.DOWN != out.direction || Direction.UP != pullback.direction || out.endPrice + epsilon >= p.low || pullback.endPrice + epsilon >= p.low) return@forEach
            val pullbackResolved = series.findNextGroup(pullback.endIndex, Direction.UP)
            // An unresolved rebound marks pending, and the gate does not move for this candidate.
            if (pullbackResolved == null) {
                pending = true
                return@forEach
            }
            // Bars come from series.raw, as in the third-buy finder.
            val bars = series.raw
            val pullbackBar = bars[pullbackResolved]
            val point = SellPoint(
                pullback.endIndex, it.parentIndex,
                finished = pullback.finished, source = level,
                confirmedAtIndex = if (pullback.finished) pullback.finishedAtIndex else null,
                actionableAtIndex = pullbackResolved, actionableAtTime = pullbackBar.time, actionablePrice = pullbackBar.close,
                signalId = KeyJoiner.join("3S", level,
                bars[lines[p.startLineIndex].startIndex].time,
                bars[out.endIndex].time,
                bars[pullback.startIndex].time,
                bars[pullback.endIndex].time,
            ),
                basis = buildSignalInfo(p, listOf("向下跌破" to out, "首次反抽" to pullback), bars),
            )
            // Filed under the rebound line, one past the pivot's end line.
            result.add(SellSignal(point, p.endLineIndex + 1, pullback.endPrice))
            // 扩展出的子中枢不推进门禁
            if (!it.fromExpandedPivot) localGate = p.endLineIndex + 1
        }
        // Hands the advanced sell gate back through the shared field.
        gate = localGate
        return result.distinctBy { it.point.index }
    }

    /**
     * Builds the explanation attached to a signal: the pivot's span and levels, each related line
     * with its role label, and any divergence figures.
     */
    private fun buildSignalInfo(
        pivot: Pivot,
        related: List<Pair<String, TradeLine>>,
        bars: List<MarketData>,
        indicator: TradePointDivergenceComparison? = null,
    ): TradePointBasis {
        // An index outside the bar list yields an empty time string instead of throwing.
        fun time(index: Int): String = bars.getOrNull(index)?.time ?: ""
        // The short alias only shortens the field reads below.
        val p = pivot
        // The divergence fields stay null when no comparison is passed, as for second and third
        // points.
        return TradePointBasis(
            pivot = TradePointPivotBasis(
                startTime = time(p.startIndex),
                endTime = time(p.endIndex),
                startLineIndex = p.startLineIndex,
                endLineIndex = p.endLineIndex,
                high = p.high,
                low = p.low,
                max = p.max,
                min = p.min,
                finished = p.finished,
            ),
            movements = related.map { (role, line) ->
                TradePointMovementBasis(
                    role = role,
                    lineIndex = line.lineIndex,
                    startTime = time(line.startIndex),
                    endTime = time(line.endIndex),
                    startPrice = line.startPrice,
                    endPrice = line.endPrice,
                    finished = line.finished,
                )
            },
            comparedAmplitude = indicator?.comparedAmplitude,
            currentAmplitude = indicator?.currentAmplitude,
            comparedMacdArea = indicator?.comparedMacdArea,
            currentMacdArea = indicator?.currentMacdArea,
        )
    }

    /**
     * 检测背驰：离开走势的幅度或 MACD 面积小于进入走势时，记录对应的指标类型。
     */
    private fun divergenceFor(out: TradeLine, into: TradeLine, macd: List<MACDData>): TradePointDivergenceComparison {
        // Starts empty; an empty result makes the first-point finders reject the candidate.
        val types = mutableListOf<IndicatorType>()
        // The old values come from out, the line at the pivot's start, and the new values from
        // into, the line at its end.
        val oldPrice = out.priceRange
        val newPrice = into.priceRange
        // For example, an out range of 2.0 and an into range of 1.5 adds CGF; an into range of 2.0
        // or more does not.
        if (isGreater(newPrice, oldPrice)) types.add(IndicatorType.CGF)
        // The areas sum DIF in each line's own direction over its bar span, using and updating the
        // shared cache.
        val oldArea = computeArea(macd, out.startIndex, out.endIndex, out.direction)
        val newArea = computeArea(macd, into.startIndex, into.endIndex, into.direction)
        if (isGreater(newArea, oldArea)) types.add(IndicatorType.MACD)
        // Both pairs of figures are returned whether or not any type was found, for display in the
        // basis.
        return TradePointDivergenceComparison(types, oldPrice, newPrice, oldArea, newArea)
    }

    /**
     * Despite its name, this is true when new is smaller than old.
     */
    private fun isGreater(new: Double, old: Double): Boolean {
        // Requires old above epsilon and new below old by more than epsilon, so an old value of 0
        // never counts.
        return old > epsilon && new + epsilon < old
    }

    /**
     * 计算指定范围内的 MACD 面积。
     *
     * 向上方向仅累计 DIF > 0 的值，向下方向仅累计 DIF < 0 的绝对值；
     * 以起点和方向为键缓存已累计的部分。
     */
    private fun computeArea(macd: List<MACDData>, from: Int, to: Int, bh: Direction): Double {
        // A zero-length MACD list, or a span fully outside it, gives area 0 and leaves the cache
        // untouched.
        val range = clampRange(from, to, macd.size) ?: return 0.0
        val i = range.first
        val iEnd = range.last
        // The cache key combines start index and direction ordinal; keys for different starts stay
        // apart while the ordinal is below 3.
        val memoKey = i.toLong() * 3 + bh.ordinal
        // A cached sum is reused only if it ends at or before the requested end; a longer one is
        // ignored and replaced by a shorter one below.
        val memo = areaMemo.get(memoKey)?.takeIf { it.end <= iEnd }
        var sum = memo?.sum ?: 0.0
        // Resumes after the cached end. For example, a memo ending at 20 with sum 3.0, asked for
        // 25, adds only bars 21 to 25 to 3.0.
        var idx = if (memo != null) memo.end + 1 else i
        while (idx <= iEnd) {
            // Counts each bar actually summed, so cached spans add nothing.
            counter.evaluations++
            val dif = macd[idx].dif
            // Up lines add only positive DIF values, and down lines add only the absolute size of
            // negative ones.
            if (bh == Direction.UP && dif > 0) sum += dif
            if (bh == Direction.DOWN && dif < 0) sum += abs(dif)
            idx++
        }
        // The cache is keyed by index only and does not reread earlier bars, so reuse holds only
        // while those MACD values are unchanged.
        areaMemo = areaMemo.put(memoKey, AreaMemo(iEnd, sum))
        return sum
    }

    /**
     * Orders the two ends and clips them to valid indexes: from 5, to 2, size 4 gives 2..3.
     */
    private fun clampRange(from: Int, to: Int, size: Int): IntRange? {
        // An empty series has no valid index, so there is no range.
        if (size <= 0) return null
        val begin = maxOf(minOf(from, to), 0)
        val end = minOf(maxOf(from, to), size - 1)
        // Null when the span lies entirely outside the list, for example both ends negative.
        return if (begin <= end) begin..end else null
    }

    /** 缠论中枢候选点，包含中枢本身、所属父中枢序号、以及是否来自中枢扩展展开。 */
    data class PivotCandidate(
        val pivot: Pivot,
        val parentIndex: Int,
        val fromExpandedPivot: Boolean,
    )

    /**
     * Orders candidates only by their pivot's starting line; depth and parent are ignored.
     */
    private object PivotIndexComparator : Comparator<PivotCandidate> {
        override fun compare(left: PivotCandidate, right: PivotCandidate): Int {
            return compareValues(left.pivot.startLineIndex, right.pivot.startLineIndex)
        }
    }

    /** 二分查找首个满足 [pred] 的位置（[pred] 须对序列单调）。 */
    private fun lowerBound(pivots: ChanVector<Pivot>, pred: (Pivot) -> Boolean): Int {
        // The answer lies in lo..hi, with hi starting at size, so size is returned when no pivot
        // satisfies pred.
        var lo = 0
        var hi = pivots.size
        while (lo < hi) {
            // The unsigned shift halves the sum even if it goes past Int.MAX_VALUE.
            val mid = (lo + hi) ushr 1
            // When pred holds, mid might be the first match, so hi keeps it; otherwise the first
            // match lies after mid.
            if (pred(pivots[mid])) hi = mid else lo = mid + 1
        }
        return lo
    }
}
