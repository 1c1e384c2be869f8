package chan.kernel

/**
 * The incremental pipeline of one level. Bars go in one at a time (inclusion, fractals, pens and
 * MACD); buildResult then advances every later stage from the state of the previous call, so each
 * stage rescans only what follows its unchanged prefix.
 */
class ChanBuffer(
    private val levelConfig: PrimaryChartConfig,
    private val secondaryConfig: SecondaryChartConfig,
) {
    /** Everything restore needs to put the buffer back as it was at save. */
    class Savepoint internal constructor(
        internal val state: ChanPipelineState,
        internal val klineHistory: ChanVector<IncrementalKlinePenState>,
        internal val macdHistory: ChanVector<IncrementalMacdState>,
        internal val revision: Long,
        internal val cursor: Int,
    )

    private var state = ChanPipelineState()

    // The bar-level states after each bar, so a rewrite resumes from the bar before it.
    private var klineHistory = ChanVector.empty<IncrementalKlinePenState>()
    private var macdHistory = ChanVector.empty<IncrementalMacdState>()
    private val slots = LongSlots()
    private val counter = ChanCounter()

    /** Bumped by every change of the bars. */
    var revision: Long = 0
        private set

    /** Index of the first bar touched by the latest change. */
    var cursor: Int = 0
        private set

    /** The buffered bars; a persistent snapshot that later changes leave untouched. */
    val bars: List<MarketData> get() = state.klines.raw

    fun barCount(): Int = state.klines.raw.size

    /** The merged-candle mark of bar [index], or null outside the buffered bars. */
    fun getNodeAt(index: Int): ChanMarketData2? =
        if (index in 0 until barCount()) state.klines.marketDataAt(index) else null

    fun append(markets: List<MarketData>) {
        if (markets.isEmpty()) return
        markChange(barCount())
        markets.forEach(::push)
    }

    /** Appends in batches, calling [onBatch] after each so a long series can yield. */
    suspend fun appendBatched(markets: List<MarketData>, batchSize: Int = 500, onBatch: suspend () -> Unit) {
        for (batch in markets.chunked(batchSize)) {
            append(batch)
            onBatch()
        }
    }

    /** Replaces the bars with [markets], rewriting from the first bar that differs. */
    fun update(markets: List<MarketData>) {
        val current = bars
        val shared = minOf(current.size, markets.size)
        val first = (0 until shared).firstOrNull { current[it].time != markets[it].time || current[it].values != markets[it].values } ?: shared
        if (first == current.size && first == markets.size) return
        rewriteFrom(first, markets.subList(first, markets.size))
    }

    /** Keeps the first [index] bars and appends [tail] after them. */
    fun rewriteFrom(index: Int, tail: List<MarketData>) {
        require(index in 0..barCount()) { "改写位置越界" }
        markChange(index)
        klineHistory = klineHistory.take(index)
        macdHistory = macdHistory.take(index)
        state = state.copy(
            klines = klineHistory.lastOrNull() ?: IncrementalKlinePenState(),
            macd = macdHistory.lastOrNull() ?: IncrementalMacdState(),
            // The MACD-area memo holds sums over bars that may have changed.
            penSignals = state.penSignals.copy(areas = ChanLongMap.empty()),
            segmentSignals = state.segmentSignals.copy(areas = ChanLongMap.empty()),
        )
        tail.forEach(::push)
    }

    /** Advances every stage to the buffered bars and returns the structures [config] shows. */
    fun buildResult(config: PrimaryChartConfig): Chan {
        state = state.advance(levelConfig, slots, counter)
        return state.toChan(levelConfig, config)
    }

    fun save(): Savepoint = Savepoint(state, klineHistory, macdHistory, revision, cursor)

    fun restore(savepoint: Savepoint) {
        state = savepoint.state
        klineHistory = savepoint.klineHistory
        macdHistory = savepoint.macdHistory
        revision = savepoint.revision
        cursor = savepoint.cursor
    }

    private fun markChange(index: Int) {
        revision++
        cursor = index
    }

    private fun push(bar: MarketData) {
        val klines = ChanEngine.update(state.klines, bar, levelConfig.pen, slots)
        val macd = state.macd.update(bar.close, secondaryConfig.macdIndicatorConfig)
        klineHistory = klineHistory.append(klines)
        macdHistory = macdHistory.append(macd)
        state = state.copy(klines = klines, macd = macd)
    }
}

