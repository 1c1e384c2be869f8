/*
 * Keeps per-level ChanBuffer state for one market series between calls and produces a Chan either
 * by full recalculation or by feeding only changed bars into those buffers. A session key made of
 * series id, normalized parameters and engine mode decides whether buffers are kept, and any
 * change of that key clears them through reset. calculateSession fills fresh buffers first,
 * installs them, then delegates to analyze. In modes other than FULL and INCREMENTAL, analyze also
 * runs a full pass and records in summary which result groups differ. Both entry points snapshot
 * every session field and restore it before rethrowing a failure.
 */
package chan.kernel

class ChanAnalyzer2 {
    /**
     * Together with params and mode this forms the session key checked in analyze; null means no
     * session is bound.
     */
    private var seriesId: String? = null
    private var params: Parameters? = null
    private var mode: ChanEngineMode? = null
    /**
     * Buffers keyed by level id, reused across analyze calls while the session key is unchanged.
     */
    private val states: MutableMap<String, ChanBuffer> = mutableMapOf()
    /**
     * Multi-level incremental calculator used when useSolver is set; cleared on reset and on every
     * failure path.
     */
    private val solver = ChartData()

    /**
     * Normalized configuration compared by data-class equality to decide whether existing buffers
     * can be reused.
     */
    private data class Parameters(
        val pen: PenConfig,
        val segment: SegmentConfig2,
        val penPivot: PenPivotConfig2,
        val segmentPivot: SegmentPivotConfig,
        val macd: MACDIndicatorConfig,
        val topDivergence: SegmentDivergenceConfig2,
        val bottomDivergence: SegmentDivergenceConfig2
    )

    /**
     * Forces visible, and showCandidates for divergences, to true, so configs differing only in
     * those display flags give equal Parameters and do not trigger a reset.
     */
    private fun buildParameters(primaryConfig: PrimaryChartConfig, secondaryConfig: SecondaryChartConfig): Parameters =
        Parameters(
            pen = primaryConfig.pen.copy(visible = true),
            segment = primaryConfig.segment.copy(visible = true),
            penPivot = primaryConfig.penPivot.copy(visible = true),
            segmentPivot = primaryConfig.segmentPivot.copy(visible = true),
            macd = secondaryConfig.macdIndicatorConfig,
            topDivergence = primaryConfig.segmentTopDivergence.copy(visible = true, showCandidates = true),
            bottomDivergence = primaryConfig.segmentBottomDivergence.copy(visible = true, showCandidates = true)
        )

    private fun analyzeFull(
        list: List<TradePointConfirmationLevel>,
        useSolver: Boolean,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        levelScope1: LevelScope,
        levelScope2: LevelScope,
        analyzer: ChanAnalyzer2
    ): Chan {
        // Every market is copied with chanMarketData set to null; the caller's list is not
        // modified.
        val strippedLevels = list.map { level ->
            level.copy(markets = level.markets.map { market -> market.copy(chanMarketData = null) })
        }
        // With the solver all levels are computed together; without it only the first level's
        // markets are analyzed and the other levels are ignored.
        val result =
            if (useSolver) {
                KernelCalculator.calculate(
                    levels = strippedLevels,
                    primaryConfig = primaryConfig,
                    secondaryConfig = secondaryConfig,
                    levelScope1 = levelScope1,
                    levelScope2 = levelScope2
                )
            } else {
                ChanAnalyzer3.analyze(strippedLevels.first().markets, primaryConfig, secondaryConfig)
            }
        // Marks are read back from the first level's stripped copies after the calculation and
        // stored on the given analyzer.
        analyzer.marks = strippedLevels.first().markets.map { market -> market.chanMarketData }
        return result
    }

    /**
     * Outcome of the latest comparison run; null after reset.
     */
    var summary: ChanEngineComparison? = null
        private set

