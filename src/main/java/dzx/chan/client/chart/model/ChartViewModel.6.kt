package dzx.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import co.touchlab.kermit.Logger
import chan.client.api.KlineLiveTracker
import chan.client.api.SecurityRepository
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.AppDispatchers
import dzx.chan.client.model.Security
import dzx.chan.client.telemetry.EventValidator
import dzx.chan.client.telemetry.PerfEvent
import dzx.chan.client.userinfo.ToasterViewModel
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Stable
class ChartViewModel(
    private val api: SecurityRepository
) : ViewModel() {

    private val logger = Logger.withTag(this::class.simpleName.orEmpty())

    private val _state = MutableStateFlow(ChartUiState())
    /**
     * tryEmit never suspends: with one extra slot and DROP_OLDEST, only the newest notice is kept
     * while no collector is ready.
     */
    private val _events = MutableSharedFlow<MarketDataLoadedNotice>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val state: StateFlow<ChartUiState> = _state.asStateFlow()

    private val engine by lazy { ChanCalculationEngine(KLINE_COUNT) }

    private val requestSerial = MutableStateFlow(0L)
    private val cacheVersion = MutableStateFlow(0L)
    private var cursorTime: Long = 0
    private var lastUpdate: Long = 0
    private var pendingRequest: Pair<Long, ChartSnapshotInputs>? = null
    private var calcJob: Job? = null
    private var pendingRequest2: LoadMarketData? = null
    private val loadJob: CompletableJob = SupervisorJob()

    private val cursorTracker = KlineLiveTracker()
    private val apiByFreq = mapOf(
        KLINE_FREQ to KlineLiveTracker(),
        KlineFreq.W to KlineLiveTracker(),
    )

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

}
