/*
 * Keeps the title bar's view of the current security, including favorite flag, layout toggles,
 * adjustment type and latest price, in one StateFlow. Chart actions enter through handleAction,
 * and security changes go to refreshSecurity. Members get prices only from MQTT quote pushes,
 * which onQuotePush stores per topic. Other users get a one-off fetch of the latest price, cached
 * per history key, day and security. Account or membership changes clear both stores and refresh
 * the security that is shown.
 */
package dzx.chan.client.screen.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import app.chan.client.AppDispatchers
import app.chan.client.GlobalViewModel
import chan.client.api.HistoryFilter
import chan.client.api.LatestPriceSupport
import chan.client.api.SecurityRepository
import dzx.chan.client.api.data.SecurityLatestPriceResponse
import dzx.chan.client.api.data.TimeShareSnapshotRequest
import dzx.chan.client.model.QuoteData
import dzx.chan.client.model.Security
import dzx.chan.client.mqtt.MqttManager
import dzx.chan.client.mqtt.MqttMessage2
import app.chan.client.util.JsonConfig
import app.chan.client.util.LogHolder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 标题栏 ViewModel - 管理收藏状态、最新价刷新与标题栏交互
 */
class FavoriteViewModel(
    private val api: SecurityRepository = SecurityRepository(),
) : ViewModel() {
    val logger: Logger = LogHolder.create("FavoriteViewModel")
    /**
     * Takes the adjustment type from the global state once at construction; the collector in init
     * keeps it in step afterwards.
     */
    private val _uiState = MutableStateFlow(FavoriteState(adjustmentType = GlobalViewModel.stateFlow.value.primaryChartConfig.adjustmentType))
    val uiState: StateFlow<FavoriteState> = _uiState.asStateFlow()
    /**
     * Holds the newest decoded quote for each MQTT topic, including topics for securities that are
     * not shown. This lets a later security switch pick up a value at once.
     */
    private val quotes = MutableStateFlow<Map<String, QuoteData>>(emptyMap())
    private var refreshJob: Job? = null
    /**
     * Its key is built from the history key, today, the security type and the code. Entries are
     * only removed by clear(), on an account or membership change and on Reset.
     */
    private val priceCache = LinkedHashMap<String, SecurityLatestPriceResponse>()

    init {
        // 账号或会员状态变化后清空缓存并重新刷新当前证券
        viewModelScope.launch {
            // drop(1) skips the value the StateFlow replays on collect, so the caches are cleared
            // only on a real change of account, member level or member status.
            GlobalViewModel.stateFlow.map { Triple(it.account, it.memberLevel, it.memberStatus) }.distinctUntilChanged().drop(1).collect {
                quotes.value = emptyMap()
                priceCache.clear()
                uiState.value.security?.let { refreshSecurity(it) }
            }
        }
        // A chart config taken from the server (at sign-in too) may bring another adjustment: the title bar and the loads follow it.
        viewModelScope.launch {
            GlobalViewModel.stateFlow.map { it.primaryChartConfig.adjustmentType }.distinctUntilChanged().collect { adjustmentType ->
                _uiState.update { it.copy(adjustmentType = adjustmentType) }
            }
        }
        // Decoding happens on the default dispatcher, not on the main thread.
        viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            MqttManager.messages.collect { message ->
                try {
                    onQuotePush(message)
                } catch (e: CancellationException) {
                    // Rethrowing cancellation lets the collection end with viewModelScope. Any
                    // other failure is logged, and collection goes on with the next message.
                    throw e
                } catch (e: Exception) {
                    logger.e(e) { "标题栏处理实时报价失败，topic=${message.topic}" }
                }
            }
        }
    }

    private fun refreshSecurity(security: Security) {
        // Only one price fetch runs at a time, so switching securities drops the earlier request.
        refreshJob?.cancel()
        // 会员有效时只依赖 MQTT 实时报价，不再额外拉接口覆盖最新价。
        if (GlobalViewModel.hasActiveMembership) {
            // The stored quote may be null here, in which case withQuote receives null.
            _uiState.update { it.copy(security = security.withQuote(quotes.value[security.subscribeQuoteTopic])) }
            return
        }
        val historyKey = HistoryFilter.cacheKey()
        val cacheKey = "$historyKey|${HistoryFilter.today()}|${security.type}|${security.code}"
        // Shows the cached price, if any, right away while the fetch is running.
        _uiState.update { it.copy(security = LatestPriceSupport.withLatestPrice(security, priceCache[cacheKey])) }
        refreshJob = viewModelScope.launch {
            // A failed or empty fetch leaves the state as it is, with no retry.
            val latest = api.fetchLatestPrice(TimeShareSnapshotRequest(security.code, security.type)).getOrNull() ?: return@launch
            // If the history filter changed during the fetch, the result belongs to the older key,
            // so it is neither cached nor shown.
            if (historyKey != HistoryFilter.cacheKey()) return@launch
            priceCache[cacheKey] = latest
            _uiState.update { state ->
                val currentSecurity = state.security
                // The user may have moved to another security before the response came back, so
                // the result is only applied if the same security is still shown.
                if (currentSecurity?.isSame(security) != true) state
                else state.copy(security = LatestPriceSupport.withLatestPrice(security, latest))
            }
        }
    }

    fun handleAction(action: ChartAction) {
        when (action) {
            ChartAction.Reset -> {
                // Cancelling first stops an in-flight fetch from writing a price after the
                // defaults are restored.
                refreshJob?.cancel()
                priceCache.clear()
                quotes.value = emptyMap()
                _uiState.update { it.withDefaults() }
            }
            is ChartAction.Clear -> _uiState.update { it.copy(isLeftCollapsed = !it.isLeftCollapsed) }
            is ChartAction.FavoritesAddChange -> _uiState.update { it.copy(addedToFavorites = action.addedToFavorites) }
            is ChartAction.SecurityChange -> refreshSecurity(action.security)
            is ChartAction.ChartFavoritesToggle -> _uiState.update { it.copy(addedToFavorites = action.add) }
            is ChartAction.MarketDataLoaded -> {
                // The adjustment from the notice is set before the refresh, so both reach the
                // state together.
                _uiState.update { it.copy(adjustmentType = action.marketDataLoadedNotice.adjustmentType) }
                refreshSecurity(action.marketDataLoadedNotice.security)
            }
            is ChartAction.KlineFreqChange -> _uiState.update { it.copy(klineFreq = action.klineFreq) }
            is ChartAction.ChartModeChange -> _uiState.update { it.copy(chartMode = action.chartMode) }
            is ChartAction.LayoutWindowTypeChange -> _uiState.update { it.copy(layoutWindowType = action.layoutWindowType) }
            is ChartAction.IntervalCleanBtnVisibleChange -> _uiState.update { it.copy(intervalCleanBtnVisible = action.visible) }
            is ChartAction.SecurityPriceChange -> {
                // Only members take prices from here; for other users the fetched price stays in
                // charge.
                if (!GlobalViewModel.hasActiveMembership) return
                _uiState.update { state ->
                    state.copy(security = state.security?.copy(latestPrice = action.latestPrice, change = action.change, pctChg = action.pctChg))
                }
            }
        }
    }

    private fun onQuotePush(message: MqttMessage2) {
        // 会员无效时不处理实时行情。
        if (!GlobalViewModel.hasActiveMembership) return
        // Every other topic is ignored.
        if (!message.topic.endsWith("/quote")) return
        val result = runCatching {
            JsonConfig.json.decodeFromString(QuoteData.serializer(), message.payload.decodeToString())
        }
        result.exceptionOrNull()?.let { error ->
            logger.e(error) { "标题栏实时报价解析失败，topic=${message.topic}" }
        }
        val data = result.getOrNull() ?: return
        // A quote with fewer than 7 volume entries is logged and dropped without being stored.
        if (data.volumes.size < 7) {
            logger.e { "忽略字段数量不足的标题栏实时报价，topic=${message.topic}" }
            return
        }
        val previous = quotes.value[message.topic]
        // A quote with an older time is dropped. A quote with an equal time still replaces the
        // stored one.
        if (previous != null && data.time < previous.time) {
            // 过期行情不能覆盖当前最新值
            return
        }
        // The quote is stored even when its topic is not the shown security's topic.
        quotes.update { it + (message.topic to data) }
        _uiState.update { state ->
            if (state.security?.subscribeQuoteTopic != message.topic) state
            else state.copy(
                security = state.security.copy(latestPrice = data.close, change = data.change, pctChg = data.changeAmount)
            )
        }
    }

}
