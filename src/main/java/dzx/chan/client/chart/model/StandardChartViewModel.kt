package dzx.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import chan.client.api.HistoryFilter
import chan.client.api.KlineLiveTracker
import chan.client.api.SecurityRepository
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.chart.enum.FreqTopics
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.AppDispatchers
import kotlinx.coroutines.withContext
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.chart.enum.ChanCalculationEngine
import dzx.chan.client.model.Security
import app.chan.client.monitor.PeriodAligner
import dzx.chan.client.telemetry.EventValidator
import dzx.chan.client.telemetry.PerfEvent
import app.chan.client.util.ChanMarketChange
import app.chan.client.util.ChanMarketUpdater
import app.chan.client.util.CoroutineExecutor
import app.chan.client.util.formatTime
import app.chan.client.util.toMarketData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Stable
class StandardChartViewModel(
    private val repository: SecurityRepository,
    // 缓存 K 线条数上限，null 表示不限
    private val limit: Int?,
) : ViewModel() {
    suspend fun checkForUpdates(): Boolean = refreshMarketData(discardLocal = false)

    suspend fun reloadMarketData(): Boolean = refreshMarketData(discardLocal = true)

    private suspend fun refreshMarketData(discardLocal: Boolean): Boolean {
        // Both values are read before waiting on the lock, so they reflect the moment the refresh
        // was requested, not when it finally runs.
        val selectionAtStart = marketSelectionVersion.value
        val accessAtStart = HistoryFilter.cacheKey()
        return coroutineExecutor
            .withLock(ReloadKlineLambda(selectionAtStart, this, accessAtStart, discardLocal))
    }

    private suspend fun refreshChart(
        periodConfig: PrimaryChartConfig,
        indicatorConfig: SecondaryChartConfig,
    ) {
        val currentState = state.value
        val security = currentState.security ?: return
        // Only intraday frequencies are refreshed here.
        if (!FreqTopics.isIntradayFreq(currentState.klineFreq)) return
        val request = KlineRequest(security.code, security.type, currentState.klineFreq, currentState.adjustmentType, limit = limit)
        val localCache = runMarketIo(KlineFetcher(security, currentState, this))
        // A cache flagged for refresh on the next visit ends this pass without fetching.
        if (localCache?.refreshOnNextVisit == true) return
        refreshKline(
            localCache = localCache,
            security = security,
            request = request,
            periodConfig = periodConfig,
            indicatorConfig = indicatorConfig,
            useDatabaseCache = true,
        )
    }

    private suspend fun loadKlines(
        freq: KlineFreq,
        periodConfig: PrimaryChartConfig,
        indicatorConfig: SecondaryChartConfig,
    ) {
        val currentState = state.value
        // This copy is taken before fetching and merged with the bars present after fetching, so
        // updates written in between are kept.
        val existingCache = currentState.confirmationMarkets[freq] ?: emptyList()
        val security = currentState.security ?: return
        val localCache = runMarketIo(KlineFetchByPeriodCoroutine(security, freq, currentState, this))
        if (localCache?.refreshOnNextVisit == true) return
        val fetchedBars = runMarketIo {
            repository.fetchKline(
                localCache = localCache,
                request = KlineRequest(
                    code = security.code,
                    type = security.type,
                    freq = freq,
                    adjustmentType = currentState.adjustmentType,
                    limit = limit,
                ),
                allowSync = true,
            ).getOrNull()
        } ?: return
        val progress = apiByFreq.getOrPut(freq) { KlineLiveTracker() }
        // The continuity check must run before advance; once the tracker has moved to this cursor
        // it can no longer tell whether the fetch skipped ahead.
        val hasContinuity = !progress.isBehind(fetchedBars.liveCursor)
        progress.advance(fetchedBars.liveCursor)
        val fetchedMarkets = withContext(AppDispatchers.defaultDispatcher) { buildBars(freq, fetchedBars) }
        // State is read again after the suspensions; if the selected security changed meanwhile,
        // the fetched bars are dropped.
        val snapshotState = state.value
        val currentSecurity = snapshotState.security ?: return
        if (!currentSecurity.isSame(security)) return
        // A gap in the live cursor makes merging unreliable, so the fresh bars replace the cache
        // entry for this freq instead.
        val nextCache = if (hasContinuity) {
            val existingBars = snapshotState.confirmationMarkets[freq] ?: emptyList()
            trimToMaxBars(mergeUpdates(fetchedMarkets, existingCache, existingBars))
        } else {
            fetchedMarkets
        }
        val updatedConfirmationMarkets = snapshotState.confirmationMarkets + (freq to nextCache)
        val snapshot = loadSnapshot(
            bars = snapshotState.markets,
            config = snapshotState.primaryChartConfig,
            indicatorConfig = snapshotState.secondaryChartConfig,
            freq = snapshotState.klineFreq,
            confirmationMarkets = updatedConfirmationMarkets,
        )
            .let { rebaseSnapshot(it, snapshotState.chan, bars = 0) }
        applyUpdate(snapshot) { currentSnapshotState ->
            withIndicators(
                markets = updatedConfirmationMarkets,
                snapshot = snapshot,
                state = currentSnapshotState,
            )
        }
    }

    private val seriesCache: ChartSeriesCache by lazy { ChartSeriesCache() }
    private val _state = MutableStateFlow(StandardChartState())

    val state: StateFlow<StandardChartState> = _state.asStateFlow()

    private val coroutineExecutor = CoroutineExecutor()

    private val accessVersion = MutableStateFlow(0L)
    private var cursorTime = 0L
    private var pendingRequest: ChartAction.LoadMarketData? = null
    private val cacheVersion = MutableStateFlow(0L)

    private suspend fun updateChart(
        data: MarketData,
        primaryChartConfig: PrimaryChartConfig,
        secondaryChartConfig: SecondaryChartConfig,
        autoUpdate: Boolean,
    ) {
        // cursorTime advances on every call, including calls that end in a reset.
        cursorTime ++

        val klineFreqData = state.value.markets
        val klineFreq = state.value.klineFreq

        val formattedData = data.copy(time = formatTime(data, klineFreq))

        // === 1. 合并到 allKlineData（只是缓存）===
        val isIncrementalMode = buildEngine(primaryChartConfig) != ChanCalculationEngine.FULL
        val updated = ChanMarketUpdater.applyMarketUpdate(
            klineFreqData, formattedData, isIncrementalMode,
        ) { cacheKey(klineFreq, it) }

        // A changedFrom of Int.MAX_VALUE stops the update here. The state is only flagged with
        // resetChart and monitorRealtimeUpdate, and no snapshot is computed.
        if (updated.changedFrom == Int.MAX_VALUE) {
            _state.update { it.copy(resetChart = true, monitorRealtimeUpdate = autoUpdate) }
            return
        }

        // 更新 allKlineData（标准图表只缓存有限条视图）
        val bounded = trimToMaxBars(updated.markets)

        val s = state.value
        val klineFreqData2 = s.klineFreqData

        // 未被截断时才能按增量变更计算
        val klineDataChangeByFreq = if (bounded === updated.markets) mapOf(klineFreq.code to ChanMarketChange(klineFreqData, updated.changedFrom)) else emptyMap()

        val currentChan = cachedSnapshot(
            markets = bounded, chartConfig = primaryChartConfig, chartConfigSec = secondaryChartConfig,
            klineFreq = s.klineFreq, klineFreqData = klineFreqData2,
            dataChangeByFreq = klineDataChangeByFreq,
        ).let { rebaseSnapshot(it, s.chan, updated.markets.size - bounded.size) }

        applyUpdate(currentChan, animate = true) {
            withLive(autoUpdate, bounded, currentChan, primaryChartConfig, secondaryChartConfig, it)
        }

    }

    private suspend fun updateFreqChart(freq: KlineFreq, data: MarketData, primaryChartConfig: PrimaryChartConfig, secondaryChartConfig: SecondaryChartConfig) {
        val s = state.value

        val existingData = s.klineFreqData[freq] ?: emptyList()
        val formattedData = data.copy(time = formatTime(data, freq))
        val updatedFreqData = ChanMarketUpdater.applyMarketUpdate(
            existingData, formattedData,
            isIncrementalMode = buildEngine(primaryChartConfig) != ChanCalculationEngine.FULL,
        ) { dataKey(freq, it) }

        // Unlike updateChart, this sentinel leaves the state untouched.
        if (updatedFreqData.changedFrom == Int.MAX_VALUE) return

        val bounded = trimToMaxBars(updatedFreqData.markets)
        val updatedAllKlineData = s.klineFreqData + (freq to bounded)
        val klineDataChangeByFreq = if (bounded === updatedFreqData.markets) {
            mapOf(freq.code to ChanMarketChange(existingData, updatedFreqData.changedFrom))
        } else {
            emptyMap()
        }

        val rebuiltChan = cachedSnapshot(
            markets = s.markets,
            chartConfig = primaryChartConfig,
            chartConfigSec = secondaryChartConfig,
            klineFreq = s.klineFreq,
            klineFreqData = updatedAllKlineData,
            dataChangeByFreq = klineDataChangeByFreq,
        ).let { rebaseSnapshot(it, s.chan) }

        applyUpdate(rebuiltChan, animate = true) {
            withConfigs(updatedAllKlineData, rebuiltChan, primaryChartConfig, secondaryChartConfig, it)
        }
    }

    /**
     * 按 label 从上一份快照中沿用买卖点的 pivot 数据，
     * pivotIndex 减去前端移除的根数，小于 0 时置为 null。
     */
    private fun rebaseSnapshot(calculated: Chan, previous: Chan, windowOffset: Int = 0): Chan {
        // If several previous points share a label, associateBy keeps the last one.
        val labeledSellPoints1 = previous.sellPoints1.filter { it.label != null }.associateBy { it.label!! }
        val labeledBuyPoints1 = previous.buyPoints1.filter { it.label != null }.associateBy { it.label!! }
        // A null index stays null. An index that would fall before the window start becomes null.
        fun r(idx: Int?) = idx?.minus(windowOffset)?.takeIf { it >= 0 }
        return calculated.copy(
            buyPoints1 = calculated.buyPoints1.map { bp ->
                val previousPivotIndex = bp.label?.run { labeledBuyPoints1[this] }
                // Only points whose label matches a previous point take over its pivot and confirm
                // fields. Unlabeled points keep their calculated values.
                if (previousPivotIndex != null) bp.copy(
                    pivotIndex = r(previousPivotIndex.pivotIndex),
                    pivotTime = previousPivotIndex.pivotTime,
                    pivotPrice = previousPivotIndex.pivotPrice,
                    confirmTime = previousPivotIndex.confirmTime,
                    confirmPrice = previousPivotIndex.confirmPrice,
                ) else bp
            },
            sellPoints1 = calculated.sellPoints1.map { sp ->
                val previousPivotIndex = sp.label?.run { labeledSellPoints1[this] }
                if (previousPivotIndex != null) sp.copy(
                    pivotIndex = r(previousPivotIndex.pivotIndex),
                    pivotTime = previousPivotIndex.pivotTime,
                    pivotPrice = previousPivotIndex.pivotPrice,
                    confirmTime = previousPivotIndex.confirmTime,
                    confirmPrice = previousPivotIndex.confirmPrice,
                ) else sp
            },
        )
    }

    private fun trimToMaxBars(klineData: List<MarketData>): List<MarketData> {
        // This keeps the last limit entries. The same instance is returned when nothing is cut,
        // which the === checks in the update paths rely on.
        return if (limit != null && klineData.size > limit) klineData.takeLast(limit) else klineData
    }

    private fun toDisplayData(freq: KlineFreq, response: KlineResponse): List<MarketData> {
        EventValidator.checkEvent(PerfEvent.ChartSnapshotConverted)
        val bars = response.toMarketData(freq)
        // Week and month bar times are moved to the period end only when a limit is set.
        val aligned = if (limit != null && (freq == KlineFreq.WEEK || freq == KlineFreq.MONTH)) {
            bars.map { bar ->
                bar.copy(time = PeriodAligner.periodEndDateOf(bar.time, freq))
            }
        } else {
            bars
        }
        return trimToMaxBars(aligned)
    }

    private fun allowsMaxHistory(freq: KlineFreq): Boolean {
        if (limit == null) return true
        // With a limit, week and month do not allow max history. Without one, every freq does.
        return freq !in listOf(KlineFreq.WEEK, KlineFreq.MONTH)
    }

    private fun buildCacheKey(
        security: Security,
        request: KlineRequest,
        chartConfig: PrimaryChartConfig,
        chartConfigSec: SecondaryChartConfig,
    ) = ChanMarketData2(
        version = cacheVersion.value, uid = "${HistoryFilter.cacheKey()}|${security.type}:${security.code}|${request.freq.code}|${request.adjustmentType}", engine = buildEngine(chartConfig, request.freq),
        types = emptyList(), cursors = emptyMap(), chartConfig = chartConfig, chartConfigSec = chartConfigSec,
    )

    private fun reuseSnapshot(
        security: Security,
        request: KlineRequest,
        response: KlineResponse,
        chartConfig: PrimaryChartConfig,
        chartConfigSec: SecondaryChartConfig,
        isHistory: Boolean = false,
    ): SnapshotMarketReuse? {
        // Reuse is only attempted while a pendingRequest is set.
        if (pendingRequest == null) return null

        val reuse = seriesCache.validateReuse(
            cacheKey = buildCacheKey(security, request, chartConfig, chartConfigSec), request, response,
            limit = limit, isHistory = isHistory,
        ) ?: return null

        EventValidator.checkEvent(PerfEvent.ChartSnapshotMarketsReused)
        return reuse
    }

    /** 请求远程 K 线并重算图表数据。 */
    private suspend fun getRemoteKline(
        localKline: KlineResponse,
        security: Security,
        klineRequest: KlineRequest,
        primaryChartConfig: PrimaryChartConfig,
        secondaryChartConfig: SecondaryChartConfig,
        force: Boolean = false,
        fresh: Boolean = false,
    ): Boolean {
        return coroutineExecutor.execute {
            refreshKline(localKline, security, klineRequest, primaryChartConfig, secondaryChartConfig, force, fresh)
        }
    }
}
