/*
 * Keeps the chart state for one selected security, kline frequency and adjustment: it loads
 * klines, computes the Chan structure and folds realtime MQTT quotes into the chart. UI actions
 * reach handleAction. A selection change goes through applySelection, which bumps requestCounter,
 * cancels running jobs and launches the load under mutex. refreshKline and fetchMarket then fetch
 * bars, loadSnapshot stamps each result with a new versionFlow generation, and applyUpdate commits
 * it only while that generation and the selection are still current. Primary-frequency quotes pass
 * through the conflated requestChannel. Minute-level quotes are queued in latestSlot and drained
 * after each refreshChannel signal.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dzx.chan.client.chart.enum.CalculationEngineResolver
import dzx.chan.client.chart.enum.ChanCalculationEngine
import dzx.chan.client.chart.enum.DataSourceMode
import dzx.chan.client.chart.enum.FreqTopics
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.monitor.PeriodAligner
import app.chan.client.util.ChanMarketChange
import app.chan.client.util.ChanMarketUpdater
import app.chan.client.util.JsonConfig
import app.chan.client.util.SessionStore
import app.chan.client.util.formatTime
import app.chan.client.util.toMarketData
import chan.client.api.HistoryFilter
import chan.client.api.LiveUpdateAction
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.QuoteData
import dzx.chan.client.model.Security
import dzx.chan.client.telemetry.EventValidator
import dzx.chan.client.telemetry.PerfEvent
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.update
import trading.chan.client.chart.coordinate.KlineCoordinate
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate
import app.chan.client.util.ChartCalculator
import app.chan.client.util.LogHolder
import app.chan.client.util.MutexLocker
import chan.client.api.KlineLiveTracker
import chan.client.api.SecurityRepository
import app.chan.client.AppDispatchers
import app.chan.client.GlobalViewModel
import co.touchlab.kermit.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * When limit is non-null, every bar list is capped to the newest limit bars, and weekly or monthly
 * charts are rebuilt from daily bars through PeriodAligner. realtimeAllowed gates both topic
 * selection in fetchSeries and quote handling in handleRequest.
 */
