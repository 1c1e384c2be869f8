/*
 * Holds the time-share chart state in one StateFlow, replaced as a whole on each change.
 * loadSecurity and reload cancel the running job and bump updateCounter, then fetch. fetch applies
 * its result only if the counter is unchanged, so a slower, superseded request is dropped.
 * checkForUpdate fetches with the current counter and merges into the shown snapshot.
 * handleRealtimeMessage updates the latest quote or the minute bars while the binder is active.
 * Every snapshot change goes through withSnapshot, which rebuilds points and MarketData lists from
 * the snapshot and quote.
 */
package dzx.chan.client.chart.timeshare

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chan.client.AppDispatchers
import app.chan.client.GlobalViewModel
import app.chan.client.chart.model.ChinaTimes
import app.chan.client.chart.model.MarketData
import app.chan.client.util.JsonConfig
import app.chan.client.util.LogHolder
import chan.client.api.HistoryFilter
import chan.client.api.SecurityRepository
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.TimeShareBar
import dzx.chan.client.api.data.TimeShareSnapshotRequest
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.model.QuoteData
import dzx.chan.client.model.Security
import dzx.chan.client.mqtt.MqttManager
import dzx.chan.client.mqtt.MqttMessage2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 分时图视图模型：取分时快照，并以行情与1分钟K线 Topic 实时更新。
 *
 * 实时行情仅在 [realtimeAllowed] 且会员有效时订阅与处理。
 */