/** Runs every stage after the bar level, each reusing its previous state. */
internal fun ChanPipelineState.advance(config: PrimaryChartConfig, slots: LongSlots, counter: ChanCounter): ChanPipelineState {
    val bars = klines.raw
    val pens = this.pens.appendMissing(klines.computePens(config.pen))
    val confirmedPens = pens.take(pens.indexOfFirst { !it.confirmed }.let { if (it < 0) pens.size else it })
    val simple = if (config.segment.algorithm == Algorithm.SIMPLE) Tracker(config.segment, slots).update(this.simple, pens) else this.simple
    val strict = if (config.segment.algorithm == Algorithm.FEATURE_SEQUENCE) PenStrokeSegmenter(counter).advance(this.strict, confirmedPens) else this.strict
    val detected = if (config.segment.algorithm == Algorithm.SIMPLE) simple.output else strict.output
    val segments = this.segments.appendMissing(TrendSegmenter.buildSegments(detected, pens, config.segment))
    val confirmedSegments = segments.take(segments.indexOfFirst { !it.confirmed }.let { if (it < 0) segments.size else it })
    val penUnits = mapMovements(this.penUnits, pens, this.pens.commonPrefixLength(pens)) { ChanMovement.from(it) }
    val segmentUnits = mapMovements(this.segmentUnits, segments, this.segments.commonPrefixLength(segments)) { ChanMovement.from(it) }

    val penPivot = config.penPivot
    val bounded = penPivot.segmentBoundedSameDirection
    val loosePivots = if (bounded) this.loosePivots else
        ChanPlanner(ChanRangeContext(penPivot.allLineOverlap, penPivot.enterLeaveSameDirection, penPivot.timeValidityEnabled), 0, null, slots).plan(this.loosePivots, penUnits)
    val boundedPivots = if (bounded) rebuildPlan(this.boundedPivots, penUnits, segments, penPivot, slots) else this.boundedPivots
    val penPivots = if (bounded) boundedPivots.output else loosePivots.output

    val trendStructureState = updateScanState(this.trendStructureState, segments, counter)
    val structures = trendStructureState.output
    val segmentPivot = config.segmentPivot
    val across = segmentPivot.allowAcrossTrends
    val segmentPivots = if (!across) this.segmentPivots else
        ChanPlanner(ChanRangeContext(segmentPivot.allLineOverlap, segmentPivot.enterLeaveSameDirection, segmentPivot.timeValidityEnabled), 0, null, slots).plan(this.segmentPivots, segmentUnits)
    val trendPivots = if (across) this.trendPivots else updateState(this.trendPivots, segmentUnits, structures, segmentPivot, slots)
    val ownedSegmentPivots = if (across) {
        this.ownedSegmentPivots.appendMissing(segmentPivots.output.map { attachSegments(it, structures) })
    } else trendPivots.output
    val trends = ChanClassifier.classifyExpansions(structures, ownedSegmentPivots, segments)

    val penSignals = ChanAnalyzer(TradePointSource.PEN, counter).analyze(this.penSignals, penPivots, penUnits, klines, macd.values)
    val segmentSignals = ChanAnalyzer(TradePointSource.SEGMENT, counter).analyze(this.segmentSignals, ownedSegmentPivots, segmentUnits, klines, macd.values)
    val observedAt = { index: Int, direction: Direction -> klines.findNextGroup(index, direction) }
    val divergences = DivergenceDetector.collectSegmentSignals(
        ChanVector.empty(), 0, segments, pens, penPivots, macd.values, config.segmentTopDivergence, config.segmentBottomDivergence, 0, bars, observedAt,
    )
    val trendDivergences = DivergenceDetector.collectTrendSignals(
        ChanVector.empty(), 0, trends, segments, ownedSegmentPivots, macd.values, config.segmentTopDivergence, config.segmentBottomDivergence, 0, bars, observedAt,
    )
    return copy(
        pens = pens, confirmedPens = confirmedPens, simple = simple, strict = strict, segments = segments,
        confirmedSegments = confirmedSegments, penUnits = penUnits, segmentUnits = segmentUnits, loosePivots = loosePivots,
        boundedPivots = boundedPivots, segmentPivots = segmentPivots, trendPivots = trendPivots,
        trendStructureState = trendStructureState, ownedSegmentPivots = ownedSegmentPivots, trends = trends,
        penSignals = penSignals, segmentSignals = segmentSignals, divergences = divergences, trendDivergences = trendDivergences,
    )
}

