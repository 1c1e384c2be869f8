package chan.kernel

/** One level, computed from scratch. */
object ChanAnalyzer3 {
    /**
     * Runs the whole pipeline over [data] and sets each bar's chanMarketData to its merged-candle
     * mark.
     */
    fun analyze(
        data: List<MarketData>,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig = SecondaryChartConfig(),
    ): Chan {
        val buffer = ChanBuffer(primaryConfig, secondaryConfig)
        buffer.append(data)
        data.forEachIndexed { index, market -> market.chanMarketData = buffer.getNodeAt(index) }
        return buffer.buildResult(primaryConfig)
    }

    /** Segments from [pens] with the configured algorithm, without standardisation. */
    fun detectSegments(pens: List<Pen>, config: SegmentConfig2): List<Segment2> =
        if (config.algorithm == Algorithm.SIMPLE) {
            Tracker(config, LongSlots()).update(Tracker.State(), ChanVector.from(pens)).output
        } else {
            SegmentBuilder.buildSegments(pens)
        }

    /** Segment pivots over the whole segment list, ignoring trend boundaries. */
    fun buildPivotsFromSegmentList(segments: List<Segment2>, config: SegmentPivotConfig): List<Pivot> =
        ChanPlanner(ChanRangeContext(config.allLineOverlap, config.enterLeaveSameDirection, config.timeValidityEnabled), 0, null, LongSlots())
            .plan(ChanPivotScannerState(), ChanVector.from(segments.map { ChanMovement.from(it) }))
            .output
}
