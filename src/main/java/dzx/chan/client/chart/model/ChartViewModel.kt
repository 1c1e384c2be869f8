package dzx.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import app.chan.client.AppDispatchers
import app.chan.client.GlobalViewModel
import chan.client.api.HistoryFilter
import chan.client.api.SecurityRepository
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.CalculationEngineResolver
import dzx.chan.client.chart.enum.ChanCalculationEngine
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import dzx.chan.client.model.Security
import app.chan.client.monitor.PeriodAligner
import dzx.chan.client.telemetry.EventValidator
import dzx.chan.client.telemetry.PerfEvent
import app.chan.client.util.ChanMarketChange
import app.chan.client.util.ChartCalculator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Stable
class ChartViewModel(
    private val api: SecurityRepository,
    private val limit: Int?,
) : ViewModel() {

    private val mutableState = MutableStateFlow(ChartUiState())
    val state: StateFlow<ChartUiState> = mutableState.asStateFlow()
    private val calcTracker = ChartCalculator()

    // 计算代际：每次发起计算时递增
    private val accessVersion = MutableStateFlow(0L)
    private var appliedVersion = 0L
    private val cacheVersion = MutableStateFlow(0L)
    private var lastUpdate = 0L
    private var pendingRequest: Pair<Long, ChartSnapshotInputs>? = null
    private var activeRequest: Pair<Long, ChartSnapshotInputs>? = null
    private var job: Job? = null
    private var cacheKey: ChartContext.Shared? = null

    private fun applyUpdate(
        chan: Chan,
        monitorRealtimeUpdate: Boolean = false,
        transform: ChartUiState.() -> ChartUiState
    ) {
        val pending = pendingRequest
        // A pending request is used only when it was issued for this exact generation. An older or
        // newer pending request is ignored.
        val request = if (pending != null && pending.first == chan.calculationGeneration) pending else null
        // Read before the update so ChartDataReady fires only on the loading-to-loaded transition.
        val wasLoading = state.value.isLoading
        while (true) {
            val current = mutableState.value
            // A state change is applied only for generation 0 or for the newest generation while
            // cacheVersion still equals the value captured at its start. If a pending request
            // belongs to this generation, its primary and secondary configs must also still match
            // the current state. Otherwise the state is left unchanged.
            val updated = if ((chan.calculationGeneration == 0L ||
                    (chan.calculationGeneration == accessVersion.value &&
                            appliedVersion == cacheVersion.value)) &&
                (request == null || (request.second.primary == current.primaryChartConfig &&
                        request.second.secondary == current.secondaryChartConfig))
            ) {
                val transformed = current.transform()
                val engine = chan.requestedCalculationEngine
                // An engine requested by the calculation overrides the one in the transformed
                // config.
                val config = if (engine != null) {
                    transformed.primaryChartConfig.copy(calculationEngine = engine)
                } else {
                    transformed.primaryChartConfig
                }
                transformed.copy(
                    monitorRealtimeUpdate = monitorRealtimeUpdate,
                    markets = chan.calculationMarkets ?: transformed.markets,
                    primaryChartConfig = config,
                )
            } else current
            // Retries if another writer changed the state between the read and the set, so no
            // concurrent update is lost.
            if (mutableState.compareAndSet(current, updated)) break
        }
        val latest = state.value

        // 指标配置、数据版本和具体 Chan 代际都仍匹配当前订阅时才发布到全局缓存。
        if (chan.calculationGeneration == accessVersion.value &&
            appliedVersion == cacheVersion.value && latest.chan.calculationGeneration == chan.calculationGeneration
        ) {
            activeRequest = request

            // 加载结束且已有数据时记录耗时
            if (wasLoading && !latest.isLoading && latest.markets.isNotEmpty()) {
                EventValidator.checkEvent(PerfEvent.ChartDataReady)
            }

            // 发布到全局缓存
            if (cacheKey != null && request != null) {
                seriesCache.publish(request.second, latest.chan, latest.markets)
            }
            EventValidator.checkEvent(PerfEvent.ChartCalculationPublished)

            // Chan 结构变化时记录耗时
            if (cacheKey != null && latest.markets.isNotEmpty() && lastUpdate != cacheVersion.value) {
                lastUpdate = cacheVersion.value
                EventValidator.checkEvent(PerfEvent.ChartStructureReady)
            }
        }
    }

    fun currentKlineFreq(): KlineFreq = state.value.klineFreq

    fun currentAdjustmentType(): AdjustmentType = state.value.adjustmentType

    fun currentSecurity(): Security? = state.value.security

    private suspend fun calculateChart(
        markets: List<MarketData>, config: PrimaryChartConfig, secondaryConfig: SecondaryChartConfig,
        freq: KlineFreq = state.value.klineFreq,
        confirmationMarkets: Map<KlineFreq, List<MarketData>> = (state.value.confirmationMarkets),
        changes: Map<String, ChanMarketChange> = emptyMap(),
        symbolKey: String? = null, allowReuse: Boolean = true, reuse: SnapshotMarketReuse? = null,
    ): Chan {
        // Captured before the suspension so a change during calculation can be detected
        // afterwards.
        val viewModelGeneration = cacheVersion.value
        var generation: Long
        // The compare-and-set loop gives every call its own generation (4 becomes 5), even when
        // two calls race.
        while (true) {
            val value = accessVersion.value
            generation = value + 1
            if (accessVersion.compareAndSet(value, generation)) break
        }
        appliedVersion = cacheVersion.value
        val seriesKey = symbolKey ?: "${state.value.security?.type}:${state.value.security?.code}" +
                "|${freq.code}|${state.value.adjustmentType}"
        var calcMarkets = markets
        // With a limit, weekly and monthly bars are merged with the daily confirmation bars and
        // then trimmed. Without daily bars the merge gets an empty list.
        if (limit != null && (freq == KlineFreq.WEEK || freq == KlineFreq.MONTH)) {
            val dayMarkets = confirmationMarkets[KlineFreq.DAY] ?: emptyList()
            calcMarkets = trimToMaxBars(PeriodAligner.mergeMarketData(markets, dayMarkets, freq))
        }
        val fullKey = HistoryFilter.cacheKey() + "|" + seriesKey
        // Without cacheKey a local calculator is used. Otherwise a shared session is keyed by the
        // history filter and series key.
        val calc = if (cacheKey == null) {
            calcTracker
        } else {
            seriesCache.sessionFor(fullKey)
        }
        val mode = resolveCalculationMode(config, freq)
        val isMember = GlobalViewModel.instance.hasActiveMembership()
        if (cacheKey == null) {
            calc.setEngine(config.calculationEngine)
        } else {
            calc.setEngineForConfig(config, mode, isMember)
        }
        val inputs = ChartSnapshotInputs(
            viewModelGeneration = viewModelGeneration,
            symbolFreqKey = fullKey,
            engine = CalculationEngineResolver.resolveEngine(config, mode, isMember),
            markets = calcMarkets,
            confirmationMarkets = confirmationMarkets,
            primary = config,
            secondary = secondaryConfig,
        )
        pendingRequest = Pair(generation, inputs)

        when (inputs.engine) {
            ChanCalculationEngine.FULL -> EventValidator.checkEvent(PerfEvent.ChartFullEngineSelected)
            ChanCalculationEngine.INCREMENTAL -> EventValidator.checkEvent(PerfEvent.ChartIncrementalEngineSelected)
            ChanCalculationEngine.COMPARE -> Unit
        }

        // 可复用时直接沿用已有计算结果，仅更新代际
        if (allowReuse && reuse != null) {
            val chanResult = reuse.matchSeries(inputs)
            if (chanResult != null) {
                EventValidator.checkEvent(PerfEvent.ChartSnapshotCalculationReused)
                // Reused results take the new generation so applyUpdate accepts them as the
                // latest.
                return chanResult.copy(calculationGeneration = generation)
            }
        }
        val lastRequest = activeRequest
        // The current Chan is reused only if the active request produced it and selects the same
        // inputs.
        if (allowReuse && lastRequest != null && lastRequest.first == state.value.chan.calculationGeneration &&
            lastRequest.second.isSameSelectionAs(inputs)
        ) {
            EventValidator.checkEvent(PerfEvent.ChartSnapshotCalculationReused)
            return state.value.chan.copy(calculationGeneration = generation)
        }
        if (allowReuse && cacheKey != null) {
            val cached = seriesCache.findPublished(inputs)
            if (cached != null) {
                EventValidator.checkEvent(PerfEvent.ChartSnapshotCalculationReused)
                return cached.copy(calculationGeneration = generation)
            }
        }

        val result = withContext(AppDispatchers.defaultDispatcher) {
            calc(generation, calcMarkets, freq, confirmationMarkets, config, secondaryConfig, seriesKey, changes) { primary ->
                buildEngine(primary, freq)
            }
        }
        // A later call has bumped accessVersion, or cacheVersion moved during the background work,
        // so this result is stale. Throwing cancellation keeps it from reaching the state.
        if (generation != accessVersion.value ||
            viewModelGeneration != cacheVersion.value
        ) throw CancellationException("计算结果已过期")
        // 只有 trim 实际发生了（入参被替换）时才保留 merged 引用
        val mergedOrNull = if (calcMarkets !== markets) calcMarkets else null
        return result.copy(
            calculationGeneration = generation,
            calculationMarkets = result.calculationMarkets ?: mergedOrNull,
        )
    }

}