/**
 * The result of an advanced state: computed under [computed], with the lists [shown] hides left
 * empty. Trade points are delayed by trend knowledge before anything is hidden.
 */
internal fun ChanPipelineState.toChan(computed: PrimaryChartConfig, shown: PrimaryChartConfig): Chan {
    val pen = penSignals.latest
    val segment = segmentSignals.latest
    fun buys(pick: (ChanAnalyzer.AnalysisCore) -> ChanLongMap<ChanAnalyzer.BuySignal>) =
        (pick(pen).asList() + pick(segment).asList()).map { it.point }.sortedBy { it.index }
    fun sells(pick: (ChanAnalyzer.AnalysisCore) -> ChanLongMap<ChanAnalyzer.SellSignal>) =
        (pick(pen).asList() + pick(segment).asList()).map { it.point }.sortedBy { it.index }
    val full = Chan(
        pens = pens,
        penPivots = if (computed.penPivot.segmentBoundedSameDirection) boundedPivots.output else loosePivots.output,
        segments = segments,
        segmentPivots = ownedSegmentPivots,
        buyPoints1 = buys { it.buy1 }, buyPoints2 = buys { it.buy2 }, buyPoints3 = buys { it.buy3 },
        sellPoints1 = sells { it.sell1 }, sellPoints2 = sells { it.sell2 }, sellPoints3 = sells { it.sell3 },
        segmentDivergences = divergences,
        trends = trends,
        trendDivergences = trendDivergences,
    ).withTrendSignalKnowledge(klines.raw)
    val divergenceShown = { point: SegmentDivergencePoint ->
        DivergenceDetector.passesFilter(point, if (point.direction == Direction.UP) shown.segmentTopDivergence else shown.segmentBottomDivergence)
    }
    return full.copy(
        pens = if (shown.pen.visible) full.pens else emptyList(),
        penPivots = if (shown.penPivot.visible) full.penPivots else emptyList(),
        segments = if (shown.segment.visible) full.segments else emptyList(),
        segmentPivots = if (shown.segmentPivot.visible) full.segmentPivots else emptyList(),
        buyPoints1 = if (shown.buy1PointVisible) full.buyPoints1 else emptyList(),
        buyPoints2 = if (shown.buy2PointVisible) full.buyPoints2 else emptyList(),
        buyPoints3 = if (shown.buy3PointVisible) full.buyPoints3 else emptyList(),
        sellPoints1 = if (shown.sell1PointVisible) full.sellPoints1 else emptyList(),
        sellPoints2 = if (shown.sell2PointVisible) full.sellPoints2 else emptyList(),
        sellPoints3 = if (shown.sell3PointVisible) full.sellPoints3 else emptyList(),
        segmentDivergences = full.segmentDivergences.filter(divergenceShown),
        trendDivergences = full.trendDivergences.filter(divergenceShown),
    )
}
