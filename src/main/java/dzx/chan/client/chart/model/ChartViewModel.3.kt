package dzx.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dzx.chan.client.api.data.KlineRequest
import trading.chan.client.chart.coordinate.KlineCoordinate
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate
import dzx.chan.client.chart.enum.FreqTopics
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.AppDispatchers
import dzx.chan.client.model.QuoteData
import app.chan.client.util.JsonConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Stable
class ChartViewModel : ViewModel() {

    /**
     * When non-null, weekly and monthly quotes are routed like daily ones in HandleMqttMsg.
     */
    private val limit: Int?
    private val mutableState: MutableStateFlow<StandardChartState>
    val state: StateFlow<StandardChartState>
    private val sequenceState: MutableStateFlow<Long>
    /**
     * Incremented on every resetSubscription and stamped onto queued MQTT items.
     */
    private val cacheVersion: MutableStateFlow<Long>
    private var sequence: Long = 0L
    private var activeRequest: Pair<Long, ChartSnapshotInputs>? = null
    private var refreshJob: Job? = null
    private var calcJob: Job? = null
    private var pendingRequest2: ChartAction.LoadMarketData? = null
    private val requestChannel: Channel<ChartAction.HandleMqttMsg>
    private val latestSlot: BoundedEntryQueue<Pair<Long, ChartAction.HandleMqttMsg>>
    private val refreshChannel: Channel<Unit>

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
                    requestChannel.trySend(action)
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
                refreshChannel.trySend(Unit)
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
}