@Stable
class ChartBinder(
    private val apiRepository: SecurityRepository,
    private val realtimeAllowed: Boolean = true,
) : ViewModel() {
    internal val logger = LogHolder.logger("ChartBinder")
    /**
     * Only this class's members write here; readers see the read-only state.
     */
    internal val _timeShareState = MutableStateFlow(TimeShareState())
    val state: StateFlow<TimeShareState> = _timeShareState.asStateFlow()

    internal val ownerTag = "timeshare-${System.identityHashCode(this)}"
    /**
     * handleRealtimeMessage ignores every message while this is null.
     */
    internal var currentSecurity: Security? = null
    internal var securityJob: Job? = null
    // Each load takes a new value; a result is applied only while its value is still current.
    internal var updateCounter = 0
    // True while a chart shows this binder, from loadSecurity until release.
    internal val enabledState = MutableStateFlow(false)
    /**
     * All three must hold: realtime allowed at construction, a chart attached, and an active
     * membership.
     */
    internal val isActive: Boolean get() = realtimeAllowed && enabledState.value && GlobalViewModel.hasActiveMembership

    // The snapshot last received from the server, so a later fetch only overwrites bars it changed.
    private var fetchedSnapshot: TimeShareSnapshotResponse? = null
    /**
     * Decides when a quote from a later trading day should trigger a full reload; see
     * handleRealtimeMessage.
     */
    private val dayGate = ThrottleGate()

    init {
        // Collects MQTT messages for the whole life of viewModelScope, even while the binder is
        // disabled. isActive filters them later.
        viewModelScope.launch { MqttManager.messages.collect(TopicCollector(this@ChartBinder)) }
        // A change of account or membership reloads the security; the first state is the current one.
        viewModelScope.launch {
            TripleMapFlow(GlobalViewModel.stateFlow).distinctUntilChanged().drop(1).collect(SecurityUpdateCollector(this@ChartBinder))
        }
    }

    /**
     * Order matters here. The counter is bumped before the new job starts, so a fetch still
     * running for an older load fails the check in fetch and is discarded.
     */
    fun loadSecurity(security: Security, warmupCount: Int, forceRefresh: Boolean = false) {
        enabledState.value = true
        securityJob?.cancel()
        val counter = ++updateCounter
        val previous = _timeShareState.value
        // The same security keeps its chart while it reloads; another one starts empty.
        val base = if (previous.security?.isSame(security) == true) previous else TimeShareState()
        // Loading is on and any error is cleared. A reload of the same security keeps its old
        // points on screen meanwhile.
        _timeShareState.value = base.copy(security = security, indicatorWarmupCount = warmupCount, isLoading = true, errorMessage = null)
        securityJob = viewModelScope.launch {
            // Resubscribing and fetching run in one job, so a later loadSecurity or release
            // cancels both.
            ResubscribeTopicsLambda(this@ChartBinder, security)(this)
            fetch(security, warmupCount, forceRefresh, counter, merge = false)
        }
    }

    /** Fetches the current security again, bypassing the shared load. */
    suspend fun reload(): Boolean {
        // Returns false when no security was ever loaded. Unlike loadSecurity, this runs in the
        // caller's coroutine and does not resubscribe. It still cancels securityJob and bumps the
        // counter, so any in-flight load is discarded.
        val current = _timeShareState.value
        val security = current.security ?: return false
        securityJob?.cancel()
        val counter = ++updateCounter
        _timeShareState.value = current.copy(isLoading = true, errorMessage = null)
        return fetch(security, current.indicatorWarmupCount, forceRefresh = true, counter, merge = false)
    }

    /** Fetches the snapshot and merges it into the chart shown. */
    suspend fun checkForUpdate(): Boolean {
        val current = _timeShareState.value
        val security = current.security ?: return false
        // The counter is not bumped. If a load or reload starts while this waits, the check in
        // fetch drops the result and returns false.
        return fetch(security, current.indicatorWarmupCount, forceRefresh = false, updateCounter, merge = true)
    }

    fun release() {
        // Disabling first makes isActive false at once, so later realtime messages are ignored.
        enabledState.value = false
        securityJob?.cancel()
        securityJob = null
        // Runs in its own scope, so the topics are released after the view model's scope is gone.
        CoroutineScope(SupervisorJob() + AppDispatchers.defaultDispatcher).launch {
            SubscribeTopicsLambda(this@ChartBinder)(this)
        }
    }

    override fun onCleared() {
        // Clearing the view model releases the subscriptions the same way a chart detaching does.
        release()
    }

    /**
     * Returns false when superseded. Returns true when a snapshot was applied. A null snapshot
     * returns whether the request itself succeeded.
     */
    private suspend fun fetch(security: Security, warmupCount: Int, forceRefresh: Boolean, counter: Int, merge: Boolean): Boolean {
        val request = TimeShareSnapshotRequest(code = security.code, type = security.type, warmupCount = warmupCount)
        val result = try {
            withContext(AppDispatchers.ioDispatcher) {
                // mapCatching turns an exception from the warmup step into a failed Result as
                // well. The K-line request asks for at most 1500 1-minute records without writing
                // to disk; a failed one passes null to withWarmupBars.
                apiRepository.fetchTimeShare(request, forceRefresh).mapCatching { fetched ->
                    // Warmup bars the snapshot lacks are taken from the 1-minute K-line.
                    if (fetched == null || warmupCount <= 0 || fetched.supportsWarmup(warmupCount)) fetched
                    else fetched.withWarmupBars(
                        apiRepository.fetchKline(null, KlineRequest(security.code, security.type, KlineFreq.MINUTE1, AdjustmentType.NONE, maxRecords = 1500), needKline = true, writeToDisk = false).getOrNull(),
                        warmupCount,
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown instead of being recorded as a load failure. A cancelled
            // job leaves the state untouched.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        // The counter is checked after the network wait, before reading the state, so a newer
        // load's state is never overwritten.
        if (counter != updateCounter) return false
        val current = _timeShareState.value
        val checkedAt = ChinaTimes.nowLocal()
        val fetched = result.getOrNull()
        // A successful null result clears loading with no error message. A failure stores the
        // exception message, or a fallback text when it has none.
        if (fetched == null) {
            result.exceptionOrNull()?.let { logger.w(it) { "分时快照加载失败：type=${security.type.name}, code=${security.code}" } }
            _timeShareState.value = current.copy(isLoading = false, snapshotCheckedAt = checkedAt, errorMessage = result.exceptionOrNull()?.let { it.message ?: "分时快照加载失败" })
            return result.isSuccess
        }
        val shown = current.snapshot
        // A merge needs a snapshot already shown; otherwise the result is treated as a full load.
        // asOf and validUntil always come from the new fetch.
        val snapshot = if (merge && shown != null) {
            mergeSnapshots(shown, fetched, fetchedSnapshot).copy(asOf = fetched.asOf, validUntil = fetched.validUntil)
        } else if (fetched.tradeDate == HistoryFilter.today().toString()) {
            // Only today's snapshot goes through correctPreClose, as in the favorites list; past days are used as returned.
            fetched.correctPreClose(security)
        } else {
            fetched
        }
        // The raw server response is kept, not the merged or corrected snapshot, so the next merge
        // compares against what the server last sent.
        fetchedSnapshot = fetched
        // The latest quote is kept across the fetch, and the points are rebuilt from the new
        // snapshot plus that quote.
        _timeShareState.value = current.withSnapshot(snapshot, current.latestQuote).copy(isLoading = false, snapshotCheckedAt = checkedAt, errorMessage = null)
        return true
    }

    /**
     * Guards run in order: a current security, active state, a topic this security subscribes to,
     * a loaded snapshot, and no load in progress for the same security.
     */
    internal suspend fun handleRealtimeMessage(message: MqttMessage2) {
        val security = currentSecurity ?: return
        if (!isActive || !security.isSubscribeTopic(message.topic)) return
        val current = _timeShareState.value
        val snapshot = current.snapshot ?: return
        if (current.isLoading || current.security?.isSame(security) != true) return
        val quote = JsonConfig.json.decodeFromString<QuoteData>(message.payload.decodeToString())
        // 行情数据至少需要 7 个数值字段
        if (quote.volumes.size < 7) return
        // The quote time is read as epoch seconds and converted to China local time, so the date
        // can be compared with the snapshot's trade date.
        val time = quote.time.asEpochSecondsToChinaLocal()
        val minuteTopic = message.topic == security.getSubscribeFreqTopic(KlineFreq.MINUTE1)
        // A quote from a later trading day reloads the snapshot, once per 30 s for that day.
        if (dayGate.shouldEmit(security.subscribeQuoteTopic, snapshot.tradeDate, time, minuteTopic, isResub = false)) {
            // loadSecurity launches its own job and returns at once; this message is not applied.
            loadSecurity(security, current.indicatorWarmupCount, forceRefresh = true)
            return
        }
        // Quotes for any other day than the snapshot's trade date are dropped.
        if (time.date.toString() != snapshot.tradeDate) return
        // A plain quote only replaces latestQuote and rebuilds the points; the bars stay as they
        // are.
        if (!minuteTopic) {
            _timeShareState.value = current.withSnapshot(snapshot, quote)
            return
        }
        // The time keeps its first 5 characters, the hours and minutes. quote.volume is multiplied
        // by 100 for volumeShares.
        val bar = TimeShareBar(
            date = time.date.toString(),
            time = time.time.toString().take(5),
            open = quote.open,
            close = quote.close,
            high = quote.high,
            low = quote.low,
            volumeShares = quote.volume * 100.0,
            amountYuan = quote.amount,
        )
        // A finished minute joins the bars; an unfinished one is the current bar.
        val finished = quote.finished != false
        // Only the new bar is merged into the shown snapshot, with no previous fetch to compare
        // against. latestQuote is left unchanged.
        val incoming = snapshot.copy(bars = if (finished) listOf(bar) else emptyList(), currentBar = if (finished) null else bar)
        _timeShareState.value = current.withSnapshot(mergeSnapshots(snapshot, incoming, null), current.latestQuote)
    }

    /**
     * Leaves the state unchanged when it has no security, since building points needs the security
     * type.
     */
    private fun TimeShareState.withSnapshot(snapshot: TimeShareSnapshotResponse, quote: QuoteData?): TimeShareState {
        val type = security?.type ?: return this
        val points = TimeShareBuilder2.buildPoints(snapshot, type, quote)
        return copy(
            snapshot = snapshot,
            points = points,
            markets = points.map { marketData("${it.date} ${it.time}", it.open, it.close, it.high, it.low, it.volumeShares, it.amountYuan) },
            indicatorWarmupMarkets = snapshot.warmupBars.map { marketData("${it.date} ${it.time}", it.open, it.close, it.high, it.low, it.volumeShares, it.amountYuan) },
            latestQuote = quote,
        )
    }

    /**
     * Every MarketData gets nine values: 1.0, open, close, high, low, volume, amount, then two
     * zeros. Chart bars and warmup bars share this layout.
     */
    private fun marketData(time: String, open: Double, close: Double, high: Double, low: Double, volume: Double, amount: Double) =
        MarketData(time, listOf(1.0, open, close, high, low, volume, amount, 0.0, 0.0))
}