    /**
     * Per-bar chanMarketData of the first level, written by each full pass.
     */
    var marks: List<ChanMarketData2?>? = null
        private set
    /**
     * Bumped by each reset and put back to its earlier value when a call fails.
     */
    private var version: Long = 0

    /**
     * Drops all buffers and the session key, so the next analyze call rebuilds buffers from
     * scratch.
     */
    fun reset() {
        states.clear()
        solver.clear()
        seriesId = null
        params = null
        this.mode = null
        summary = null
        marks = null
        version++
    }

    /**
     * The key is looked up in the buffer map, whose keys are level ids; returns null when no
     * buffer exists for it.
     */
    fun findMark(seriesId: String, index: Int): ChanMarketData2? = states[seriesId]?.getNodeAt(index)

    suspend fun calculateSession(
        seriesId: String,
        list: List<TradePointConfirmationLevel>,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        levelScope1: LevelScope,
        levelScope2: LevelScope,
        useSolver: Boolean,
        onBatch: suspend () -> Unit
    ): Chan {
        require(seriesId.isNotBlank()) { "计算会话必须绑定行情序列身份" }
        require(list.map { it.levelId }.distinct().size == list.size) { "确认周期不能重复" }
        // Buffers are filled before any field changes, so a failure or cancellation inside
        // appendBatched leaves the current session untouched.
        val buffers = mutableMapOf<String, ChanBuffer>()
        // Index 0 uses primaryConfig as given; every other level copies it with buy1PointVisible
        // and sell1PointVisible set to true, so three levels get primary, primary plus flags,
        // primary plus flags.
        list.forEachIndexed { index, level ->
            val levelConfig =
                if (index == 0) {
                    primaryConfig
                } else {
                    primaryConfig.copy(
                        buy1PointVisible = true,
                        sell1PointVisible = true
                    )
                }
            val buffer = ChanBuffer(levelConfig, secondaryConfig)
            // onBatch runs between batches, giving the caller a suspension point during a long
            // load.
            buffer.appendBatched(cn1Markets(level), onBatch = onBatch)
            buffers[level.levelId] = buffer
        }
        // Snapshot taken after the buffers are built, so the catch below can restore the session
        // that existed before this call.
        val previousStates = states.toMap()
        val seriesIdBefore = this.seriesId
        val paramsBefore = params
        val modeBefore = this.mode
        val summaryBefore = summary
        val marksBefore = marks
        val versionBefore = version
        try {
            // reset bumps version and clears old buffers; the key set next is exactly what analyze
            // will compute, so analyze sees a match and keeps the installed buffers.
            reset()
            states.putAll(buffers)
            this.seriesId = seriesId
            params = buildParameters(primaryConfig, secondaryConfig)
            this.mode = ChanEngineMode.INCREMENTAL
            // Int.MAX_VALUE marks every level as already loaded into its buffer
            return analyze(
                seriesId = seriesId,
                levels = list,
                primaryConfig = primaryConfig,
                secondaryConfig = secondaryConfig,
                mode = ChanEngineMode.INCREMENTAL,
                levelScope1 = levelScope1,
                levelScope2 = levelScope2,
                useSolver = useSolver,
                changeIndices = list.associate { it.levelId to Int.MAX_VALUE }
            )
        } catch (throwable: Throwable) {
            // Restores the earlier buffer map and fields; the prepared buffers are discarded.
            solver.clear()
            states.clear()
            states.putAll(previousStates)
            this.seriesId = seriesIdBefore
            params = paramsBefore
            this.mode = modeBefore
            summary = summaryBefore
            marks = marksBefore
            version = versionBefore
            throw throwable
        }
    }

    /**
     * Returns the level's markets unchanged.
     */
    private fun cn1Markets(level: TradePointConfirmationLevel): List<MarketData> = level.markets

