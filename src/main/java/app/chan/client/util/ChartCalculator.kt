/*
 * Runs the chart analysis on a kernel analyzer and caches the last input series per level, so that
 * the next call can tell which levels are unchanged or only appended. The engine comes from
 * engineState, which setEngine or setEngineForConfig fills, and otherwise from the config.
 * calculate either builds the chart on the FULL path or sends the kernel per-level change indices.
 * It then projects kernel marks onto the primary series. calculateAsync runs an INCREMENTAL kernel
 * session, and any failure clears all state through reset. The class holds plain mutable fields,
 * so callers wrap a sequence of calls in withMutex.
 */
package app.chan.client.util

import dzx.chan.client.chart.enum.CalculationEngineResolver
import dzx.chan.client.chart.enum.ChanCalculationEngine
import dzx.chan.client.chart.enum.DataSourceMode
import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.EngineOverride
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.model.Chan
import app.chan.client.chart.model.ChanMarketData
import app.chan.client.chart.model.MarketData
import chan.kernel.ChanAnalyzer2
import chan.kernel.ChanEngineComparison
import chan.kernel.ChanEngineMode
import chan.kernel.ChanMarketData2
import chan.kernel.LevelScope
import chan.kernel.TradePointConfirmationLevel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 缠论计算辅助：负责真实重算、增量结果缓存与结构差异判定。
 */
class ChartCalculator {
    private val mutex = Mutex()
    /**
     * Stays null until a setter runs, and getEngineChoice then falls back to the config's own
     * engine for both requested and actual.
     */
    private val engineState = MutableStateFlow<EngineChoice?>(null)
    private val kernelEngine = ChanAnalyzer2()
    /**
     * Keyed by level name and compared by identity (===), not by content. The primary level's
     * entry is replaced with the projected series, so later identity checks on that level compare
     * against the projection.
     */
    private val seriesCache = mutableMapOf<String, List<MarketData>>()
    private var lastKey: String? = null
    private var lastEngine: ChanCalculationEngine? = null
    private var hasVisibleOverlay = false
    /**
     * Set to true while calculateAsync is suspended in the kernel session. shouldResetCache treats
     * a true value as a reason to reset.
     */
    private var calculating = false
    private val logger = LogHolder.create("ChanCalculation")
    
    private data class EngineChoice(
        val requested: ChanCalculationEngine,
        val actual: ChanCalculationEngine
    )

    /**
     * Requested and actual are the same here, so CalculationEngineResolver is bypassed.
     */
    fun setEngine(engine: ChanCalculationEngine) {
        engineState.value = EngineChoice(engine, engine)
    }
    
    fun setEngineForConfig(
        config: PrimaryChartConfig,
        dataMode: DataSourceMode,
        hasCustomSourceRange: Boolean
    ) {
        // Keeps the requested engine apart from the resolved one, so results can report what was
        // asked for even when another engine actually runs.
        engineState.value = EngineChoice(
            requested = config.calculationEngine,
            actual = CalculationEngineResolver.resolveEngine(
                config = config,
                dataMode = dataMode,
                incrementalAllowed = hasCustomSourceRange
            )
        )
    }
    
    private fun getEngineChoice(config: PrimaryChartConfig): EngineChoice {
        return engineState.value ?: EngineChoice(
            requested = config.calculationEngine,
            actual = config.calculationEngine
        )
    }
    
    private fun resolveEngine(config: PrimaryChartConfig): ChanCalculationEngine {
        return EngineOverride.resolveEngine(getEngineChoice(config).actual)
    }

    suspend fun <T> withMutex(block: suspend ChartCalculator.() -> T): T {
        return mutex.withLock { block() }
    }

