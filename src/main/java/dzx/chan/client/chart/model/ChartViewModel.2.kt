package dzx.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import co.touchlab.kermit.Logger
import chan.client.api.KlineLiveTracker
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.FreqTopics
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import dzx.chan.client.telemetry.EventValidator
import dzx.chan.client.telemetry.PerfEvent
import dzx.chan.client.model.Security
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Stable
class ChartViewModel(
    private val limit: Int?,
    private val includeDerived: Boolean,
) : ViewModel() {

    private val logger = Logger.withTag("ChartViewModel")

    private val _state = MutableStateFlow(StandardChartState())
    val state: StateFlow<StandardChartState> = _state.asStateFlow()

    private val engineLazy: Lazy<ChanCalculationEngine> = lazy {
        ChanCalculationEngine()
    }

    private val accessVersion = MutableStateFlow(0L)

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

}