    fun analyze(
        seriesId: String,
        levels: List<TradePointConfirmationLevel>,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig = SecondaryChartConfig(),
        mode: ChanEngineMode = ChanEngineMode.FULL,
        levelScope1: LevelScope = LevelScope.CURRENT_LEVEL,
        levelScope2: LevelScope = LevelScope.CURRENT_LEVEL,
        useSolver: Boolean = true,
        changeIndices: Map<String, Int> = emptyMap()
    ): Chan {
        // Savepoints for every existing buffer let in-place appends and rewrites be undone if
        // anything below throws.
        val previousStates = states.toMap()
        val savepoints =
            previousStates
                .mapValues { entry -> entry.value.save() }
        val seriesIdBefore = this.seriesId
        val paramsBefore = this.params
        val modeBefore = this.mode
        val summaryBefore = this.summary
        val marksBefore = this.marks
        val versionBefore = this.version
        try {
            require(seriesId.isNotBlank()) { "计算会话必须绑定行情序列身份" }
            require(levels.map { it.levelId }.distinct().size == levels.size) { "确认周期不能重复" }
            val parameters = buildParameters(primaryConfig, secondaryConfig)
            // Any change in series, normalized parameters or mode discards all buffers before work
            // starts.
            if (this.seriesId != seriesId || this.params != parameters || this.mode != mode) {
                reset()
                this.seriesId = seriesId
                this.params = parameters
                this.mode = mode
            }
            // The session key has already been updated when this empty result is returned.
            if (levels.isEmpty()) {
                return Chan()
            }
            if (mode == ChanEngineMode.FULL) {
                return analyzeFull(levels, useSolver, primaryConfig, secondaryConfig, levelScope1, levelScope2, this)
            }
            // Buffers for levels absent from this request are removed; only a rollback brings them
            // back.
            val levelIds = levels.map { it.levelId }.toSet()
            states
                .keys
                .filter { it !in levelIds }
                .forEach { states.remove(it) }
            val affectedTimes = mutableListOf<String?>()
            val incrementalResults = mutableListOf<Chan>()
            levels.forEachIndexed { index, level ->
                val levelConfig =
                    if (index == 0) {
                        primaryConfig
                    } else {
                        primaryConfig.copy(
                            buy1PointVisible = true,
                            sell1PointVisible = true
                        )
                    }
                val existing = states[level.levelId]
                val buffer =
                    existing ?: ChanBuffer(levelConfig, secondaryConfig).also { states[level.levelId] = it }
                val previousRevision = buffer.revision
                val bars = buffer.bars
                // A new buffer takes all markets; an existing one is fed according to
                // changeIndices.
                if (existing == null) {
                    buffer.append(level.markets)
                } else {
                    // Int.MAX_VALUE skips the level; null means no trusted change position, so
                    // update is given the whole list; any other value replaces bars from that
                    // index on.
                    val changeIndex = changeIndices[level.levelId]
                    if (changeIndex != Int.MAX_VALUE) {
                        if (changeIndex == null) {
                            buffer.update(level.markets)
                        } else {
                            val min = minOf(buffer.barCount(), level.markets.size)
                            // The index may equal min, which only appends: with 100 buffered bars
                            // and 102 markets, 100 rewrites with the two new bars while 101 fails.
                            require(changeIndex in 0..min) { "可信变更位置越界" }
                            buffer.rewriteFrom(changeIndex, level.markets.subList(changeIndex, level.markets.size))
                        }
                    }
                }
                // Earliest time touched by the change, or null when the buffer did not change
                val affectedTime =
                    if (buffer.revision == previousRevision) {
                        null
                    } else {
                        // Takes the bar time at the buffer cursor from both the bars reference
                        // read before the change and the current bars and keeps the
                        // lexicographically smaller; an empty string is used when neither index
                        // exists.
                        val cursor = buffer.cursor
                        listOf(bars.getOrNull(cursor)?.time, buffer.bars.getOrNull(cursor)?.time).filterNotNull().minOrNull()
                            ?: ""
                    }
                affectedTimes.add(affectedTime)
                incrementalResults.add(buffer.buildResult(levelConfig))
            }
            // Solver input uses each buffer's bars rather than the markets passed in.
            val mergedLevels = levels.map { level -> level.copy(markets = states.getValue(level.levelId).bars) }
            val incrementalResult =
                if (useSolver) {
                    solver.calculate(
                        levels = mergedLevels,
                        incrementalResults = incrementalResults,
                        primaryConfig = primaryConfig,
                        secondaryConfig = secondaryConfig,
                        levelScope1 = levelScope1,
                        levelScope2 = levelScope2,
                        affectedTimes = affectedTimes
                    )
                } else {
                    // Without the solver only the first level's buffer result is returned.
                    incrementalResults.first()
                }
            if (mode == ChanEngineMode.INCREMENTAL) {
                return incrementalResult
            }
            // Compare the incremental result against a full recalculation
            val fullResult = analyzeFull(levels, useSolver, primaryConfig, secondaryConfig, levelScope1, levelScope2, this)
            val differences = mutableListOf<String>()
            // analyzeFull has just overwritten marks, so this compares the first level's marks
            // from the full pass with the primary buffer's nodes index by index.
            val previousMarks = marks ?: emptyList()
            if (previousMarks.any { mark -> mark != null }) {
                val primaryBuffer = states.getValue(levels.first().levelId)
                if (previousMarks.indices.any { index -> previousMarks[index] != primaryBuffer.getNodeAt(index) }) {
                    differences.add("K线包含")
                }
            }
            // Each result group is compared by equality and names of differing groups are appended
            // in the fixed order below.
            if (fullResult.pens != incrementalResult.pens) {
                differences.add("笔")
            }
            if (fullResult.segmentDivergences != incrementalResult.segmentDivergences) {
                differences.add("线段背驰")
            }
            if (fullResult.trendDivergences != incrementalResult.trendDivergences) {
                differences.add("走势背驰")
            }
            if (fullResult.segments != incrementalResult.segments) {
                differences.add("线段")
            }
            if (fullResult.penPivots != incrementalResult.penPivots) {
                differences.add("笔中枢")
            }
            if (fullResult.segmentPivots != incrementalResult.segmentPivots) {
                differences.add("线段中枢")
            }
            if (fullResult.trends != incrementalResult.trends) {
                differences.add("走势归属与分类")
            }
            if (fullResult.buyPoints1 != incrementalResult.buyPoints1) {
                differences.add("一买")
            }
            if (fullResult.buyPoints2 != incrementalResult.buyPoints2) {
                differences.add("二买")
            }
            if (fullResult.buyPoints3 != incrementalResult.buyPoints3) {
                differences.add("三买")
            }
            if (fullResult.sellPoints1 != incrementalResult.sellPoints1) {
                differences.add("一卖")
            }
            if (fullResult.sellPoints2 != incrementalResult.sellPoints2) {
                differences.add("二卖")
            }
            if (fullResult.sellPoints3 != incrementalResult.sellPoints3) {
                differences.add("三卖")
            }
            val diffs = differences.toList()
            // summary is written only in comparison mode, and the full result, not the incremental
            // one, is returned.
            summary =
                ChanEngineComparison(
                    equal = diffs.isEmpty(),
                    differences = diffs
                )
            return fullResult
        } catch (throwable: Throwable) {
            // Roll back buffers and session state on failure
            solver.clear()
            // Buffers that existed before the call are restored in place from their savepoints;
            // buffers created during this call are dropped when states is replaced.
            savepoints.forEach { (key: String, savepoint: ChanBuffer.Savepoint) ->
                previousStates.getValue(key).restore(savepoint)
            }
            states.clear()
            states.putAll(previousStates)
            this.seriesId = seriesIdBefore
            this.params = paramsBefore
            this.mode = modeBefore
            this.summary = summaryBefore
            this.marks = marksBefore
            this.version = versionBefore
            throw throwable
        }
    }
}