    /**
     * Returns false for any engine other than INCREMENTAL. For INCREMENTAL it returns true on the
     * first run, on a key change, after a non-incremental run or while a calculation is in flight.
     */
    fun shouldResetCache(key: String, config: PrimaryChartConfig): Boolean {
        return resolveEngine(config) == ChanCalculationEngine.INCREMENTAL && (
            calculating || seriesCache.isEmpty() || lastKey != key || lastEngine != ChanCalculationEngine.INCREMENTAL
        )
    }

    fun needsHistoryRebuild(
        key: String,
        list: List<MarketData>,
        map: Map<String, ChanMarketChange>,
        config: PrimaryChartConfig
    ): Boolean {
        // Returns true when the cache has no entry, when there is no change record, or when the
        // change's previous list is not the cached instance. It also returns true when more than
        // 256 points follow fromIndex, for example size 1300 with fromIndex 1000 gives 300.
        if (lastEngine != ChanCalculationEngine.INCREMENTAL || resolveEngine(config) != ChanCalculationEngine.INCREMENTAL) return false
        val cached = seriesCache[key] ?: return true
        if (cached === list) return false
        val change = map[key] ?: return true
        return change.previous !== cached || list.size - change.fromIndex > 256
    }

    suspend fun calculateAsync(
        key: String,
        list: List<Pair<String, List<MarketData>>>,
        config: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        divergenceConfirmationScope: DivergenceConfirmationScope,
        buy1DivergenceConfirmationScope: DivergenceConfirmationScope,
        onProgress: suspend () -> Unit
    ): Chan {
        val engineChoice = getEngineChoice(config)
        val requestedEngine = engineChoice.requested
        val engine = EngineOverride.resolveEngine(engineChoice.actual)
        // Throws IllegalStateException unless the resolved engine is INCREMENTAL.
        check(engine == ChanCalculationEngine.INCREMENTAL)
        calculating = true
        return try {
            val contract = kernelEngine.calculateSession(
                seriesId = key,
                list = list.toKernelSeries(),
                primaryConfig = config.toKernelPrimaryConfig(),
                secondaryConfig = secondaryConfig.toKernelSecondaryConfig(),
                levelScope1 = LevelScope.valueOf(buy1DivergenceConfirmationScope.name),
                levelScope2 = LevelScope.valueOf(divergenceConfirmationScope.name),
                useSolver = true,
                onBatch = onProgress
            )
            // An empty list makes first() throw here, and the catch block then resets all state.
            val primaryKey = list.first().first
            val primaryMarkets = list.first().second
            val hasVisibleOverlay = config.hasAnyVisibleOverlay()
            // With no overlay visible, points keep their existing chanMarketData instead of being
            // looked up in the kernel.
            val calculationMarkets = ChanMarketSeries.projectCooperatively(primaryMarkets, { index ->
                if (hasVisibleOverlay) kernelEngine.findMark(primaryKey, index)?.toChanMarketData()
                else primaryMarkets[index].chanMarketData
            }, onProgress)
            // The cache and the last key and engine are replaced only after the session and the
            // projection have both succeeded.
            seriesCache.clear()
            seriesCache.putAll(list)
            seriesCache[primaryKey] = calculationMarkets
            lastKey = key
            lastEngine = ChanCalculationEngine.INCREMENTAL
            this.hasVisibleOverlay = hasVisibleOverlay
            divergenceResult = null
            calculating = false
            contract.toLazyChartModel(config.trend.visible).copy(
                calculationMarkets = calculationMarkets,
                requestedCalculationEngine = requestedEngine
            )
        } catch (e: Throwable) {
            // Every failure, cancellation included, wipes the cache and the kernel, so the next
            // call starts from scratch before the error is rethrown.
            reset()
            throw e
        }
    }

    private fun List<Pair<String, List<MarketData>>>.toKernelSeries(): List<TradePointConfirmationLevel> {
        // Wraps each level lazily, so points are converted only when the kernel reads them.
        return map { (level, markets) -> TradePointConfirmationLevel(level, MarketDataList(markets)) }
    }

