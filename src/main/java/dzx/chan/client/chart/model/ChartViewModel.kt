package dzx.chan.client.chart.model

import app.chan.client.chart.model.BoundedEntryQueue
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import co.touchlab.kermit.Logger
import chan.client.api.KlineLiveTracker
import dzx.chan.client.chart.enum.FreqTopics
import kotlin.coroutines.cancellation.CancellationException
import androidx.lifecycle.viewModelScope
import dzx.chan.client.api.data.KlineRequest
import trading.chan.client.chart.coordinate.KlineCoordinate
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate
import dzx.chan.client.model.QuoteData
import app.chan.client.util.JsonConfig
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.chan.client.util.MutexLocker
import chan.client.api.LiveUpdateAction
import dzx.chan.client.enum.SecurityType
import app.chan.client.util.ChanMarketUpdater
import app.chan.client.util.formatTime
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.userinfo.ToasterViewModel
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import app.chan.client.util.SessionStore
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import trading.chan.client.chart.coordinate.PenCoordinate
import trading.chan.client.chart.coordinate.SegmentCoordinate
import trading.chan.client.chart.coordinate.TrendCoordinate

@Stable
class ChartViewModel(
    private val api: SecurityRepository,
    private val limit: Int?,
    private val includeDerived: Boolean,
) : ViewModel() {
    private val mutableState = MutableStateFlow(StandardChartState())
    val state: StateFlow<StandardChartState> = mutableState.asStateFlow()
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
        transform: StandardChartState.() -> StandardChartState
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
        val isMember = GlobalViewModel.instance.hasActiveMembership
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

    private val logger = Logger.withTag("ChartViewModel")

    private val _state = mutableState

    private val engineLazy: Lazy<ChanCalculationEngine> = lazy {
        ChanCalculationEngine()
    }


    private var requestSerial = 0L

    private var subscribedCodes: Set<String> = emptySet()

    private val apiByFreq = mutableMapOf<KlineFreq, KlineLiveTracker>()

    private suspend fun fetchMarketData(
        security: Security,
        adjustmentType: AdjustmentType,
        freq: KlineFreq,
        config: PrimaryChartConfig,
        forceRefresh: Boolean = false,
        snapshotReuse: SnapshotMarketReuse? = null,
    ): Map<KlineFreq, List<MarketData>> {
        val confirmationFreqs = FrequencyResolver.listConfirmationFreqs(freq, config)
        // With a limit set, weekly and monthly charts also load daily klines; distinct keeps DAY
        // from being fetched twice when it is already a confirmation frequency.
        val requestedFreqs = if (limit != null && (freq == KlineFreq.WEEK || freq == KlineFreq.MONTH)) {
            (confirmationFreqs + KlineFreq.DAY).distinct()
        } else {
            confirmationFreqs
        }
        // No confirmation frequencies means no fetch and no trackers touched.
        if (requestedFreqs.isEmpty()) return emptyMap()

        // Confirmation markets in the state right after each frequency's kline arrived.
        val baselineMarkets = LinkedHashMap<KlineFreq, List<MarketData>>()
        val loaded = buildMap {
            for (confirmFreq in requestedFreqs) {
                try {
                    // Read before the suspending fetch, while current below is read after it, so
                    // the merge sees state from both sides of the fetch.
                    val existing = state.value.confirmationMarkets[confirmFreq].orEmpty()
                    val fetched = runMarketIo {
                        securityRepository.fetchSecurityKline(security, confirmFreq, adjustmentType)
                    }
                    // A forced refresh takes the response as-is and skips catch-up.
                    val kline = if (forceRefresh) {
                        fetched
                    } else {
                        runMarketIo { catchUpKline(fetched, security, confirmFreq, adjustmentType) }
                    }
                    val liveTracker = apiByFreq.getOrPut(confirmFreq) { KlineLiveTracker() }
                    val current = state.value.confirmationMarkets[confirmFreq].orEmpty()
                    val liveCursor = kline?.liveCursor
                    val sourceData = if (kline != null) {
                        // Prefers the markets already in state, then the snapshot; they are reused
                        // only if this frequency is still current and the kline is consistent with
                        // them, otherwise markets are rebuilt from the response.
                        val snapshotBase = current.takeIf { it.isNotEmpty() }
                            ?: snapshotReuse?.getDataByFreq(confirmFreq).orEmpty()
                        snapshotBase
                            .takeIf { old ->
                                isCurrent(confirmFreq) &&
                                    KlineValidator.isConsistent(kline, confirmFreq, old, limit = limit)
                            }
                            ?.also { EventValidator.checkEvent(PerfEvent.ChartSnapshotMarketsReused) }
                            ?: marketsFromResponse(confirmFreq, kline)
                    } else {
                        emptyList()
                    }
                    val renderedData =
                        if (!forceRefresh && !liveTracker.isBehind(liveCursor)) {
                            normalizeMarkets(mergeMarkets(sourceData, existing, current))
                        } else {
                            sourceData
                        }
                    // A forced refresh moves the tracker to the new cursor; otherwise it only
                    // advances.
                    if (forceRefresh) {
                        liveTracker.resetTo(liveCursor)
                    } else {
                        liveTracker.advance(liveCursor)
                    }
                    baselineMarkets[confirmFreq] = current
                    put(confirmFreq, renderedData)
                } catch (e: Throwable) {
                    // Cancellation must propagate; any other failure leaves this frequency empty
                    // and the loop continues with the rest.
                    if (e is CancellationException) throw e
                    logger.e(e) { "加载${confirmFreq.description}背驰确认行情失败" }
                    put(confirmFreq, emptyList())
                }
            }
        }
        // State can change while later frequencies load, so each result is merged once more with
        // its recorded baseline and the latest state.
        return loaded.mapValues { (loadedFreq, markets) ->
            normalizeMarkets(
                mergeMarkets(
                    markets,
                    baselineMarkets[loadedFreq].orEmpty(),
                    state.value.confirmationMarkets[loadedFreq].orEmpty(),
                ),
            )
        }
    }

    private suspend fun syncSubscriptions(security: Security, freq: KlineFreq, config: PrimaryChartConfig) {
        val freqAtLaunch = config
        if (freqAtLaunch != state.value.primaryChartConfig) return
        // Topics cover intraday frequencies only, and none at all unless includeDerived is set.
        val nextCodes = FrequencyResolver.listConfirmationFreqs(freq, config)
            .filter { topicFreq -> includeDerived && FreqTopics.isIntradayFreq(topicFreq) }
            .map(security::getSubscribeFreqTopic)
            .toSet()
        val requestedDataFreqs = FrequencyResolver.listConfirmationFreqs(freq, config)
            .filter(FreqTopics::isIntradayFreq)
            .toSet()
        // Trackers for non-intraday frequencies are dropped here and recreated on the next fetch.
        apiByFreq.keys.retainAll(requestedDataFreqs)
        val previousCodes = subscribedCodes
        subscribedCodes = nextCodes
        // Drop topics no longer needed, then add new ones; stop once the chart config has changed.
        val removed = previousCodes - nextCodes
        removed.forEach { code ->
            if (freqAtLaunch != state.value.primaryChartConfig) return
            withSelectionGuard { unsubscribeTopic(code) }
        }
        (nextCodes - previousCodes).forEach { code ->
            if (freqAtLaunch != state.value.primaryChartConfig) return
            withSelectionGuard { subscribeTopic(code) }
        }
    }

    private var sequence: Long = 0L
    private var pendingRequest2: ChartAction.LoadMarketData? = null

    fun findNestings(coordinate: PrimaryChartCoordinate?): List<IntervalNesting> {
        val currentState = state.value
        val chan = currentState.chan
        // Checked after reading state so that every branch below works on the same snapshot.
        if (coordinate == null) return emptyList()
        val source = AppChartIntervalNestingFactory.toHighlightSource(coordinate) ?: return emptyList()
        return when (coordinate) {
            is KlineCoordinate -> {
                val market = currentState.markets.getOrNull(coordinate.index) ?: return emptyList()
                // For the first bar there is no earlier bar, so the interval collapses to a single
                // time, its own.
                val previousTime = currentState.markets.getOrNull(coordinate.index - 1)?.time ?: market.time
                listOf(IntervalNesting(previousTime, market.time, coordinate.index, coordinate.index, source))
            }

            is PenPivotCoordinate -> {
                val pivot = chan.penPivots.getOrNull(coordinate.index) ?: return emptyList()
                // A childIndex that is present but out of range yields no nestings; it never falls
                // back to the parent pivot.
                val child = if (coordinate.childIndex != null) pivot.children.getOrNull(coordinate.childIndex) ?: return emptyList() else pivot
                // The pivot is drawn as two intervals: the pen where it starts and the pen where
                // it ends.
                listOf(
                    run {
                        // A run block is inline, so any failed lookup here returns from
                        // findNestings itself and the whole result is empty, never just one half
                        // of the pair.
                        val line = chan.pens.getOrNull(child.startLineIndex) ?: return emptyList()
                        val prevT = currentState.markets.getOrNull(line.startIndex) ?: return emptyList()
                        val endK = currentState.markets.getOrNull(line.endIndex) ?: return emptyList()
                        // The interval opens at the bar before the pen starts, so the starting bar
                        // is covered. The index is in range here because startIndex was just found
                        // and is above zero.
                        val beforeStart = if (line.startIndex > 0) currentState.markets[line.startIndex - 1].time else prevT.time
                        IntervalNesting(
                            beforeStart,
                            endK.time,
                            line.startIndex,
                            line.endIndex,
                            source,
                            line.startPrice,
                            line.endPrice
                        )
                    },
                    run {
                        val line = chan.pens.getOrNull(child.endLineIndex) ?: return emptyList()
                        val prevT = currentState.markets.getOrNull(line.startIndex) ?: return emptyList()
                        val endK = currentState.markets.getOrNull(line.endIndex) ?: return emptyList()
                        val beforeStart = if (line.startIndex > 0) currentState.markets[line.startIndex - 1].time else prevT.time
                        IntervalNesting(
                            beforeStart,
                            endK.time,
                            line.startIndex,
                            line.endIndex,
                            source,
                            line.startPrice,
                            line.endPrice
                        )
                    }
                )
            }

            is SegmentPivotCoordinate -> {
                val pivot = chan.segmentPivots.getOrNull(coordinate.index) ?: return emptyList()
                val child = if (coordinate.childIndex != null) pivot.children.getOrNull(coordinate.childIndex) ?: return emptyList() else pivot
                // Same two-interval shape as the pen pivots, but resolved against segments instead
                // of pens.
                listOf(
                    run {
                        val line = chan.segments.getOrNull(child.startLineIndex) ?: return emptyList()
                        val prevT = currentState.markets.getOrNull(line.startIndex) ?: return emptyList()
                        val endK = currentState.markets.getOrNull(line.endIndex) ?: return emptyList()
                        val beforeStart = if (line.startIndex > 0) currentState.markets[line.startIndex - 1].time else prevT.time
                        IntervalNesting(
                            beforeStart,
                            endK.time,
                            line.startIndex,
                            line.endIndex,
                            source,
                            line.startPrice,
                            line.endPrice
                        )
                    },
                    run {
                        val line = chan.segments.getOrNull(child.endLineIndex) ?: return emptyList()
                        val prevT = currentState.markets.getOrNull(line.startIndex) ?: return emptyList()
                        val endK = currentState.markets.getOrNull(line.endIndex) ?: return emptyList()
                        val beforeStart = if (line.startIndex > 0) currentState.markets[line.startIndex - 1].time else prevT.time
                        IntervalNesting(
                            beforeStart,
                            endK.time,
                            line.startIndex,
                            line.endIndex,
                            source,
                            line.startPrice,
                            line.endPrice
                        )
                    }
                )
            }

            else -> AppChartIntervalNestingFactory.listNestings(currentState, coordinate)
        }
    }

    fun handleAction(action: ChartAction) {
        when (action) {
            is ChartAction.InitMarketData -> {
                val loaded = ChartAction.LoadMarketData(
                    security = action.security,
                    klineRequest = action.klineRequest,
                    primaryChartConfig = action.primaryChartConfig,
                    secondaryChartConfig = action.secondaryChartConfig
                )
                startLoadMarketData(loaded)
            }

            is ChartAction.LoadMarketData -> {
                // The frequency that is actually loaded can differ from the requested one. The
                // request is rebuilt so that it always carries the frequency that will be loaded.
                val effectiveKlineFreq = AppChartIntervalNestingFactory.pickFreq(
                    state.value.klineFreq,
                    action.klineRequest.freq,
                    action.forceRequestKlineFreq
                )
                if (effectiveKlineFreq != action.klineRequest.freq) {
                    val loaded = action.copy(
                        klineRequest = action.klineRequest.copy(freq = effectiveKlineFreq)
                    )
                    startLoadMarketData(loaded)
                } else {
                    startLoadMarketData(action)
                }
            }

            is ChartAction.LoadLocalMarketData -> {
                resetSubscription(action)
            }

            is ChartAction.ChangeKlineFreq -> {
                val currentState = state.value
                val currentChart = state.value.security
                // With no security shown, the frequency change is ignored.
                if (currentChart != null) {
                    val loadMarketDataAction = ChartAction.LoadMarketData(
                        security = currentChart,
                        klineRequest = KlineRequest(
                            symbol = currentChart.code,
                            securityType = currentChart.type,
                            freq = action.klineFreq,
                            adjustmentType = currentState.adjustmentType
                        ),
                        primaryChartConfig = currentState.primaryChartConfig,
                        secondaryChartConfig = currentState.secondaryChartConfig
                    )
                    startLoadMarketData(loadMarketDataAction)
                }
            }

            is ChartAction.ChangeAdjustmentType -> {
                val currentState = state.value
                val currentChart = state.value.security
                if (currentChart != null) {
                    val loadMarketDataAction = ChartAction.LoadMarketData(
                        security = currentChart,
                        klineRequest = KlineRequest(
                            symbol = currentChart.code,
                            securityType = currentChart.type,
                            freq = currentState.klineFreq ?: KlineFreq.DAY,
                            adjustmentType = action.adjustmentType
                        ),
                        primaryChartConfig = currentState.primaryChartConfig,
                        secondaryChartConfig = currentState.secondaryChartConfig
                    )
                    startLoadMarketData(loadMarketDataAction)
                }
            }

            is ChartAction.ChangePrimaryChartConfig -> {
                // The configuration is published before the recalculation starts, so the
                // recalculation and the UI see the same config.
                mutableState.update {
                    it.copy(
                        primaryChartConfig = action.primaryChartConfig,
                        secondaryChartConfig = action.secondaryChartConfig
                    )
                }
                setEngine(action.primaryChartConfig.calculationEngine)
                val markets = state.value.markets
                // Only one recalculation runs at a time; a newer config change cancels the older
                // one.
                calcJob?.cancel()
                calcJob = viewModelScope.launch(AppDispatchers.defaultDispatcher) {
                    PollLoop(this@ChartViewModel, action).launch(this)
                }
            }

            is ChartAction.ChangeSecondaryChartConfig -> {
                mutableState.update {
                    it.copy(
                        primaryChartConfig = action.primaryChartConfig,
                        secondaryChartConfig = action.secondaryChartConfig
                    )
                }
                val markets = state.value.markets
                calcJob?.cancel()
                calcJob = viewModelScope.launch(AppDispatchers.defaultDispatcher) {
                    PollingRefresher(this@ChartViewModel, action).launch(this)
                }
            }

            is ChartAction.ChangeInitialPercentage -> {
                mutableState.update {
                    it.copy(
                        initialPercentage = action.initialPercentage
                    )
                }
            }

            is ChartAction.HandleMqttMsg -> {
                val currentState = state.value
                val topic = action.message.topic
                // Daily quotes always take this path. Weekly and monthly quotes take it only when
                // limit is set, and the topic must be the security's own quote topic.
                val isPrimaryFreqTopic = (currentState.klineFreq == KlineFreq.DAY || (limit != null && (currentState.klineFreq == KlineFreq.WEEK || currentState.klineFreq == KlineFreq.MONTH))) &&
                    currentState.security?.subscribeQuoteTopic == topic
                if (isPrimaryFreqTopic) {
                    // trySend never suspends, so handling an MQTT message never blocks the caller.
                    actions.trySend(action)
                    return
                }

                // From here on, only minute-level topics are considered; anything else is dropped
                // silently.
                if (!topic.endsWith("/1min") && !topic.endsWith("/5min") && !topic.endsWith("/30min")) {
                    return
                }

                val security = currentState.security ?: return
                val primaryIntradayTopic = FreqTopics.resolveTopic(currentState.klineFreq, security)
                // Only intraday confirmation frequencies can own a minute-level topic.
                val requiredIntradayFreqs = AppChartIntervalNestingFactory.listConfirmationFreqs(
                    currentState.klineFreq,
                    currentState.primaryChartConfig
                ).filter { FreqTopics.isIntradayFreq(it) }
                // A topic is kept if it belongs to the primary frequency or to an intraday
                // confirmation frequency of the current config.
                val matchesPrimaryIntradayTopic = topic == primaryIntradayTopic
                val matchesSecondaryIntradayTopic = requiredIntradayFreqs.any { security.getSubscribeFreqTopic(it) == topic }
                if (!matchesPrimaryIntradayTopic && !matchesSecondaryIntradayTopic) {
                    return
                }

                // A payload that fails to decode is dropped, not thrown.
                val msg = runCatching {
                    JsonConfig.json.decodeFromString<QuoteData>(action.message.payload.decodeToString())
                }.getOrNull() ?: return

                // Quotes with fewer than seven volume entries are dropped before they reach the
                // queue.
                if (msg.volumes.size < 7) {
                    return
                }

                // Entries are keyed by topic and ordered by quote time. A quote whose finished
                // flag is null counts as terminal, just like true. Each item carries the cache
                // version current on arrival, which resetSubscription bumps.
                latestSlot.offer(
                    BoundedEntryQueue.Entry(
                        key = topic,
                        priority = msg.time,
                        terminal = msg.finished != false,
                        item = cacheVersion.value to action.copy(parsedQuote = msg),
                        streamEpoch = msg.streamEpoch,
                        revision = msg.revision
                    )
                )

                // This signal only wakes the refresher; the quote itself travels through
                // latestSlot.
                refreshSignals.trySend(Unit)
            }
        }
    }

    private fun resetSubscription(
        action: ChartAction.LoadLocalMarketData
    ) {
        // The version is bumped first, so queued items tagged with the old version can be told
        // apart from ones offered after the reset.
        cacheVersion.update { it + 1 }
        activeRequest = null
        // Queued quotes and the pending request are cleared before the replay starts, so none of
        // them carry over into the new data.
        latestSlot.clear()
        pendingRequest2 = null
        setEngine(action.primaryChartConfig.calculationEngine)
        // The previous refresh is cancelled before a new one is launched, so only one replay job
        // is live.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            // The replay runs under mutexLocker and never overlaps other work that holds the same
            // lock.
            mutexLocker.withLock {
                ReplayRequestRunner(this@ChartViewModel, action).runSuspend()
            }
        }
    }

    /**
     * One instance per view model, so every message goes through the same withLock.
     */
    private val coroutineExecutor = MutexLocker()

    // Passes an incoming MQTT message to the request processing through the coroutine executor.
    private suspend fun handleMqttMsg(message: HandleMqttMsg) {
        coroutineExecutor.withLock {
            processRequest(message)
        }
    }

    // 周K/月K 主周期收到的实时行情次数
    private var periodQuoteCount = 0L

    private val cursorTracker = KlineLiveTracker()


    private suspend fun processQuoteUpdate(action: ChartAction.HandleMqttMsg) {
        if (!includeDerived || !GlobalViewModel.instance.hasActiveMembership) {
            return
        }

        val currentState = state.value
        // Overrides the configs carried in the message with the current state's, so every later
        // step works with the configs now shown.
        val action = action.copy(
            primaryChartConfig = currentState.primaryChartConfig,
            secondaryChartConfig = currentState.secondaryChartConfig
        )
        val security = currentState.security
        val mainTopics = security?.let {
            // The subscribe topic replaces the resolved topic only for weekly or monthly charts
            // when limit is set.
            val usesSubscribeTopic = limit != null &&
                (currentState.klineFreq == KlineFreq.WEEK || currentState.klineFreq == KlineFreq.MONTH)
            if (usesSubscribeTopic) {
                it.subscribeQuoteTopic
            } else {
                FreqTopics.resolveTopic(currentState.klineFreq, it)
            }
        }
        val confirmationFreq = security?.let {
            // Picks the first intraday confirmation frequency whose subscribe topic equals the
            // message topic.
            IntervalNestingFactory.listConfirmationFreqs(currentState.klineFreq, action.primaryChartConfig)
                .filter { freq -> FreqTopics.isIntradayFreq(freq) }
                .firstOrNull { freq -> it.getSubscribeFreqTopic(freq) == action.message.topic }
        }

        // Messages for neither the main topic nor an intraday confirmation topic are ignored.
        if (action.message.topic != mainTopics && confirmationFreq == null) {
            return
        }

        val rawQuote = try {
            // A pre-parsed quote skips decoding. A payload that fails to decode is logged and
            // dropped.
            action.parsedQuote ?: JsonConfig.instance.json.decodeFromString<QuoteData>(action.message.payload.decodeToString())
        } catch (e: Exception) {
            logger.e(e) { "忽略格式无效的行情 MQTT 消息，topic=${action.message.topic}" }
            return
        }

        // 校验：行情数据至少需要 7 个数值字段
        if (rawQuote.volumes.size < 7) {
            logger.e { "忽略字段数量不足的行情 MQTT 消息，topic=${action.message.topic}" }
            return
        }

        // Confirmation topics are handled here and always return. A topic that matches both the
        // main topic and a confirmation topic takes this path.
        if (confirmationFreq != null) {
            // Each confirmation frequency keeps its own tracker, created on its first quote.
            val confirmationTracker = apiByFreq.getOrPut(confirmationFreq) { KlineLiveTracker() }
            when (confirmationTracker.onQuote(rawQuote)) {
                LiveUpdateAction.IGNORE -> return
                LiveUpdateAction.RECONCILE -> {
                    loadKlines(confirmationFreq, action.primaryChartConfig, action.secondaryChartConfig)
                    return
                }
                LiveUpdateAction.ACCEPT -> {
                    val quoteData = rawQuote.toMarketData(
                        freq = confirmationFreq,
                        adjustmentType = currentState.adjustmentType(),
                        defaultMultiplier = currentState.confirmationMarkets[confirmationFreq].latestValueOrOne()
                    )
                    updateFreqChart(confirmationFreq, quoteData, action.primaryChartConfig, action.secondaryChartConfig)
                    return
                }
            }
        }

        // 周K/月K：先把行情合并进日线，再由日线重新合并出主周期K线
        if (limit != null && (currentState.klineFreq == KlineFreq.WEEK || currentState.klineFreq == KlineFreq.MONTH)) {
            if (action.message.topic == mainTopics) {
                if (currentState.isLoading) {
                    return
                }
                // Counts every main-topic quote that arrives while not loading, including those
                // rejected just below.
                periodQuoteCount += 1L

                // 将行情转换为日线数据，准备合并进日线末尾
                val incomingDailyMarket = rawQuote.toMarketData(
                    freq = KlineFreq.DAY,
                    adjustmentType = currentState.adjustmentType(),
                    defaultMultiplier = currentState.markets.latestValueOrOne()
                )

                // Rejects bars with non-finite values, a non-positive open or close, or a high
                // below the low, so they never reach the daily list.
                if (incomingDailyMarket.values.any { !it.isFinite() } ||
                    incomingDailyMarket.open <= 0.0 ||
                    incomingDailyMarket.close <= 0.0 ||
                    incomingDailyMarket.high < incomingDailyMarket.low) {
                    return
                }

                val dailyBase = currentState.confirmationMarkets[KlineFreq.DAY].orEmpty()
                // Without a daily base there is nothing to merge into. A quote older than the last
                // daily bar is dropped; one with the same time goes on to update that bar.
                if (dailyBase.isEmpty() || incomingDailyMarket.time < dailyBase.last().time) {
                    return
                }

                // 1. 拼装该时间戳下全新的日线
                val updatedDaily = ChanMarketUpdater.applyMarketUpdate(
                    target = dailyBase,
                    incoming = incomingDailyMarket,
                    canMutateTail = false
                ) { it.timeKey() }.list.let(::trimToMaxBars)

                // 2. 用新日线重新合并主周期（周K/月K）
                val updatedMarkets = PeriodAligner.mergeMarketData(
                    target = currentState.markets,
                    source = updatedDaily,
                    freq = currentState.klineFreq
                ).let(::trimToMaxBars)

                // 3. 更新确认周期数据 Map
                var updatedConfirmationMap =
                    currentState.confirmationMarkets + (KlineFreq.DAY to updatedDaily)

                // For monthly charts, the weekly confirmation series is rebuilt from the same
                // updated daily list. This keeps it consistent with the monthly bars.
                if (currentState.klineFreq == KlineFreq.MONTH && updatedConfirmationMap.containsKey(KlineFreq.WEEK)) {
                    updatedConfirmationMap = updatedConfirmationMap + (KlineFreq.WEEK to PeriodAligner.mergeMarketData(
                        target = updatedConfirmationMap.getValue(KlineFreq.WEEK),
                        source = updatedDaily,
                        freq = KlineFreq.WEEK
                    ).let(::trimToMaxBars))
                }

                // 4. 重新计算图表快照并更新状态
                val snapshot = loadSnapshot(
                    primaryChartData = updatedMarkets,
                    chartConfig = action.primaryChartConfig,
                    secondaryChartConfig = action.secondaryChartConfig,
                    confirmationMarkets = updatedConfirmationMap
                )
                applyUpdate(snapshot, shouldReset = true) {
                    withDataList(updatedMarkets, updatedConfirmationMap, snapshot)
                }
                return
            }
        }

        if (action.message.topic == mainTopics) {
            val incomingMarket = rawQuote.toMarketData(
                freq = currentState.klineFreq,
                adjustmentType = currentState.adjustmentType(),
                defaultMultiplier = currentState.markets.latestValueOrOne()
            )
            if (currentState.klineFreq == KlineFreq.DAY) {
                if (currentState.isLoading) {
                    return
                }

                val currentLastTime = currentState.markets.lastOrNull()?.let { formatTime(it, KlineFreq.DAY) }
                // Drops daily quotes older than the last bar. Equal times update that bar.
                if (currentLastTime != null && incomingMarket.time < currentLastTime) {
                    return
                }

                updateChart(
                    latestMarketData = incomingMarket,
                    primaryChartConfig = action.primaryChartConfig,
                    secondaryChartConfig = action.secondaryChartConfig,
                    isClosed = rawQuote.finished == true
                )
                return
            }

            // For frequencies other than DAY, the tracker decides the outcome. RECONCILE reloads
            // the whole chart instead of applying the quote.
            when (cursorTracker.onQuote(rawQuote)) {
                LiveUpdateAction.IGNORE -> Unit
                LiveUpdateAction.RECONCILE -> refreshChart(
                    primaryChartConfig = action.primaryChartConfig,
                    secondaryChartConfig = action.secondaryChartConfig
                )
                LiveUpdateAction.ACCEPT -> {
                    updateChart(
                        latestMarketData = incomingMarket,
                        primaryChartConfig = action.primaryChartConfig,
                        secondaryChartConfig = action.secondaryChartConfig,
                        isClosed = rawQuote.finished == true
                    )
                }
            }
        }
    }

    private fun ChartSnapshot.adjustmentType(): AdjustmentType {
        // Only STK uses the chosen adjustment; every other type uses NONE.
        return if (security?.type == SecurityType.STK) adjustmentType else AdjustmentType.NONE
    }

    private fun List<MarketData>?.latestValueOrOne(): Double {
        // Falls back to 1.0 when the list is null or empty, the last bar has no values, or its
        // first value is zero or negative.
        return this?.lastOrNull()?.values?.getOrNull(0)?.takeIf { it > 0.0 } ?: 1.0
    }


    /**
     * tryEmit never suspends: with one extra slot and DROP_OLDEST, only the newest notice is kept
     * while no collector is ready.
     */
    private val _events = MutableSharedFlow<MarketDataLoadedNotice>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    private val engine by lazy { ChanCalculationEngine(KLINE_COUNT) }

    private var cursorTime: Long = 0


    // Fetches kline data for the request, applies it to the chart state and returns whether it was applied.
    private suspend fun refreshKline(
        previous: KlineResponse?,
        security: Security,
        request: KlineRequest,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        refreshOnly: Boolean,
        isAutoRefresh: Boolean
    ): Boolean {
        // Captured before the fetch so any cache invalidation during the suspension can be
        // detected and the result dropped.
        val version = cacheVersion.value
        try {
            // The bars and cursor shown before the fetch are snapshotted here; the merge and
            // cursor update later work from them, not from state changed meanwhile.
            val list =  _state.value.marketData
            val cursor = cursorTime

            val result = runFetchBlock {
                api.fetchKline(previous, request, refreshOnly, isAutoRefresh = isAutoRefresh)
            }
            // Drops a result that arrived after the cache was invalidated or after another
            // security or request became current.
            if (version != cacheVersion.value || !isCurrent(security, request)) return false

            val contain = result.getOrNull()
            if (!result.isSuccess || contain == null) {
                _state.update { it.copy(dataStatus = it.dataStatus.copy(isError = true)) }
                // Only a first, user-started load clears the chart on failure; refreshes and
                // auto-refreshes keep the bars already shown and only set the error flag.
                if (isCurrent(security, request) && previous == null && !isAutoRefresh) {
                    _state.update { it.copy(isLoading = false, security = security, adjustment = request.adjustmentType, freq = request.freq, applyOnNextData = true, marketData = emptyList(), dataMarketData = emptyMap(), chan = Chan()) }
                    _events.tryEmit(MarketDataLoadedNotice(security, request.adjustmentType))
                }
                return false
            }

            _state.update { it.copy(dataStatus = MarketDataStatus(contain.asOf, contain.validUntil, ChinaTimes.nowLocal())) }
            cursorTracker.advance(contain.liveCursor)

            logger.d("远程获取数据: ${contain.finalizedBars.size} , last = ${contain.finalizedBars.lastOrNull()}")
            var reuse = reuseSnapshot(security, request, contain, _state.value.chart, _state.value.daily, refreshOnly)
            var marketData = reuse?.marketData ?: withContext(AppDispatchers.defaultDispatcher) {
                buildBars(request.freq, contain)
            }

            val latestQuote = contain.latest
            if (latestQuote != null) {
                security.latestPrice = latestQuote.latestPrice
                security.change = latestQuote.change
                security.pctChg = latestQuote.pctChg
                EventValidator.checkEvent(PerfEvent.ChartSnapshotPriceApplied)
            } else if (KlineFreq.DAY == request.freq) {
                marketData.lastOrNull()?.let { last ->
                    security.latestPrice = last.close
                    security.change = last.change
                    security.pctChg = last.changeAmount
                }
            }

            // Raw bars are shown right away when nothing is on screen yet, before the slower chart
            // calculation finishes.
            if (_state.value.isLoading || _state.value.marketData.isEmpty()) {
                applyData(marketData, security, request, _state.value.dataMarketData)
            }

            val chart = _state.value.chart
            val dataMarketData = fetchMarketData(security, request.adjustmentType, request.freq, chart, snapshot = reuse)
                .let { if (chart == _state.value.chart) it else _state.value.dataMarketData }

            val append = !cursorTracker.isBehind(contain.liveCursor)
            val hit = _state.value.chart
            val daily1 = _state.value.daily
            // A reused snapshot built for an older chart or daily config is discarded and the bars
            // are rebuilt from the response.
            if (reuse != null && !reuse.matches(buildCacheKey(security, request, hit, daily1))) {
                reuse = null
                marketData = withContext(AppDispatchers.defaultDispatcher) {
                    buildBars(request.freq, contain)
                }
            }
            // New bars are merged into the existing series only when the live cursor is not behind
            // the tracker.
            if (append) {
                marketData = trimToMaxBars(mergeUpdates(marketData, list, _state.value.marketData))
            }
            // Refresh-only results are not written to the calculation cache.
            val chan = calculateChart(marketData, hit, daily1, request.freq, dataMarketData, cacheKey = "${security.type}:${security.code}|${request.freq.code}|${request.adjustmentType}", cacheable = !refreshOnly, snapshot = reuse)

            if (isCurrent(security, request)) {
                applyUpdate(chan) {
                    withCursor(append, cursor, this@ChartViewModel, contain, request, marketData, security, dataMarketData, chan, hit, daily1, it)
                }
                _events.tryEmit(MarketDataLoadedNotice(security, request.adjustmentType))
                ToasterViewModel.clear()
                return true
            }
            return false
        } finally {
            // The loading flag is cleared only while this request is still the current one.
            if (version == cacheVersion.value && isCurrent(security, request)) {
                _state.update { it.copy(isLoading = false) }
            }
        }

    }

    private val states = mutableState
    /**
     * Replay of 1 with DROP_OLDEST means tryEmit never fails, and a late collector still gets the
     * most recent notice.
     */
    private val marketDataLoadedFlow = MutableSharedFlow<MarketDataLoadedNotice>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private val calculator = ChartCalculator()
    private val seriesCache: ChartSeriesCache by lazy { createSeriesCache() }
    private val executor = MutexLocker()
    private val loadVersion = MutableStateFlow(0L)
    private var refreshStamp = 0L
    private var refreshJob: Job? = null
    private var calcJob: Job? = null
    private var fetchJob: Job? = null
    private var loadJob: ChartAction.LoadMarketData? = null
    private val workerScope: CompletableJob = Job()
    private var verifyJob: Job? = null
    private val liveTracker = KlineLiveTracker()
    private val actions = Channel<ChartAction.HandleMqttMsg>(Channel.UNLIMITED)
    private val latestSlot = BoundedEntryQueue<Pair<Long, ChartAction.HandleMqttMsg>>()
    /**
     * Conflated, so several refresh signals sent before one is handled collapse into one.
     */
    private val refreshSignals = Channel<Unit>(Channel.CONFLATED)

    private fun applyData(
        marketData: List<MarketData>,
        security: Security,
        request: KlineRequest,
        confirmationMarkets: Map<KlineFreq, List<MarketData>>,
    ) {
        // Results for a selection the user has already left are dropped, and an empty list leaves
        // the current chart as it is.
        if (marketData.isNotEmpty() && isCurrent(security, request)) {
            states.update { currentState ->
                val reset = currentState.loading || currentState.markets.isEmpty()
                currentState.copy(
                    loading = false,
                    security = security,
                    adjustmentType = request.adjustmentType,
                    displayKlineFreq = request.freq,
                    resetViewport = reset,
                    temporaryLive = false,
                    latestUpdate = false,
                    markets = marketData,
                    confirmationMarkets = confirmationMarkets,
                    chan = Chan()
                )
            }
            EventValidator.checkEvent(PerfEvent.ChartDataReady)
            marketDataLoadedFlow.tryEmit(MarketDataLoadedNotice(security, request.adjustmentType))
        }
    }

    private fun applySelection(action: ChartAction.LoadMarketData) {
        EventValidator.checkEvent(PerfEvent.ChartSelectionStarted)
        val security = action.security
        val limit = limit
        // A non-null limit from the constructor overrides the request's own, and NONE frequency
        // falls back to DAY.
        val request = action.klineRequest.let { request ->
            if (limit == null) request else request.copy(limit = limit)
        }.let { request ->
            if (request.freq == KlineFreq.NONE) request.copy(freq = KlineFreq.DAY) else request
        }
        setEngine(action.primaryChartConfig.calculationEngine)
        // In-flight work for the previous selection is cancelled and its queued messages cleared
        // before the new state is published, so none of it lands on the new chart.
        cacheVersion.update { it + 1 }
        activeRequest = null
        latestSlot.clear()
        calcJob?.cancel()
        loadJob = action
        // Captured before the update below, because the confirmation check and the load task need
        // the state as it was before this selection.
        val previousState = states.value
        fetchJob?.cancel()
        refreshJob?.cancel()
        workerScope.cancelChildren()
        verifyJob?.cancel()
        // Reloading the same security keeps the shown markets and chan, so the chart does not
        // blank while the new data loads.
        val firstLoad = previousState.security?.isSame(security) == true
        states.update { currentState ->
            currentState.copy(
                loading = true,
                progress = AppProgress(),
                security = security,
                adjustmentType = request.adjustmentType,
                displayKlineFreq = request.freq,
                resetViewport = !firstLoad || currentState.resetViewport,
                markets = if (firstLoad) currentState.markets else emptyList(),
                confirmationMarkets = if (
                    firstLoad &&
                    previousState.displayKlineFreq == request.freq &&
                    previousState.adjustmentType == request.adjustmentType
                ) {
                    currentState.confirmationMarkets
                } else {
                    emptyMap()
                },
                chan = if (firstLoad) currentState.chan else Chan(),
                primaryChartConfig = action.primaryChartConfig,
                secondaryChartConfig = action.secondaryChartConfig
            )
        }
        fetchJob = viewModelScope.launch {
            executor.withLock(
                KlineLoadTask(
                    previousState,
                    this@ChartViewModel,
                    security,
                    request
                )
            )
        }
    }

    private fun scheduleVerify(
        security: Security,
        request: KlineRequest,
        primaryChartConfig: PrimaryChartConfig,
        secondaryChartConfig: SecondaryChartConfig
    ) {
        verifyJob?.cancel()
        // Only daily charts are re-checked; other frequencies get no verify loop.
        if (request.freq != KlineFreq.DAY) {
            return
        }
        verifyJob = viewModelScope.launch {
            // The selection is checked before each wait, so the loop stops on the first pass after
            // the user switches away.
            while (isCurrent(security, request)) {
                // Waits first, so the first check runs a full interval after scheduling.
                delay(EXPIRY_CHECK_MS)
                val fetched = fetch { onFetch(security, request) }
                // A snapshot that is still valid needs no recalibration
                if (fetched != null && !fetched.isSnapshotExpired()) {
                    continue
                }
                try {
                    refresh(
                        response = fetched,
                        security = security,
                        request = request,
                        primaryChartConfig = primaryChartConfig,
                        secondaryChartConfig = secondaryChartConfig
                    )
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (throwable: Exception) {
                    logger.e(throwable) { "日线低频快照校准失败，保留当前图表" }
                }
            }
        }
    }

    private fun isCurrent(security: Security, request: KlineRequest): Boolean {
        val currentState = states.value
        return currentState.security?.isSame(security) == true &&
            currentState.displayKlineFreq == request.freq &&
            currentState.adjustmentType == request.adjustmentType
    }

    companion object {

        /**
         * One minute between snapshot expiry checks.
         */
        private const val EXPIRY_CHECK_MS = 60_000L

        private fun createSeriesCache(): ChartSeriesCache = ChartSeriesCache.forPlatform(SessionStore.host.platformType)

        private fun marketTimeKey(data: MarketData): String = data.time

        private fun marketCacheKey(
            freq: KlineFreq,
            data: MarketData
        ): String = formatTime(data, freq)
    }

// Two helpers that map a value to the index of the first matching coordinate kind
// or chart action kind at or after the given start index; -1 for null, and the
// number of cases when nothing matches.
  /**
   * Returns the first case index at or after foo2 whose type foo has. For example, a PenCoordinate
   * gives 1 when foo2 is 0 or 1, but 6 when foo2 is 2.
   */
  private fun coordinateCaseIndex(foo: Any?, foo2: Int): Int {
    // Null gives -1 whatever foo2 is.
    return if (foo == null) -1
    else {
      // Branches are tried in order, so a value matching several types takes the lowest allowed
      // index.
      when {
        foo is KlineCoordinate && foo2 <= 0 -> 0
        foo is PenCoordinate && foo2 <= 1 -> 1
        foo is SegmentCoordinate && foo2 <= 2 -> 2
        foo is TrendCoordinate && foo2 <= 3 -> 3
        foo is PenPivotCoordinate && foo2 <= 4 -> 4
        foo is SegmentPivotCoordinate && foo2 <= 5 -> 5
        else -> 6
      }
    }
  }

  /**
   * Same scheme over ChartAction kinds, with 9 when nothing matches.
   */
  private fun actionCaseIndex(foo: Any?, foo2: Int): Int {
    return if (foo == null) -1
    else {
      when {
        foo is ChartAction.InitMarketData && foo2 <= 0 -> 0
        foo is ChartAction.LoadMarketData && foo2 <= 1 -> 1
        foo is ChartAction.LoadLocalMarketData && foo2 <= 2 -> 2
        foo is ChartAction.ChangeKlineFreq && foo2 <= 3 -> 3
        foo is ChartAction.ChangeAdjustmentType && foo2 <= 4 -> 4
        foo is ChartAction.ChangePrimaryChartConfig && foo2 <= 5 -> 5
        foo is ChartAction.ChangeSecondaryChartConfig && foo2 <= 6 -> 6
        foo is ChartAction.ChangeInitialPercentage && foo2 <= 7 -> 7
        foo is ChartAction.HandleMqttMsg && foo2 <= 8 -> 8
        else -> 9
      }
    }
  }
}