@Stable
class ChartViewModel(
    internal val apiRepository: SecurityRepository,
    internal val limit: Int? = null,
    private val realtimeAllowed: Boolean = true
) : ViewModel() {

    val logger: Logger = LogHolder.loggerChart("StandardChartViewModel")
    // 图表序列缓存，首次使用时创建
    internal val seriesCache by lazy { ChartSeriesCache.forPlatform(SessionStore.host.platformType) }

    /**
     * Single writable chart state. Writers replace it with copies, through update or the
     * compareAndSet loop in applyUpdate, and never mutate it in place.
     */
    internal val mutableState = MutableStateFlow(StandardChartState())

    /**
     * tryEmit on this flow never suspends and never fails: with replay 0 a notice emitted while
     * nobody collects is lost, and a second notice that arrives before the first is consumed
     * pushes the first out.
     */
    internal val notices = MutableSharedFlow<MarketDataLoadedNotice>(
        replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Read-only view that the UI collects; every method below also reads state.value for its
     * current snapshot.
     */
    val state = mutableState.asStateFlow()
    // 一次性事件流（区别于 [state] 的粘黏语义）
    val events = notices.asSharedFlow()

    /**
     * Receives the engine only through setEngine, so it always matches seriesCache's engine.
     */
    internal val calcTracker = ChartCalculator()

    /**
     * Held by the primary quote loop, refreshMarketData, local replay, the selection load and the
     * daily verify loop; withSelectionBlocking calls its runOutsideLock instead.
     */
    internal val mutex = MutexLocker()
    // 计算代际：每次发起计算时递增
    internal val versionFlow =
        MutableStateFlow(0L)

    /**
     * The requestCounter value seen by the latest loadSnapshot. applyUpdate requires it to equal
     * requestCounter, so a snapshot begun under an older selection is not committed. Its start
     * value of -1 never equals a counter that starts at 0, so before the first loadSnapshot only
     * generation 0 results can pass.
     */
    internal var appliedVersion =
        -1L

    // 行情选择代际：每次切换证券/周期/复权或重载时递增
    internal val requestCounter =
        MutableStateFlow(0L)
    private var cursorTime = -1L
    /**
     * The requestCounter value for which ChartStructureReady was last recorded, so that event
     * fires at most once per selection.
     */
    private var lastUpdate = 0L
    /**
     * The generation and inputs of the newest loadSnapshot call. applyUpdate uses them only when
     * the generation equals the committed Chan's, to check the configs and to publish the inputs.
     */
    internal var pendingRequest: Pair<Long, ChartSnapshotInputs>? = null
    /**
     * The request last committed by applyUpdate. loadSnapshot reuses the displayed Chan when this
     * matches; every new selection or local replay sets it to null.
     */
    internal var activeRequest: Pair<Long, ChartSnapshotInputs>? = null

    /**
     * Local replay job; resetSubscription cancels the previous replay before it starts another,
     * and applySelection cancels it too.
     */
    private var refreshJob: Job? = null

    /**
     * Recalculation job for config changes. Like loadJob and verifyJob below, it is cancelled by
     * applySelection, so no work from an older selection keeps running.
     */
    internal var snapshotJob: Job? = null
    internal var loadJob: Job? = null
    internal var verifyJob: Job? = null
    // 当前的实时行情选择；回放本地行情时为空
    internal var currentSel: ChartAction.LoadMarketData? = null

    // 以 viewModelScope 的 Job 为父的 SupervisorJob，分钟行情在其中处理
    internal val scopeJob = SupervisorJob(viewModelScope.coroutineContext[Job])

    /**
     * Topic set from the last fetchSeries call, diffed against the next set to decide which topics
     * to drop and which to add.
     */
    private var subscribedCodes = emptySet<String>()

    // 主周期的实时游标
    internal val cursorTracker = KlineLiveTracker()

    /**
     * Live trackers for confirmation frequencies, created lazily by getOrPut in fetchMarket,
     * loadKlines and handleRequest. fetchSeries prunes the keys to the intraday confirmation
     * frequencies.
     */
    private val apiByFreq = mutableMapOf<KlineFreq, KlineLiveTracker>()

    /**
     * CONFLATED: while the consumer waits out its 250ms pause, newer primary quotes replace any
     * unread one, so only the latest reaches handleMqttMsg.
     */
    private val requestChannel = Channel<ChartAction.HandleMqttMsg>(Channel.CONFLATED)

    /**
     * Each item pairs the requestCounter value on arrival with the message. applySelection and
     * resetSubscription clear the queue so no old quote survives a selection change.
     */
    internal val latestSlot = BoundedEntryQueue<Pair<Long, ChartAction.HandleMqttMsg>>()
    /**
     * CONFLATED signal channel: several sends collapse into one wake-up. Nothing is lost, because
     * the consumer drains latestSlot completely on each wake-up.
     */
    private val refreshChannel = Channel<Unit>(Channel.CONFLATED)

    init {
        // 收到刷新信号后逐条处理待处理行情，加载中时每 16ms 重试
        viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            // Runs until viewModelScope is cancelled; each signal starts a full drain of
            // latestSlot.
            for (signal in refreshChannel) {
                while (true) {
                    // While a load is in progress the queued entries are left in latestSlot
                    // untouched, so they are handled once the load finishes rather than against
                    // half-loaded data.
                    if (state.value.isLoading) {
                        delay(16)
                        continue
                    }
                    // An empty queue ends this drain, and the loop waits for the next signal.
                    val entry = latestSlot.poll() ?: break
                    try {
                        // Running inside scopeJob lets applySelection stop in-flight minute
                        // processing with scopeJob.cancelChildren. Because scopeJob is a
                        // SupervisorJob, one failed entry does not cancel later ones.
                        withContext(scopeJob) { KlineUpdateLauncher(this@ChartViewModel, entry).runInScope(this) }
                    } catch (e: CancellationException) {
                        // A cancellation caused only by scopeJob.cancelChildren leaves this loop
                        // active, so it moves on to the next entry. If the loop's own coroutine
                        // was cancelled, ensureActive rethrows and the loop ends.
                        currentCoroutineContext().ensureActive()
                    } catch (e: Exception) {
                        logger.e(e) { "分钟行情处理失败，等待后续行情校准" }
                    }
                    // Short pause between entries so other work on the default dispatcher can run
                    // during a long drain.
                    delay(1L)
                }
            }
        }

        // 会员状态变化时处理（跳过首值）
        viewModelScope.launch {
            // drop(1) skips the value present at subscription, so the collector reacts only to
            // later, distinct membership changes.
            MemberInfoFlow(GlobalViewModel.instance.stateFlow)
                .distinctUntilChanged()
                .drop(1)
                .collect(MemberStateCollector(this@ChartViewModel))
        }

        // 串行处理请求，每条之间间隔 250ms
        viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            // Primary-frequency quotes are handled one at a time in arrival order.
            for (request in requestChannel) {
                try {
                    handleMqttMsg(request)
                } catch (ae: CancellationException) {
                    // Same rule as the minute loop: a cancellation of the handling alone is
                    // swallowed, and a cancellation of this loop ends it.
                    currentCoroutineContext().ensureActive()
                } catch (e: Exception) {
                    logger.e(e) { "主周期行情处理失败，等待后续行情校准" }
                }
                // Combined with the conflated channel, this caps primary quote processing at about
                // four per second; quotes arriving during the pause collapse to the newest.
                delay(250)
            }
        }
    }


    /** 设置计算引擎 */
    private fun setEngine(engine: ChanCalculationEngine) {
        // setEngine is called on every new selection, every local replay and every primary config
        // change, so calcTracker and seriesCache never run different engines.
        calcTracker.setEngine(engine)
        seriesCache.applyEngine(engine)
    }


    // 无实时订阅时使用已录制数据；否则按周期、是否限定数量以及确认周期中是否含分钟级周期决定
    private fun getDataSourceLogic(config: PrimaryChartConfig, freq: KlineFreq): DataSourceMode {
        // currentSel is null only after resetSubscription, that is, during local replay.
        if (currentSel == null) return DataSourceMode.RECORDED
        val isLl = limit != null
        // True when any confirmation frequency of this frequency and config is intraday;
        // resolveDataMode uses it together with the frequency and the limit flag.
        val intradayRequested = IntervalNestingFactory.listConfirmationFreqs(freq, config)
            .any { FreqTopics.isIntradayFreq(it) }
        return CalculationEngineResolver.resolveDataMode(freq, isLl, intradayRequested)
    }

    private fun getCalculationEngine(
        config: PrimaryChartConfig,
        freq: KlineFreq = state.value.klineFreq
    ): ChanCalculationEngine {
      // The result depends on membership as well, so a member and a non-member can get different
      // engines for the same config.
      return CalculationEngineResolver.resolveEngine(
          config, getDataSourceLogic(config, freq), GlobalViewModel.instance.isMember
      )
    }

    // 执行 block；若期间行情选择已变化则取消
    private suspend fun <T> withSelectionBlocking(block: suspend () -> T): T {
        // Compares requestCounter before and after the block. For example, if it reads 5 before a
        // fetch and applySelection bumps it to 6 meanwhile, the result is dropped by throwing
        // CancellationException, which fetchMarket and scheduleVerifyFor rethrow instead of
        // logging.
        val readVersionBeforeOuterStall = requestCounter.value
        val outerResult = mutex.runOutsideLock(block)
        val readVersionAfterOuterStall = requestCounter.value
        if (readVersionBeforeOuterStall != readVersionAfterOuterStall) {
            throw CancellationException("行情选择已变化")
        }
        return outerResult
    }

    /**
     * Runs the block on Dispatchers.IO under the selection check, so a fetch whose selection
     * changed while it ran never returns a value.
     */
    internal suspend fun<T> runFetchBlock(
        block: suspend()->T
    ): T = withSelectionBlocking { withContext(Dispatchers.IO) { block() } }

    fun currentKlineFreq(): KlineFreq = state.value.klineFreq

    fun currentAdjustmentType(): AdjustmentType = state.value.adjustmentType

    fun currentSecurity(): Security? = state.value.security

    /** 本地缓存与远端比对，有新数据时刷新图表 */
    suspend fun checkForUpdate(): Boolean = refreshMarketData(discardLocal = false)

    /** 清空本地缓存后重新加载 */
    suspend fun reload(): Boolean = refreshMarketData(discardLocal = true)

    /**
     * The selection and the history filter key are read before mutex.withLock is entered, so
     * ReloadKlineLambda can compare them with the values current once it runs.
     */
    private suspend fun refreshMarketData(discardLocal: Boolean): Boolean {
        val selectionAtStart = requestCounter.value
        val accessAtStart = HistoryFilter.cacheKey()
        return mutex.withLock { ReloadKlineLambda(selectionAtStart, this, accessAtStart, discardLocal)() }
    }

    /**
     * Commits a computed Chan to state and, when it is still current, publishes it to seriesCache
     * and records perf events.
     */
    internal fun applyUpdate(
        chan: Chan,
        monitorRealtimeUpdate: Boolean = false,
        transform: (StandardChartState) -> StandardChartState
    ) {
        val pending = pendingRequest
        // The pending inputs count only if they belong to the same generation as this Chan;
        // otherwise no config check is made and nothing is published.
        val request = if (pending != null && pending.first == chan.calculationGeneration) pending else null
        // Read before the commit so that a change of isLoading from true to false caused by this
        // update can be detected afterwards.
        val wasLoading = state.value.isLoading
        // compareAndSet retry loop: if another writer changes the state in between, transform runs
        // again on the new value, so it may run more than once and must not have side effects.
        while (true) {
            val current = mutableState.value
            // A state change is applied only for generation 0 or for the newest generation while
            // the selection is still the one captured at its start. If a pending request belongs
            // to this generation, its primary and secondary configs must also still match the
            // current state. Otherwise the state is left unchanged.
            val updated = if ((chan.calculationGeneration == 0L ||
                    (chan.calculationGeneration == versionFlow.value &&
                            appliedVersion == requestCounter.value)) &&
                (request == null || (request.second.primary == current.primaryChartConfig &&
                        request.second.secondary == current.secondaryChartConfig))
            ) {
                val transformed = transform(current)
                val engine = chan.requestedCalculationEngine
                // A Chan that carries its own requested engine writes it into the committed
                // primary config.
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
            // When the guard fails, current is written back unchanged, which still ends the loop.
            if (mutableState.compareAndSet(current, updated)) break
        }
        // The Chan generation in latest tells whether this Chan actually reached the state,
        // because the transforms used here store the Chan they are given.
        val latest = state.value

        // 指标配置、数据版本和具体 Chan 代际都仍匹配当前订阅时才发布到全局缓存。
        if (chan.calculationGeneration == versionFlow.value &&
            appliedVersion == requestCounter.value && latest.chan.calculationGeneration == chan.calculationGeneration
        ) {
            // May set null when no pending inputs matched this generation; loadSnapshot then skips
            // its reuse of the displayed Chan.
            activeRequest = request

            // 加载结束且已有数据时记录耗时
            if (wasLoading && !latest.isLoading && latest.markets.isNotEmpty()) {
                EventValidator.checkEvent(PerfEvent.ChartDataReady)
            }

            // 发布到全局缓存
            if (request != null) {
                // Only published with inputs, so seriesCache.findPublished can later match them in
                // loadSnapshot.
                seriesCache.publish(request.second, latest.chan, latest.markets)
            }
            EventValidator.checkEvent(PerfEvent.ChartCalculationPublished)

            // Chan 结构变化时记录耗时
            if (latest.markets.isNotEmpty() && lastUpdate != requestCounter.value) {
                lastUpdate = requestCounter.value
                EventValidator.checkEvent(PerfEvent.ChartStructureReady)
            }
        }
    }

    /** 计算 Chan 结构；可复用的已有结果只更新代际 */
    internal suspend fun loadSnapshot(
        markets: List<MarketData>,
        primaryChartConfig: PrimaryChartConfig,
        secondaryChartConfig: SecondaryChartConfig,
        klineFreq: KlineFreq = state.value.klineFreq,
        confirmationMarkets: Map<KlineFreq, List<MarketData>> = state.value.confirmationMarkets,
        changes: Map<String, ChanMarketChange> = emptyMap(),
        security: String? = null,
        allowReuse: Boolean = true,
        reuseSnapshot: SnapshotMarketReuse? = null,
    ): Chan {
        val config = primaryChartConfig
        val freq = klineFreq
        // Selection generation captured before any work, so a selection change during the
        // calculation can be detected at the end.
        val viewModelGeneration = requestCounter.value
        var generation: Long
        // Atomic increment gives each call its own generation even when calls overlap. For
        // example, with versionFlow at 7 this call takes 8; if a later call takes 9 before this
        // one ends, the staleness check below rejects 8.
        while (true) {
            val value = versionFlow.value
            generation = value + 1
            if (versionFlow.compareAndSet(value, generation)) break
        }
        // Recorded for applyUpdate, which commits only while this value still equals
        // requestCounter.
        appliedVersion = requestCounter.value
        // Default key format type:code|freq|adjustment; refreshKline passes the same format
        // explicitly.
        val seriesKey = security ?: ("${state.value.security?.type}:${state.value.security?.code}" +
                "|${freq.code}|${state.value.adjustmentType}")
        var calcMarkets = markets
        // With a limit, weekly and monthly bars are rebuilt by merging the daily confirmation bars
        // into them and trimming, because handleRequest only receives daily quotes for these
        // frequencies.
        if (limit != null && (freq == KlineFreq.WEEK || freq == KlineFreq.MONTH)) {
            val dayMarkets = confirmationMarkets[KlineFreq.DAY] ?: emptyList()
            calcMarkets = trimToMaxBars(PeriodAligner.mergeMarketData(markets, dayMarkets, freq))
        }
        // The history filter key is part of the series key, so sessions and published results are
        // separate for each history filter.
        val fullKey = HistoryFilter.cacheKey() + "|" + seriesKey
        // A shared session is keyed by the history filter and series key.
        val calc = seriesCache.sessionFor(fullKey)
        val mode = getDataSourceLogic(config, freq)
        val isMember = GlobalViewModel.instance.hasActiveMembership
        // The session's engine is set from the same config, mode and membership used for
        // inputs.engine below.
        calc.setEngineForConfig(config, mode, isMember)
        val inputs = ChartSnapshotInputs(
            selection = viewModelGeneration,
            series = fullKey,
            engine = CalculationEngineResolver.resolveEngine(config, mode, isMember),
            markets = calcMarkets,
            confirmations = confirmationMarkets,
            primary = config,
            secondary = secondaryChartConfig,
        )
        // Set before the reuse checks, so a reused result can still be matched and published by
        // applyUpdate.
        pendingRequest = Pair(generation, inputs)

        when (inputs.engine) {
            ChanCalculationEngine.FULL -> EventValidator.checkEvent(PerfEvent.ChartFullEngineSelected)
            ChanCalculationEngine.INCREMENTAL -> EventValidator.checkEvent(PerfEvent.ChartIncrementalEngineSelected)
            ChanCalculationEngine.COMPARE -> Unit
        }

        // 可复用时直接沿用已有计算结果，仅更新代际
        if (allowReuse && reuseSnapshot != null) {
            val chanResult = reuseSnapshot.matchSeries(inputs)
            if (chanResult != null) {
                EventValidator.checkEvent(PerfEvent.ChartSnapshotCalculationReused)
                return chanResult.copy(calculationGeneration = generation)
            }
        }
        val lastRequest = activeRequest
        // The displayed Chan is reused only if activeRequest belongs to its generation and
        // describes the same selection as these inputs.
        if (allowReuse && lastRequest != null && lastRequest.first == state.value.chan.calculationGeneration &&
            lastRequest.second.isSameSelectionAs(inputs)
        ) {
            EventValidator.checkEvent(PerfEvent.ChartSnapshotCalculationReused)
            return state.value.chan.copy(calculationGeneration = generation)
        }
        if (allowReuse) {
            val cached = seriesCache.findPublished(inputs)
            if (cached != null) {
                EventValidator.checkEvent(PerfEvent.ChartSnapshotCalculationReused)
                return cached.copy(calculationGeneration = generation)
            }
        }

        // The calculation runs on the default dispatcher; the session, the generation and any
        // incremental changes go to CalculationLauncher.
        val result = withContext(AppDispatchers.defaultDispatcher) {
            CalculationLauncher(calc, generation, this@ChartViewModel, calcMarkets, freq, confirmationMarkets, config, secondaryChartConfig, seriesKey, changes)()
        }
        // A later call has bumped the generation, or the selection moved during the background
        // work, so this result is stale. Throwing cancellation keeps it from reaching the state.
        if (generation != versionFlow.value ||
            viewModelGeneration != requestCounter.value
        ) throw CancellationException("计算结果已过期")
        // 只有 trim 实际发生了（入参被替换）时才保留 merged 引用
        val mergedOrNull = if (calcMarkets !== markets) calcMarkets else null
        // A merged list from the calculation itself wins; otherwise the trimmed weekly or monthly
        // list is attached, and applyUpdate then shows it as the markets.
        return result.copy(
            calculationGeneration = generation,
            calculationMarkets = result.calculationMarkets ?: mergedOrNull,
        )
    }

    /** 加载背驰确认所需的低级别行情 */
    internal suspend fun fetchMarket(
        security: Security,
        adjustmentType: AdjustmentType,
        klineFreq: KlineFreq,
        currentPrimaryConfig: PrimaryChartConfig,
        forceRefresh: Boolean = false,
        prefetchedSnapshot: SnapshotMarketReuse? = null,
    ): Map<KlineFreq, List<MarketData>> {
        val freq = klineFreq
        val confirmationFreqs = IntervalNestingFactory.listConfirmationFreqs(freq, currentPrimaryConfig)
        // With a limit, weekly and monthly charts need the daily bars for merging, so DAY is
        // added; distinct drops it again if it is already a confirmation frequency.
        val requestedFreqs = if (limit != null && (freq == KlineFreq.WEEK || freq == KlineFreq.MONTH)) {
            (confirmationFreqs + KlineFreq.DAY).distinct()
        } else {
            confirmationFreqs
        }
        // An empty map means no confirmation data; callers store it as is.
        if (requestedFreqs.isEmpty()) return emptyMap()

        // Confirmation markets in the state right after each frequency's kline arrived.
        val baselineMarkets = LinkedHashMap<KlineFreq, List<MarketData>>()
        // Frequencies are loaded one after another. A failure gives that frequency an empty list
        // and does not stop the others.
        val loaded = buildMap {
            for (confirmFreq in requestedFreqs) {
                try {
                    // Bars shown before the fetch, kept as the base for merging quotes that arrive
                    // during it.
                    val existing = state.value.confirmationMarkets[confirmFreq].orEmpty()
                    val fetched = runFetchBlock {
                        SecurityKlineFetchCoroutine(security, confirmFreq, adjustmentType, this@ChartViewModel)()
                    }
                    // A forced refresh takes the local read as-is and skips catch-up.
                    val kline = if (forceRefresh || fetched == null) {
                        fetched ?: runFetchBlock {
                            apiRepository.fetchKline(null, KlineRequest(security.code, security.type, confirmFreq, adjustmentType, maxRecords = limit)).getOrNull()
                        }
                    } else {
                        runFetchBlock { KlineFetchFallbackCoroutine(this@ChartViewModel, fetched, security, confirmFreq, adjustmentType)() }
                    }
                    val liveTracker = apiByFreq.getOrPut(confirmFreq) { KlineLiveTracker() }
                    // Read again after the fetch, because realtime quotes may have changed this
                    // frequency while it suspended.
                    val current = state.value.confirmationMarkets[confirmFreq].orEmpty()
                    val liveCursor = kline?.liveCursor
                    val sourceData = if (kline != null) {
                        // The shown bars, or else the prefetched snapshot's bars, are reused only
                        // for the same security and when KlineValidator accepts them as consistent
                        // with the response; otherwise the response is converted.
                        val snapshotBase = current.takeIf { it.isNotEmpty() }
                            ?: prefetchedSnapshot?.getDataByFreq(confirmFreq).orEmpty()
                        snapshotBase
                            .takeIf { old ->
                                state.value.security?.isSame(security) == true &&
                                    KlineValidator.isConsistent(kline, confirmFreq, old, limit = limit)
                            }
                            ?.also { EventValidator.checkEvent(PerfEvent.ChartSnapshotMarketsReused) }
                            ?: buildMarketData(confirmFreq, kline)
                    } else {
                        emptyList()
                    }
                    val renderedData =
                        if (!forceRefresh && !liveTracker.isBehind(liveCursor)) {
                            trimToMaxBars(mergeUpdates(sourceData, existing, current))
                        } else {
                            sourceData
                        }
                    // A forced refresh resets the tracker to the response cursor; a normal load
                    // advances it.
                    if (forceRefresh) {
                        liveTracker.reset(liveCursor)
                    } else {
                        liveTracker.advance(liveCursor)
                    }
                    baselineMarkets[confirmFreq] = current
                    put(confirmFreq, renderedData)
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logger.e(e) { "加载${confirmFreq.description}背驰确认行情失败" }
                    put(confirmFreq, emptyList())
                }
            }
        }
        // A final merge against the state as it is now, because quotes for an earlier frequency
        // may have arrived while later frequencies were still loading.
        return loaded.mapValues { (loadedFreq, markets) ->
            trimToMaxBars(
                mergeUpdates(
                    markets,
                    baselineMarkets[loadedFreq].orEmpty(),
                    state.value.confirmationMarkets[loadedFreq].orEmpty(),
                ),
            )
        }
    }

    /** 按当前周期与配置同步分钟级确认周期的 MQTT 订阅 */
    internal suspend fun fetchSeries(security: Security, freq: KlineFreq, config: PrimaryChartConfig) {
        val freqAtLaunch = config
        // Stops at once if the primary config has already changed since this call was made.
        if (freqAtLaunch != state.value.primaryChartConfig) return
        // Topics cover intraday frequencies only, and none at all unless realtime is allowed.
        val nextCodes = IntervalNestingFactory.listConfirmationFreqs(freq, config)
            .filter { topicFreq -> realtimeAllowed && FreqTopics.isIntradayFreq(topicFreq) }
            .map(security::getSubscribeFreqTopic)
            .toSet()
        // Unlike the topic set, this ignores realtimeAllowed, so trackers survive for intraday
        // confirmation frequencies even when no topics are used.
        val requestedDataFreqs = IntervalNestingFactory.listConfirmationFreqs(freq, config)
            .filter(FreqTopics::isIntradayFreq)
            .toSet()
        // Trackers for frequencies that are no longer needed are dropped, so a later return to
        // them starts from a new tracker.
        apiByFreq.keys.retainAll(requestedDataFreqs)
        val previousCodes = subscribedCodes
        subscribedCodes = nextCodes
        // Drop topics no longer needed, then add new ones; stop once the chart config has changed.
        val removed = previousCodes - nextCodes
        removed.forEach { code ->
            if (freqAtLaunch != state.value.primaryChartConfig) return
            // forEach is inline, so the return above leaves fetchSeries itself and skips the
            // remaining topics.
            withSelectionBlocking { FetchSecurityNameLambda(code, this)() }
        }
        (nextCodes - previousCodes).forEach { code ->
            if (freqAtLaunch != state.value.primaryChartConfig) return
            withSelectionBlocking { FetchSecurityNameWithFlagLambda(code, this)() }
        }
    }

    /**
     * Maps a chart coordinate to the time spans to highlight. Empty results come from a null
     * coordinate, an unknown highlight source or any index that cannot be looked up.
     */
    fun findNestings(coordinate: PrimaryChartCoordinate?): List<IntervalNesting> {
        val currentState = state.value
        val chan = currentState.chan
        if (coordinate == null) return emptyList()
        val source = with(IntervalNestingFactory) { coordinate.toHighlightSource() } ?: return emptyList()
        // The nesting runs from the bar before the line starts (so the starting bar is covered)
        // to the bar where it ends; any failed lookup gives no nestings at all.
        fun lineNesting(startIndex: Int, endIndex: Int, startPrice: Double, endPrice: Double): IntervalNesting? {
            val prevT = currentState.markets.getOrNull(startIndex) ?: return null
            val endK = currentState.markets.getOrNull(endIndex) ?: return null
            // For example, a line starting at bar 10 begins at bar 9's time; a line starting at
            // bar 0 begins at its own bar's time.
            val beforeStart = if (startIndex > 0) currentState.markets[startIndex - 1].time else prevT.time
            return IntervalNesting(beforeStart, endK.time, startIndex, endIndex, source, startPrice, endPrice)
        }
        return when (coordinate) {
            is KlineCoordinate -> {
                // A single kline spans from the previous bar's time to its own; bar 0 spans only
                // its own time.
                val market = currentState.markets.getOrNull(coordinate.index) ?: return emptyList()
                val previousTime = currentState.markets.getOrNull(coordinate.index - 1)?.time ?: market.time
                listOf(IntervalNesting(previousTime, market.time, coordinate.index, coordinate.index, source))
            }

            is PenPivotCoordinate -> {
                val pivot = chan.penPivots.getOrNull(coordinate.index) ?: return emptyList()
                // A child index selects a child pivot; without one the whole pivot is used.
                val child = if (coordinate.childIndex != null) pivot.children.getOrNull(coordinate.childIndex) ?: return emptyList() else pivot
                val first = chan.pens.getOrNull(child.startLineIndex) ?: return emptyList()
                val last = chan.pens.getOrNull(child.endLineIndex) ?: return emptyList()
                // The return emptyList() inside listOf leaves findNestings itself, so one missing
                // bar drops both nestings.
                listOf(
                    lineNesting(first.startIndex, first.endIndex, first.startPrice, first.endPrice) ?: return emptyList(),
                    lineNesting(last.startIndex, last.endIndex, last.startPrice, last.endPrice) ?: return emptyList(),
                )
            }

            is SegmentPivotCoordinate -> {
                // Same lookup as for pen pivots, over segmentPivots and segments.
                val pivot = chan.segmentPivots.getOrNull(coordinate.index) ?: return emptyList()
                val child = if (coordinate.childIndex != null) pivot.children.getOrNull(coordinate.childIndex) ?: return emptyList() else pivot
                val first = chan.segments.getOrNull(child.startLineIndex) ?: return emptyList()
                val last = chan.segments.getOrNull(child.endLineIndex) ?: return emptyList()
                listOf(
                    lineNesting(first.startIndex, first.endIndex, first.startPrice, first.endPrice) ?: return emptyList(),
                    lineNesting(last.startIndex, last.endIndex, last.startPrice, last.endPrice) ?: return emptyList(),
                )
            }

            else -> IntervalNestingFactory.listNestings(currentState, coordinate)
        }
    }

    fun handleAction(action: ChartAction) {
        when (action) {
            is ChartAction.InitMarketData -> {
                // An initial load goes straight to applySelection; unlike LoadMarketData it is not
                // passed through pickFreq.
                val loaded = ChartAction.LoadMarketData(
                    security = action.security,
                    klineRequest = action.klineRequest,
                    primaryChartConfig = action.primaryChartConfig,
                    secondaryChartConfig = action.secondaryChartConfig
                )
                applySelection(loaded)
            }

            is ChartAction.LoadMarketData -> {
                // pickFreq picks from the current frequency, the requested one and the force flag;
                // a different result replaces the request's frequency.
                val effectiveKlineFreq = IntervalNestingFactory.pickFreq(
                    state.value.klineFreq,
                    action.klineRequest.freq,
                    action.forceRequestKlineFreq
                )
                if (effectiveKlineFreq != action.klineRequest.freq) {
                    applySelection(action.copy(klineRequest = action.klineRequest.copy(freq = effectiveKlineFreq)))
                } else {
                    applySelection(action)
                }
            }

            is ChartAction.LoadLocalMarketData -> {
                // Local data goes through resetSubscription, which drops the live selection.
                resetSubscription(action)
            }

            is ChartAction.ChangeKlineFreq -> {
                val currentState = state.value
                // Without a loaded security the action is ignored.
                val currentChart = currentState.security ?: return
                applySelection(
                    ChartAction.LoadMarketData(
                        security = currentChart,
                        klineRequest = KlineRequest(currentChart.code, currentChart.type, action.klineFreq, currentState.adjustmentType),
                        primaryChartConfig = currentState.primaryChartConfig,
                        secondaryChartConfig = currentState.secondaryChartConfig
                    )
                )
            }

            is ChartAction.ChangeAdjustmentType -> {
                val currentState = state.value
                val currentChart = currentState.security ?: return
                applySelection(
                    ChartAction.LoadMarketData(
                        security = currentChart,
                        klineRequest = KlineRequest(currentChart.code, currentChart.type, currentState.klineFreq, action.adjustmentType),
                        primaryChartConfig = currentState.primaryChartConfig,
                        secondaryChartConfig = currentState.secondaryChartConfig
                    )
                )
            }

            is ChartAction.ChangePrimaryChartConfig -> {
                // State first, then the engine; after that any running recalculation is cancelled
                // so only the newest config's job runs.
                mutableState.update {
                    it.copy(
                        primaryChartConfig = action.primaryChartConfig,
                        secondaryChartConfig = action.secondaryChartConfig
                    )
                }
                setEngine(action.primaryChartConfig.calculationEngine)
                snapshotJob?.cancel()
                snapshotJob = viewModelScope.launch(AppDispatchers.defaultDispatcher) {
                    PollLoop(this@ChartViewModel, action)(this)
                }
            }

            is ChartAction.ChangeSecondaryChartConfig -> {
                // Unlike a primary config change, the engine is left as it is.
                mutableState.update {
                    it.copy(
                        primaryChartConfig = action.primaryChartConfig,
                        secondaryChartConfig = action.secondaryChartConfig
                    )
                }
                snapshotJob?.cancel()
                snapshotJob = viewModelScope.launch(AppDispatchers.defaultDispatcher) {
                    PollingRefresher(this@ChartViewModel, action)(this)
                }
            }

            is ChartAction.ChangeInitialPercentage -> {
                mutableState.update { it.copy(initialPercentage = action.initialPercentage) }
            }

            is ChartAction.HandleMqttMsg -> {
                val currentState = state.value
                val topic = action.message.topic
                // For a daily chart, and for weekly or monthly charts with a limit, the quote
                // topic feeds the primary chart and goes to the conflated 250ms loop instead of
                // the minute queue.
                val isPrimaryFreqTopic = (currentState.klineFreq == KlineFreq.DAY || (limit != null && (currentState.klineFreq == KlineFreq.WEEK || currentState.klineFreq == KlineFreq.MONTH))) &&
                    currentState.security?.subscribeQuoteTopic == topic
                if (isPrimaryFreqTopic) {
                    requestChannel.trySend(action)
                    return
                }

                // Other topics are dropped unless they end in /1min, /5min or /30min.
                if (!topic.endsWith("/1min") && !topic.endsWith("/5min") && !topic.endsWith("/30min")) {
                    return
                }

                val security = currentState.security ?: return
                val primaryIntradayTopic = FreqTopics.resolveTopic(currentState.klineFreq, security)
                // Only intraday confirmation frequencies can own a minute-level topic.
                val requiredIntradayFreqs = IntervalNestingFactory.listConfirmationFreqs(
                    currentState.klineFreq,
                    currentState.primaryChartConfig
                ).filter { FreqTopics.isIntradayFreq(it) }
                val matchesPrimaryIntradayTopic = topic == primaryIntradayTopic
                val matchesSecondaryIntradayTopic = requiredIntradayFreqs.any { security.getSubscribeFreqTopic(it) == topic }
                if (!matchesPrimaryIntradayTopic && !matchesSecondaryIntradayTopic) {
                    return
                }

                // Decoded here so that ordering and completion data are available for the queue;
                // an undecodable payload is dropped.
                val msg = runCatching {
                    JsonConfig.json.decodeFromString<QuoteData>(action.message.payload.decodeToString())
                }.getOrNull() ?: return

                // Same minimum field count as handleRequest, checked before queueing.
                if (msg.volumes.size < 7) {
                    return
                }

                // Entries are keyed by topic and ordered by quote time. A quote whose finished
                // flag is null counts as terminal, just like true. Each item carries the selection
                // version current on arrival, which a new selection bumps.
                latestSlot.offer(
                    BoundedEntryQueue.Entry(
                        topic = topic,
                        period = msg.time,
                        completed = msg.finished != false,
                        value = requestCounter.value to action.copy(parsedQuote = msg),
                        epoch = msg.streamEpoch,
                        revision = msg.revision
                    )
                )

                // trySend on a conflated channel does not fail while the channel is open; it only
                // wakes the drain loop.
                refreshChannel.trySend(Unit)
            }
        }
    }

    private fun resetSubscription(action: ChartAction.LoadLocalMarketData) {
        // Bumping the counter makes in-flight fetches and snapshots of the old selection fail
        // their checks.
        requestCounter.update { it + 1 }
        activeRequest = null
        // Queued quotes and the live selection are cleared before the replay starts, so none of
        // them carry over into the new data.
        latestSlot.clear()
        // With no live selection, data mode becomes RECORDED and reuseSnapshot returns null.
        currentSel = null
        setEngine(action.primaryChartConfig.calculationEngine)
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            // The replay runs under the view model lock and never overlaps other work that holds
            // it.
            mutex.withLock { ReplayRequestRunner(this@ChartViewModel, action)() }
        }
    }

    // Passes an incoming MQTT message to the quote processing under the view model lock.
    private suspend fun handleMqttMsg(message: ChartAction.HandleMqttMsg) {
        mutex.withLock { handleRequest(message) }
    }

    // 周K/月K 主周期收到的实时行情次数
    private var periodQuoteCount = 0L

    /** 处理一条实时行情：确认周期、周/月K（经日线合并）、日线或分钟主周期 */
    internal suspend fun handleRequest(message: ChartAction.HandleMqttMsg) {
        // Quotes are dropped unless realtime is allowed and membership is active.
        if (!realtimeAllowed || !GlobalViewModel.instance.hasActiveMembership) {
            return
        }

        // The message's own configs are replaced with the current state's, so the quote is applied
        // under the configs now shown.
        val currentState = state.value
        val action = message.copy(
            primaryChartConfig = currentState.primaryChartConfig,
            secondaryChartConfig = currentState.secondaryChartConfig
        )
        val security = currentState.security
        // For weekly or monthly with a limit, the main topic is the quote topic, whose data are
        // merged as daily bars; otherwise it is the frequency's own topic.
        val mainTopics = security?.let {
            val usesSubscribeTopic = limit != null &&
                (currentState.klineFreq == KlineFreq.WEEK || currentState.klineFreq == KlineFreq.MONTH)
            if (usesSubscribeTopic) {
                it.subscribeQuoteTopic
            } else {
                FreqTopics.resolveTopic(currentState.klineFreq, it)
            }
        }
        // The first intraday confirmation frequency whose topic equals the message topic, or null.
        val confirmationFreq = security?.let {
            IntervalNestingFactory.listConfirmationFreqs(currentState.klineFreq, action.primaryChartConfig)
                .filter { freq -> FreqTopics.isIntradayFreq(freq) }
                .firstOrNull { freq -> it.getSubscribeFreqTopic(freq) == action.message.topic }
        }

        // A topic that is neither the main topic nor a confirmation topic is dropped.
        if (action.message.topic != mainTopics && confirmationFreq == null) {
            return
        }

        val rawQuote = try {
            // Messages from the minute queue arrive already parsed; those from the primary channel
            // are decoded here.
            action.parsedQuote ?: JsonConfig.json.decodeFromString<QuoteData>(action.message.payload.decodeToString())
        } catch (e: Exception) {
            logger.e(e) { "忽略格式无效的行情 MQTT 消息，topic=${action.message.topic}" }
            return
        }

        // 校验：行情数据至少需要 7 个数值字段
        if (rawQuote.volumes.size < 7) {
            logger.e { "忽略字段数量不足的行情 MQTT 消息，topic=${action.message.topic}" }
            return
        }
        // Only STK quotes use the chosen adjustment; every other type uses NONE.
        val adjustment = if (security?.type == SecurityType.STK) currentState.adjustmentType else AdjustmentType.NONE

        if (confirmationFreq != null) {
            val confirmationTracker = apiByFreq.getOrPut(confirmationFreq) { KlineLiveTracker() }
            // The tracker decides per quote: drop it, reload the frequency's bars, or apply it.
            when (confirmationTracker.onQuote(rawQuote)) {
                LiveUpdateAction.IGNORE -> return
                LiveUpdateAction.RECONCILE -> {
                    // RECONCILE refetches the whole frequency through loadKlines instead of
                    // applying the quote.
                    loadKlines(confirmationFreq, action.primaryChartConfig, action.secondaryChartConfig)
                    return
                }
                LiveUpdateAction.ACCEPT -> {
                    // The last bar's first value is passed as the reference for conversion; see
                    // latestValueOrOne.
                    val quoteData = rawQuote.toMarketData(
                        confirmationFreq, adjustment,
                        currentState.confirmationMarkets[confirmationFreq].latestValueOrOne()
                    )
                    updateFreqChart(confirmationFreq, quoteData, action.primaryChartConfig, action.secondaryChartConfig)
                    return
                }
            }
        }

        // 周K/月K：先把行情合并进日线，再由日线重新合并出主周期K线
        if (limit != null && (currentState.klineFreq == KlineFreq.WEEK || currentState.klineFreq == KlineFreq.MONTH)) {
            // While loading, quotes for this path are ignored rather than queued.
            if (action.message.topic == mainTopics) {
                if (currentState.isLoading) {
                    return
                }
                periodQuoteCount += 1L

                // 将行情转换为日线数据，准备合并进日线末尾
                val incomingDailyMarket = rawQuote.toMarketData(KlineFreq.DAY, adjustment, currentState.markets.latestValueOrOne())

                // Non-finite values, a non-positive open or close, or a high below the low drop
                // the quote.
                if (incomingDailyMarket.values.any { !it.isFinite() } ||
                    incomingDailyMarket.open <= 0.0 ||
                    incomingDailyMarket.close <= 0.0 ||
                    incomingDailyMarket.high < incomingDailyMarket.low) {
                    return
                }

                val dailyBase = currentState.confirmationMarkets[KlineFreq.DAY].orEmpty()
                // Needs existing daily bars, and a quote older than the last daily bar is ignored;
                // an equal time goes through to update that bar.
                if (dailyBase.isEmpty() || incomingDailyMarket.time < dailyBase.last().time) {
                    return
                }

                // 1. 拼装该时间戳下全新的日线
                val updatedDaily = ChanMarketUpdater.applyMarketUpdate(dailyBase, incomingDailyMarket, false) { it.time }
                    .markets.let(::trimToMaxBars)

                // 2. 用新日线重新合并主周期（周K/月K）
                val updatedMarkets = PeriodAligner.mergeMarketData(currentState.markets, updatedDaily, currentState.klineFreq)
                    .let(::trimToMaxBars)

                // 3. 更新确认周期数据 Map
                var updatedConfirmationMap =
                    currentState.confirmationMarkets + (KlineFreq.DAY to updatedDaily)

                // A monthly chart with weekly confirmation data also re-merges the weekly bars
                // from the new daily bars, keeping them in step.
                if (currentState.klineFreq == KlineFreq.MONTH && updatedConfirmationMap.containsKey(KlineFreq.WEEK)) {
                    updatedConfirmationMap = updatedConfirmationMap + (KlineFreq.WEEK to PeriodAligner.mergeMarketData(
                        updatedConfirmationMap.getValue(KlineFreq.WEEK), updatedDaily, KlineFreq.WEEK
                    ).let(::trimToMaxBars))
                }

                // 4. 重新计算图表快照并更新状态
                val snapshot = loadSnapshot(
                    markets = updatedMarkets,
                    primaryChartConfig = action.primaryChartConfig,
                    secondaryChartConfig = action.secondaryChartConfig,
                    confirmationMarkets = updatedConfirmationMap
                )
                // resetChart false keeps the current view; monitorRealtimeUpdate marks this as a
                // live update.
                applyUpdate(snapshot, monitorRealtimeUpdate = true) {
                    it.copy(resetChart = false, markets = updatedMarkets, confirmationMarkets = updatedConfirmationMap, chan = snapshot)
                }
                return
            }
        }

        if (action.message.topic == mainTopics) {
            // The last primary bar's first value is the conversion reference.
            val incomingMarket = rawQuote.toMarketData(currentState.klineFreq, adjustment, currentState.markets.latestValueOrOne())
            if (currentState.klineFreq == KlineFreq.DAY) {
                if (currentState.isLoading) {
                    return
                }

                // The last bar's time is normalized with formatTime before comparing, so quotes
                // are compared at daily granularity.
                val currentLastTime = currentState.markets.lastOrNull()?.let { formatTime(it, KlineFreq.DAY) }
                // Quotes older than the last daily bar are dropped; a same-day quote updates that
                // bar.
                if (currentLastTime != null && incomingMarket.time < currentLastTime) {
                    return
                }

                updateChart(incomingMarket, action.primaryChartConfig, action.secondaryChartConfig, autoUpdate = true)
                return
            }

            // Non-daily primary frequencies go through cursorTracker, which can drop a quote,
            // apply it or trigger a full refresh.
            when (cursorTracker.onQuote(rawQuote)) {
                LiveUpdateAction.IGNORE -> Unit
                // refreshChart acts only on intraday frequencies and returns at once for others.
                LiveUpdateAction.RECONCILE -> refreshChart(action.primaryChartConfig, action.secondaryChartConfig)
                LiveUpdateAction.ACCEPT -> {
                    updateChart(incomingMarket, action.primaryChartConfig, action.secondaryChartConfig, autoUpdate = true)
                }
            }
        }
    }

    /**
     * The last bar's first value if it is positive, else 1.0. For example, a null or empty list,
     * or a last value of 0.0, gives 1.0.
     */
    private fun List<MarketData>?.latestValueOrOne(): Double {
        return this?.lastOrNull()?.values?.getOrNull(0)?.takeIf { it > 0.0 } ?: 1.0
    }

    /** 分钟主周期：从本地缓存重新取数后向远端校准 */
    internal suspend fun refreshChart(
        primaryChartConfig: PrimaryChartConfig,
        secondaryChartConfig: SecondaryChartConfig,
    ) {
        val currentState = state.value
        val security = currentState.security ?: return
        // Only intraday primary frequencies are reloaded this way.
        if (!FreqTopics.isIntradayFreq(currentState.klineFreq)) return
        val request = KlineRequest(security.code, security.type, currentState.klineFreq, currentState.adjustmentType, maxRecords = limit)
        val localCache = runFetchBlock { KlineFetcher(security, currentState, this).requestKlines() }
        // A local cache flagged for refresh on the next visit is left alone, and nothing is
        // refetched now.
        if (localCache?.refreshOnNextVisit == true) return
        // isAutoRefresh true means a failed fetch keeps the current chart instead of clearing it.
        refreshKline(localCache, security, request, primaryChartConfig, secondaryChartConfig, isAutoRefresh = true)
    }

    /** 重新加载某个确认周期的行情并重算 */
    internal suspend fun loadKlines(
        freq: KlineFreq,
        primaryChartConfig: PrimaryChartConfig,
        secondaryChartConfig: SecondaryChartConfig,
    ) {
        val currentState = state.value
        // Bars before the fetches, the base for merging quotes that arrive during them.
        val existingCache = currentState.confirmationMarkets[freq] ?: emptyList()
        val security = currentState.security ?: return
        val localCache = runFetchBlock { KlineFetchByPeriodCoroutine(security, freq, currentState, this)() }
        // A local cache flagged for refresh on the next visit stops the reload.
        if (localCache?.refreshOnNextVisit == true) return
        // Remote fetch using the local cache as the base; a failure ends the reload without
        // changes.
        val fetchedBars = runFetchBlock {
            apiRepository.fetchKline(
                localCache,
                KlineRequest(security.code, security.type, freq, currentState.adjustmentType, maxRecords = limit),
                needKline = true,
            ).getOrNull()
        } ?: return
        val progress = apiByFreq.getOrPut(freq) { KlineLiveTracker() }
        // Continuity is judged before the tracker advances to the new cursor.
        val hasContinuity = !progress.isBehind(fetchedBars.liveCursor)
        progress.advance(fetchedBars.liveCursor)
        val fetchedMarkets = withContext(AppDispatchers.defaultDispatcher) { buildMarketData(freq, fetchedBars) }
        // State is read again after the suspensions; a security change in between discards the
        // fetched bars.
        val snapshotState = state.value
        val currentSecurity = snapshotState.security ?: return
        if (!currentSecurity.isSame(security)) return
        // With continuity, quotes applied during the fetch are merged in; without it, the fetched
        // bars replace them.
        val nextCache = if (hasContinuity) {
            val existingBars = snapshotState.confirmationMarkets[freq] ?: emptyList()
            trimToMaxBars(mergeUpdates(fetchedMarkets, existingCache, existingBars))
        } else {
            fetchedMarkets
        }
        val updatedConfirmationMarkets = snapshotState.confirmationMarkets + (freq to nextCache)
        // The snapshot uses the configs and markets of the re-read state.
        val snapshot = loadSnapshot(
            markets = snapshotState.markets,
            primaryChartConfig = snapshotState.primaryChartConfig,
            secondaryChartConfig = snapshotState.secondaryChartConfig,
            klineFreq = snapshotState.klineFreq,
            confirmationMarkets = updatedConfirmationMarkets,
        )
        applyUpdate(snapshot) { it.copy(confirmationMarkets = updatedConfirmationMarkets, chan = snapshot) }
    }

    /** 把一根实时K线并入主周期并重算 */
    private suspend fun updateChart(
        data: MarketData,
        primaryChartConfig: PrimaryChartConfig,
        secondaryChartConfig: SecondaryChartConfig,
        autoUpdate: Boolean,
    ) {
        cursorTime++

        val klineFreqData = state.value.markets
        val klineFreq = state.value.klineFreq

        // The time is normalized to the primary frequency before merging, so a quote inside an
        // existing bar's period updates that bar.
        val formattedData = data.copy(time = formatTime(data, klineFreq))

        // === 1. 合并到主周期行情 ===
        val isIncrementalMode = getCalculationEngine(primaryChartConfig) != ChanCalculationEngine.FULL
        // Bars are matched by their normalized time; the incremental flag is true for every engine
        // except FULL.
        val updated = ChanMarketUpdater.applyMarketUpdate(klineFreqData, formattedData, isIncrementalMode) { formatTime(it, klineFreq) }

        // A changedFrom of Int.MAX_VALUE (nothing changed) stops the update here. The state is
        // only flagged with resetChart and monitorRealtimeUpdate, and no snapshot is computed.
        if (updated.changedFrom == Int.MAX_VALUE) {
            mutableState.update { it.copy(resetChart = true, monitorRealtimeUpdate = autoUpdate) }
            return
        }

        // 标准图表只缓存有限条视图
        val bounded = trimToMaxBars(updated.markets)
        // Read after the merge so the latest confirmation markets go into the snapshot.
        val s = state.value

        // 未被截断时才能按增量变更计算
        val changes = if (bounded === updated.markets) mapOf(klineFreq.code to ChanMarketChange(klineFreqData, updated.changedFrom)) else emptyMap()

        // Passes only primary-frequency changes; an empty changes map tells the calculation
        // nothing incremental is available.
        val currentChan = loadSnapshot(
            markets = bounded, primaryChartConfig = primaryChartConfig, secondaryChartConfig = secondaryChartConfig,
            klineFreq = s.klineFreq, confirmationMarkets = s.confirmationMarkets, changes = changes,
        )

        // monitorRealtimeUpdate follows autoUpdate; the configs passed in are written into the
        // state too.
        applyUpdate(currentChan, monitorRealtimeUpdate = autoUpdate) {
            it.copy(
                resetChart = false, markets = bounded, chan = currentChan,
                primaryChartConfig = primaryChartConfig, secondaryChartConfig = secondaryChartConfig,
            )
        }
    }

    /** 把一根实时K线并入某个确认周期并重算 */
    private suspend fun updateFreqChart(freq: KlineFreq, data: MarketData, primaryChartConfig: PrimaryChartConfig, secondaryChartConfig: SecondaryChartConfig) {
        val s = state.value

        val existingData = s.confirmationMarkets[freq] ?: emptyList()
        // Normalized to the confirmation frequency, matching the key used below.
        val formattedData = data.copy(time = formatTime(data, freq))
        val updatedFreqData = ChanMarketUpdater.applyMarketUpdate(
            existingData, formattedData,
            getCalculationEngine(primaryChartConfig) != ChanCalculationEngine.FULL,
        ) { formatTime(it, freq) }

        // No change ends the update without touching state, unlike updateChart, which still flags
        // the state.
        if (updatedFreqData.changedFrom == Int.MAX_VALUE) return

        val bounded = trimToMaxBars(updatedFreqData.markets)
        val updatedAllKlineData = s.confirmationMarkets + (freq to bounded)
        // trimToMaxBars returns the same list when nothing is cut, so identity means untrimmed.
        // For example, with limit 500 and 501 bars a new list comes back, changes is empty and the
        // calculation starts over.
        val changes = if (bounded === updatedFreqData.markets) {
            mapOf(freq.code to ChanMarketChange(existingData, updatedFreqData.changedFrom))
        } else {
            emptyMap()
        }

        val rebuiltChan = loadSnapshot(
            markets = s.markets,
            primaryChartConfig = primaryChartConfig,
            secondaryChartConfig = secondaryChartConfig,
            klineFreq = s.klineFreq,
            confirmationMarkets = updatedAllKlineData,
            changes = changes,
        )

        // Primary markets stay as they are; only this frequency's bars and the Chan change.
        applyUpdate(rebuiltChan, monitorRealtimeUpdate = true) {
            it.copy(
                confirmationMarkets = updatedAllKlineData, chan = rebuiltChan,
                primaryChartConfig = primaryChartConfig, secondaryChartConfig = secondaryChartConfig,
            )
        }
    }

    /**
     * Returns the same instance when no limit is set or the list fits. For example, with limit
     * 300, 350 bars give the last 300 as a new list.
     */
    private fun trimToMaxBars(klineData: List<MarketData>): List<MarketData> {
        return if (limit != null && klineData.size > limit) klineData.takeLast(limit) else klineData
    }

    /** 远端/本地响应转为图表行情 */
    internal fun buildMarketData(freq: KlineFreq, response: KlineResponse): List<MarketData> {
        EventValidator.checkEvent(PerfEvent.ChartSnapshotConverted)
        val bars = response.toMarketData(freq)
        // Weekly and monthly bars under a limit have their times moved to
        // PeriodAligner.periodEndDate, the same form used for bars merged from daily data.
        val aligned = if (limit != null && (freq == KlineFreq.WEEK || freq == KlineFreq.MONTH)) {
            bars.map { bar -> bar.copy(time = PeriodAligner.periodEndDate(bar.time, freq)) }
        } else {
            bars
        }
        return trimToMaxBars(aligned)
    }

    /** 本次请求的计算输入（用于判断已发布的快照能否复用） */
    internal fun resolveState(
        security: Security,
        request: KlineRequest,
        primaryChartConfig: PrimaryChartConfig,
        secondaryChartConfig: SecondaryChartConfig,
    ): ChartSnapshotInputs {
        // Uses the same series key format as loadSnapshot, with the history key first. Markets are
        // left empty, so only the selection, key, engine and configs describe the request.
        val mode = getDataSourceLogic(primaryChartConfig, request.freq)
        return ChartSnapshotInputs(
            selection = requestCounter.value,
            series = "${HistoryFilter.cacheKey()}|${security.type}:${security.code}|${request.freq.code}|${request.adjustmentType}",
            engine = CalculationEngineResolver.resolveEngine(primaryChartConfig, mode, GlobalViewModel.instance.hasActiveMembership),
            markets = emptyList(),
            confirmations = emptyMap(),
            primary = primaryChartConfig,
            secondary = secondaryChartConfig,
        )
    }

    internal fun reuseSnapshot(
        security: Security,
        request: KlineRequest,
        response: KlineResponse,
        primaryChartConfig: PrimaryChartConfig,
        secondaryChartConfig: SecondaryChartConfig,
        coldLoad: Boolean = false,
    ): SnapshotMarketReuse? {
        // Reuse is only attempted while a live selection is set.
        if (currentSel == null) return null

        // The limit is passed as incrementalVersion; a null result means nothing can be reused.
        val reuse = seriesCache.validateReuse(
            resolveState(security, request, primaryChartConfig, secondaryChartConfig), request, response,
            incrementalVersion = limit, coldLoad = coldLoad,
        ) ?: return null

        EventValidator.checkEvent(PerfEvent.ChartSnapshotMarketsReused)
        return reuse
    }

    /** 重载/检查更新：以给定的本地响应为基础向远端取数并刷新 */
    internal suspend fun applyResponse(
        response: KlineResponse?,
        security: Security,
        request: KlineRequest,
        primaryChartConfig: PrimaryChartConfig,
        secondaryChartConfig: SecondaryChartConfig,
        refresh: Boolean,
    ): Boolean = refreshKline(response, security, request, primaryChartConfig, secondaryChartConfig, isAutoRefresh = refresh)

    // Fetches kline data for the request, applies it to the chart state and returns whether it was applied.
    internal suspend fun refreshKline(
        existingResponse: KlineResponse?,
        security: Security,
        request: KlineRequest,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        refreshOnly: Boolean = false,
        isAutoRefresh: Boolean = false
    ): Boolean {
        val previous = existingResponse
        // Selection generation at the start; the return checks and the finally block both compare
        // against it.
        val version = requestCounter.value
        try {
            // Bars shown before the fetch, kept as the merge base for quotes that arrive
            // meanwhile.
            val list = mutableState.value.markets

            val result = runFetchBlock {
                apiRepository.fetchKline(previous, request, needKline = true)
            }
            // A stale selection returns false; finally then leaves isLoading alone, because the
            // version no longer matches.
            if (version != requestCounter.value || !isCurrentRequest(security, request)) return false

            val contain = result.getOrNull()
            // Any failure sets refreshFailed. Only a first, non-automatic load with no base
            // response also clears the chart and sends a notice, so the UI stops waiting.
            if (!result.isSuccess || contain == null) {
                mutableState.update { it.copy(marketDataStatus = it.marketDataStatus.copy(refreshFailed = true)) }
                if (isCurrentRequest(security, request) && previous == null && !isAutoRefresh) {
                    mutableState.update { it.copy(isLoading = false, security = security, adjustmentType = request.adjustmentType, klineFreq = request.freq, resetChart = true, markets = emptyList(), confirmationMarkets = emptyMap(), chan = Chan()) }
                    notices.tryEmit(MarketDataLoadedNotice(security, request.adjustmentType))
                }
                return false
            }

            // On success the status is replaced, which also clears refreshFailed.
            mutableState.update { it.copy(marketDataStatus = MarketDataStatus(contain.asOf, contain.validUntil, ChinaTimes.nowLocal())) }
            cursorTracker.advance(contain.liveCursor)

            logger.d("远程获取数据: ${contain.finalizedBars.size} , last = ${contain.finalizedBars.lastOrNull()}")
            val primary = mutableState.value.primaryChartConfig
            val secondary = mutableState.value.secondaryChartConfig
            // refreshOnly is passed as coldLoad; a hit supplies ready-made bars and can later skip
            // the calculation.
            var reuse = reuseSnapshot(security, request, contain, primary, secondary, refreshOnly)
            var marketData = reuse?.marketData ?: withContext(AppDispatchers.defaultDispatcher) {
                buildMarketData(request.freq, contain)
            }

            val latestQuote = contain.latest
            // A latest quote sets the security's price fields; for daily data without one, the
            // last bar supplies them.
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

            // On a first load the raw bars are shown at once with an empty Chan, before
            // confirmation data and the calculation.
            if (mutableState.value.isLoading || mutableState.value.markets.isEmpty()) {
                applyLoaded(marketData, security, request, mutableState.value.confirmationMarkets)
            }

            val chart = mutableState.value.primaryChartConfig
            // If the primary config changed during fetchMarket, its result is discarded and the
            // state's confirmation markets are used.
            val dataMarketData = fetchMarket(security, request.adjustmentType, request.freq, chart, prefetchedSnapshot = reuse)
                .let { if (chart == mutableState.value.primaryChartConfig) it else mutableState.value.confirmationMarkets }

            // Quotes applied during the fetch are merged only when cursorTracker is not behind the
            // response's cursor.
            val append = !cursorTracker.isBehind(contain.liveCursor)
            // Configs are read again after all suspensions; a reuse that no longer matches them is
            // dropped and the bars are rebuilt.
            val hit = mutableState.value.primaryChartConfig
            val daily1 = mutableState.value.secondaryChartConfig
            if (reuse != null && !reuse.matches(resolveState(security, request, hit, daily1))) {
                reuse = null
                marketData = withContext(AppDispatchers.defaultDispatcher) {
                    buildMarketData(request.freq, contain)
                }
            }
            if (append) {
                marketData = trimToMaxBars(mergeUpdates(marketData, list, mutableState.value.markets))
            }
            // The explicit key has no history prefix; loadSnapshot adds it.
            val chan = loadSnapshot(
                marketData, hit, daily1, request.freq, dataMarketData,
                security = "${security.type}:${security.code}|${request.freq.code}|${request.adjustmentType}",
                reuseSnapshot = reuse,
            )

            // resetChart is true when the chart was loading or empty, so a first load resets the
            // view and later refreshes keep it.
            if (isCurrentRequest(security, request)) {
                applyUpdate(chan) {
                    it.copy(
                        isLoading = false, security = security, adjustmentType = request.adjustmentType,
                        klineFreq = request.freq, resetChart = it.isLoading || it.markets.isEmpty(),
                        markets = marketData, confirmationMarkets = dataMarketData, chan = chan,
                        primaryChartConfig = hit, secondaryChartConfig = daily1,
                    )
                }
                notices.tryEmit(MarketDataLoadedNotice(security, request.adjustmentType))
                return true
            }
            return false
        } finally {
            // The loading flag is cleared only while this request is still the current one.
            if (version == requestCounter.value && isCurrentRequest(security, request)) {
                mutableState.update { it.copy(isLoading = false) }
            }
        }
    }

    /** 先显示原始K线（Chan 结构稍后算出） */
    internal fun applyLoaded(
        marketData: List<MarketData>,
        security: Security,
        request: KlineRequest,
        confirmationMarkets: Map<KlineFreq, List<MarketData>>,
    ) {
        // Empty data and stale requests change nothing and emit no notice.
        if (marketData.isNotEmpty() && isCurrentRequest(security, request)) {
            mutableState.update { currentState ->
                val reset = currentState.isLoading || currentState.markets.isEmpty()
                currentState.copy(
                    isLoading = false,
                    security = security,
                    adjustmentType = request.adjustmentType,
                    klineFreq = request.freq,
                    resetChart = reset,
                    monitorRealtimeUpdate = false,
                    monitorLatestCompleted = false,
                    markets = marketData,
                    confirmationMarkets = confirmationMarkets,
                    chan = Chan()
                )
            }
            EventValidator.checkEvent(PerfEvent.ChartDataReady)
            notices.tryEmit(MarketDataLoadedNotice(security, request.adjustmentType))
        }
    }

    internal fun applySelection(action: ChartAction.LoadMarketData) {
        EventValidator.checkEvent(PerfEvent.ChartSelectionStarted)
        val security = action.security
        // Local copy of the property, so the null check below allows its use as an Int.
        val limit = limit
        val request = action.klineRequest.let { request ->
            if (limit == null) request else request.copy(maxRecords = limit)
        }.let { request ->
            if (request.freq == KlineFreq.NONE) request.copy(freq = KlineFreq.DAY) else request
        }
        setEngine(action.primaryChartConfig.calculationEngine)
        // The counter is bumped before any job is cancelled, so in-flight fetches and snapshots
        // already fail their selection checks.
        requestCounter.update { it + 1 }
        activeRequest = null
        latestSlot.clear()
        snapshotJob?.cancel()
        // A non-null selection switches the data source away from RECORDED and allows snapshot
        // reuse.
        currentSel = action
        // The state before the reset, passed to KlineLoadTask.
        val previousState = mutableState.value
        loadJob?.cancel()
        refreshJob?.cancel()
        scopeJob.cancelChildren()
        verifyJob?.cancel()
        // The same security keeps its bars and Chan so the chart is not blanked. Confirmation bars
        // are kept only when frequency and adjustment also stay the same; for example, DAY to WEEK
        // keeps the markets but clears confirmations.
        val sameSecurity = previousState.security?.isSame(security) == true
        mutableState.update { currentState ->
            currentState.copy(
                isLoading = true,
                security = security,
                adjustmentType = request.adjustmentType,
                klineFreq = request.freq,
                resetChart = !sameSecurity || currentState.resetChart,
                markets = if (sameSecurity) currentState.markets else emptyList(),
                confirmationMarkets = if (
                    sameSecurity &&
                    previousState.klineFreq == request.freq &&
                    previousState.adjustmentType == request.adjustmentType
                ) {
                    currentState.confirmationMarkets
                } else {
                    emptyMap()
                },
                chan = if (sameSecurity) currentState.chan else Chan(),
                primaryChartConfig = action.primaryChartConfig,
                secondaryChartConfig = action.secondaryChartConfig
            )
        }
        // The load runs inside mutex.withLock, so the quote loop's mutex.withLock calls do not run
        // alongside it.
        loadJob = viewModelScope.launch {
            mutex.withLock { KlineLoadTask(previousState, this@ChartViewModel, security, request)() }
        }
    }

    /** 日线每分钟检查本地快照是否过期，过期则向远端校准 */
    internal fun scheduleVerifyFor(
        target: Security,
        req: KlineRequest,
        primaryChartConfig: PrimaryChartConfig,
        secondaryChartConfig: SecondaryChartConfig
    ) {
        // Any earlier verify loop is cancelled first, even when the new frequency is not DAY.
        verifyJob?.cancel()
        if (req.freq != KlineFreq.DAY) {
            return
        }
        verifyJob = viewModelScope.launch {
            // The loop ends once the chart shows a different security, frequency or adjustment.
            while (isCurrentRequest(target, req)) {
                delay(EXPIRY_CHECK_MS)
                // Errors other than cancellation give null, which falls through to refreshKline
                // with no base response.
                val fetched = runCatching { runFetchBlock { FetchKlineLambda(target, req)() } }
                    .onFailure { if (it is CancellationException) throw it }.getOrNull()
                // A snapshot that is still valid needs no recalibration
                if (fetched != null && !fetched.isSnapshotExpired()) {
                    continue
                }
                try {
                    // isAutoRefresh true keeps the chart when the recalibration fetch fails.
                    mutex.withLock {
                        refreshKline(fetched, target, req, primaryChartConfig, secondaryChartConfig, isAutoRefresh = true)
                    }
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (throwable: Exception) {
                    logger.e(throwable) { "日线低频快照校准失败，保留当前图表" }
                }
            }
        }
    }

    /**
     * Compares only security identity, frequency and adjustment; configs and limit are not part of
     * the match.
     */
    internal fun isCurrentRequest(security: Security, request: KlineRequest): Boolean {
        val currentState = mutableState.value
        return currentState.security?.isSame(security) == true &&
            currentState.klineFreq == request.freq &&
            currentState.adjustmentType == request.adjustmentType
    }

    companion object {
        /**
         * 60,000 ms, so the daily verify loop checks once a minute.
         */
        private const val EXPIRY_CHECK_MS = 60_000L
    }
}