    /**
     * If any single flag is true, per-point kernel data has to be projected onto the primary
     * series.
     */
    private fun PrimaryChartConfig.hasAnyVisibleOverlay(): Boolean {
        return trend.visible || pen.visible || penPivot.visible || segmentTopDivergence.visible ||
            segmentBottomDivergence.visible || segment.visible || segmentPivot.visible ||
            buy1PointVisible || buy2PointVisible || buy3PointVisible ||
            sell1PointVisible || sell2PointVisible || sell3PointVisible || fibonacciVisible
    }

    private fun ChanMarketData2.toChanMarketData(): ChanMarketData {
        return ChanMarketData(
            high = high,
            low = low,
            isValid = isValid,
            startSourceIndex = startSourceIndex,
            endSourceIndex = endSourceIndex,
            highSourceIndex = highSourceIndex,
            lowSourceIndex = lowSourceIndex
        )
    }
    
    fun reset() {
        calculating = false
        kernelEngine.reset()
        seriesCache.clear()
        lastKey = null
        lastEngine = null
        divergenceResult = null
        hasVisibleOverlay = false
    }
    
    fun calculate(
        key: String,
        list: List<Pair<String, List<MarketData>>>,
        config: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        divergenceConfirmationScope: DivergenceConfirmationScope = DivergenceConfirmationScope.CURRENT_LEVEL,
        buy1DivergenceConfirmationScope: DivergenceConfirmationScope = DivergenceConfirmationScope.CURRENT_LEVEL,
        isIncrementalUpdate: Boolean,
        appendIndices: Map<String, ChanMarketChange> = emptyMap()
    ): Chan {
        val engineChoice = getEngineChoice(config)
        val requestedEngine = engineChoice.requested
        val engine = EngineOverride.resolveEngine(engineChoice.actual)
        // A change of key or engine clears all cached state before anything else runs, and the new
        // pair is recorded even when the list turns out to be empty.
        if (lastKey != key || lastEngine != engine) {
            reset()
            lastKey = key
            lastEngine = engine
        }
        
        if (list.isEmpty()) return Chan()
        
        if (engine == ChanCalculationEngine.FULL) {
            val fullConfig = config.copy(calculationEngine = ChanCalculationEngine.FULL)
            val markets = list.first().second
            // A ChanMarketSeries is copied into plain points, each with its own copy of values.
            // calculationMarkets is returned only when such a copy was made.
            val classicMarkets = if (markets is ChanMarketSeries) {
                markets.map { point -> point.copy(values = point.values.toList()) }
            } else markets
            val linkedSeries = list.toMutableList().also { series ->
                series[0] = list.first().first to classicMarkets
            }
            // Incremental updates on the FULL path go through buildDivergenceChart with the whole
            // linked series. Other calls go through buildChart with the primary level only.
            val chart = if (isIncrementalUpdate) {
                buildDivergenceChart(
                    linkedSeries,
                    fullConfig,
                    secondaryConfig,
                    buyScope = buy1DivergenceConfirmationScope,
                    sellScope = divergenceConfirmationScope
                )
            } else {
                buildChart(classicMarkets, fullConfig, secondaryConfig)
            }
            return chart.copy(
                calculationMarkets = if (classicMarkets !== markets) classicMarkets else null,
                requestedCalculationEngine = requestedEngine
            )
        }
        
        // Int.MAX_VALUE marks a level whose list is the same instance as the cached one. A level
        // whose cached list is the change's previous list gets the change's fromIndex. Any other
        // level is left out of the map.
        val appendIndexMap = mutableMapOf<String, Int>()
        for ((level, markets) in list) {
            val cached = seriesCache[level]
            val change = appendIndices[level]
            if (cached === markets) appendIndexMap[level] = Int.MAX_VALUE
            else if (change != null && cached === change.previous) appendIndexMap[level] = change.fromIndex
        }
        
        val contract = kernelEngine.analyze(
            seriesId = key,
            levels = list.toKernelSeries(),
            primaryConfig = config.toKernelPrimaryConfig(),
            secondaryConfig = secondaryConfig.toKernelSecondaryConfig(),
            mode = ChanEngineMode.valueOf(engine.name),
            levelScope1 = LevelScope.valueOf(buy1DivergenceConfirmationScope.name),
            levelScope2 = LevelScope.valueOf(divergenceConfirmationScope.name),
            changeIndices = appendIndexMap
        )
        val primaryKey = list.first().first
        val primaryMarkets = list.first().second
        val hasVisibleOverlay = config.hasAnyVisibleOverlay()
        // Gives the first source index whose mark is re-projected. With no visible overlay it is
        // size, so nothing is rebuilt. It is 0 when overlays were hidden last time, when nothing
        // is cached or when the primary level has no entry. For an unchanged level it is size.
        val rebuildStart = if (!hasVisibleOverlay) primaryMarkets.size else when {
            !this.hasVisibleOverlay || seriesCache[primaryKey] == null || appendIndexMap[primaryKey] == null -> 0
            appendIndexMap[primaryKey] != Int.MAX_VALUE -> {
                // For example, with fromIndex 500, 520 points and 500 cached: appendIndex is 500
                // and previousLastIndex is 499. If cached[499] starts at 495 and the new mark at
                // 500 starts at 497, the rebuild starts at 495.
                val appendIndex = minOf(
                    appendIndices[primaryKey]?.fromIndex ?: 0,
                    (primaryMarkets.lastIndex).coerceAtLeast(0)
                )
                val previousLastIndex = seriesCache[primaryKey]?.lastIndex?.let { minOf(appendIndex, it) }
                val previousStart = if (previousLastIndex != null && previousLastIndex >= 0) {
                    seriesCache[primaryKey]!![previousLastIndex].chanMarketData?.startSourceIndex
                        ?: appendIndex
                } else appendIndex
                val newStart = kernelEngine.findMark(primaryKey, appendIndex)?.startSourceIndex
                    ?: appendIndex
                minOf(previousStart, newStart)
            }
            else -> primaryMarkets.size
        }
        // Starts from the input points, and only indices from rebuildStart onward get new
        // chanMarketData.
        var calculationMarkets = ChanMarketSeries.from(primaryMarkets)
        for (sourceIndex in rebuildStart until primaryMarkets.size) {
            // COMPARE mode reads the kernel's marks list by index, and a missing entry yields null
            // data.
            val point = if (engine == ChanCalculationEngine.COMPARE) {
                kernelEngine.marks?.getOrNull(sourceIndex)
            } else kernelEngine.findMark(primaryKey, sourceIndex)
            calculationMarkets = calculationMarkets.withChanMarketData(sourceIndex, point?.toChanMarketData())
        }
        seriesCache.clear()
        seriesCache.putAll(list)
        seriesCache[primaryKey] = calculationMarkets
        this.hasVisibleOverlay = hasVisibleOverlay
        // The kernel summary is stored and logged when it reports a mismatch between the two
        // engines.
        divergenceResult = kernelEngine.summary

        val summary = kernelEngine.summary
        if (summary != null && !summary.equal) {
            logger.e { "双引擎对照不一致：${summary.differences.joinToString()}" }
        }
        return contract.toLazyChartModel(config.trend.visible).copy(
            calculationMarkets = calculationMarkets,
            requestedCalculationEngine = requestedEngine
        )
    }

    /**
     * Reports size in constant time but allocates a new kernel point on every get, passing time
     * and values through.
     */
    private class MarketDataList(private val source: List<MarketData>) : AbstractList<chan.kernel.MarketData>() {
        override val size: Int get() = source.size
        override fun get(index: Int): chan.kernel.MarketData {
            val point = source[index]
            return chan.kernel.MarketData(time = point.time, values = point.values)
        }
    }

    private var divergenceResult: ChanEngineComparison? = null
}
