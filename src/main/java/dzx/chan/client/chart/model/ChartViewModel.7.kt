package dzx.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import chan.client.api.KlineLiveTracker
import chan.client.api.SecurityRepository
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import dzx.chan.client.model.Security
import dzx.chan.client.telemetry.EventValidator
import dzx.chan.client.telemetry.PerfEvent
import app.chan.client.util.ChartCalculator
import app.chan.client.util.MutexLocker
import app.chan.client.util.SessionStore
import app.chan.client.util.formatTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Stable
class ChartViewModel(
    private val repository: SecurityRepository,
    private val limit: Int?,
) : ViewModel() {

    private val states = MutableStateFlow(StandardChartState())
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
    private var cursorTime = -1L
    private val cacheVersion = MutableStateFlow(0L)
    private var lastUpdate = -1L
    private var refreshStamp = 0L
    private var pendingRequest: Pair<Long, ChartSnapshotInputs>? = null
    private var activeRequest: Pair<Long, ChartSnapshotInputs>? = null
    private var refreshJob: Job? = null
    private var calcJob: Job? = null
    private var fetchJob: Job? = null
    private var loadJob: ChartAction.LoadMarketData? = null
    private val workerScope: CompletableJob = Job()
    private var verifyJob: Job? = null
    private val liveTracker = KlineLiveTracker()
    private val actions = Channel<ChartAction.HandleMqttMsg>(Channel.UNLIMITED)
    private val latestSlot = LatestSlot<Pair<Long, ChartAction.HandleMqttMsg>>()
    /**
     * Conflated, so several refresh signals sent before one is handled collapse into one.
     */
    private val refreshSignals = Channel<Unit>(Channel.CONFLATED)
    val state: StateFlow<StandardChartState> = states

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
}
