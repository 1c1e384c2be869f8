/*
 * Holds the backtest screen's state as one BacktestUiState in a MutableStateFlow, and every action
 * rewrites it through update and copy. Global state is collected through StateCollector.
 * resetStateOf cancels running work and bumps a request version. Each coroutine captures the
 * account and version when it starts and drops its result if either has changed. A run flows from
 * the form through toParams, K-line loading and conversion, and the kernel on the default
 * dispatcher, then the record is saved on the IO dispatcher and put first in the list. Playback
 * moves playbackIndex across the selected result's markets.
 */
package quant.chan.client.screen.backtest

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chan.client.AppDispatchers
import app.chan.client.GlobalViewModel
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.model.MarketData
import app.chan.client.util.toKernelPrimaryConfig
import app.chan.client.util.toKernelSecondaryConfig
import chan.client.api.BacktestRepository
import chan.client.api.FavoriteRepository
import chan.client.api.SecurityRepository
import chan.kernel.ChanEngineMode
import chan.kernel.KernelBacktestConfig
import chan.kernel.KernelBacktestLevel
import chan.kernel.KernelBacktestRunner
import chan.kernel.LevelScope
import chan.kernel.MarketData as KernelMarketData
import chan.kernel.SourceScope
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.model.Security
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.context.GlobalContext
import kotlin.time.Clock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * The backtest screen's state: the parameter form, the security choices (membership-filtered), the
 * per-account record list kept on the server, the client-side run through the kernel, and playback
 * of the selected record. Records belong to the signed-in account; [activeRecordId] holds that
 * account (see [StateCollector]).
 */
class BacktestViewModel(
    private val apiRepository: SecurityRepository,
    val backtestRepository: BacktestRepository,
    val favoriteRepository: FavoriteRepository = GlobalContext.get().get(),
) : ViewModel() {
    /**
     * Another name for apiRepository; loadKline fetches K-lines through it.
     */
    val klineRepository: SecurityRepository get() = apiRepository

    val stateFlow = MutableStateFlow(BacktestUiState())
    /**
     * The same flow object as stateFlow, so callers can also write to it directly.
     */
    val uiState: MutableStateFlow<BacktestUiState> get() = stateFlow

    /**
     * Only resetStateOf increments it, so a captured value stays equal until the next reset.
     */
    private val requestVersionState = MutableStateFlow(0L)

    /** Moves on every account change, so results of older requests are dropped. */
    val requestVersion: StateFlow<Long> = requestVersionState.asStateFlow()

    /** The account whose records are shown; null while signed out. */
    var activeRecordId: String? = null
    /**
     * runBacktest checks this to ignore a second run while one is active, and resetStateOf cancels
     * it.
     */
    var backtestJob: Job? = null
    private var playbackJob: Job? = null
    /**
     * Only the latest beginLoadOf job is kept here, so resetStateOf cancels just that one.
     */
    private var loadJob: Job? = null

    init {
        // Collection lasts as long as viewModelScope, so global state changes reach this view
        // model until it is cleared.
        viewModelScope.launch { GlobalViewModel.stateFlow.collect(StateCollector(this@BacktestViewModel)) }
    }

    /** Drops everything of the previous account except the form. */
    fun resetStateOf() {
        // Record refreshes, detail fetches and deletions are not kept as jobs, so the version bump
        // below is what makes them drop their results.
        backtestJob?.cancel()
        playbackJob?.cancel()
        loadJob?.cancel()
        requestVersionState.update { it + 1 }
        stateFlow.value = copyWithoutRecords(stateFlow.value)
    }

    /** Loads the security list and the favorites the security choice is limited to. */
    fun beginLoadOf() {
        // Without an account nothing starts and the loading flags keep their old values.
        val account = activeRecordId ?: return
        val version = requestVersion.value
        stateFlow.update { it.copy(loadingSecurities = true, loadingFavoriteSecurities = true, favoriteSecuritiesError = null) }
        loadJob = viewModelScope.launch {
            // Favorites load in a child coroutine, in parallel with the securities; because it is
            // a child of loadJob, cancelling loadJob cancels it too.
            launch { FavoriteRefresher(account, version, this@BacktestViewModel)(this) }
            val securities = withContext(AppDispatchers.ioDispatcher) { LoadSecuritiesLambda(this@BacktestViewModel).runSuspend(this) }
            // A stale result is dropped and loadingSecurities is left as it was.
            if (account != activeRecordId || version != requestVersion.value) return@launch
            // A null list from the loader shows as an empty list.
            stateFlow.update { it.copy(securities = securities.orEmpty(), loadingSecurities = false) }
        }
    }

    /**
     * The caller passes the account and version the request belongs to; the launch is not stored,
     * so only the check after the call guards it.
     */
    fun refreshRecords(account: String, version: Long) {
        stateFlow.update { it.copy(refreshingRecords = true) }
        viewModelScope.launch {
            val result = withContext(AppDispatchers.ioDispatcher) { backtestRepository.listRecordSummaries() }
            // A result for another account or an older request is dropped.
            if (account != activeRecordId || version != requestVersion.value) return@launch
            stateFlow.update { state ->
                result.fold(
                    onSuccess = { records ->
                        val selected = state.selectedRecordId?.takeIf { id -> records.any { it.id == id } }
                        state.copy(records = records, selectedRecordId = selected, refreshingRecords = false)
                    },
                    onFailure = { e -> state.copy(refreshingRecords = false, message = e.message ?: "回测记录加载失败") },
                )
            }
        }
    }

    /**
     * MutableStateFlow.update may retry under contention, so transform may be called more than
     * once and should have no side effects.
     */
    fun updateForm(transform: (BacktestFormState) -> BacktestFormState) {
        stateFlow.update { it.copy(form = transform(it.form)) }
    }

    fun selectSecurity(security: Security) {
        updateForm { it.copy(code = security.code, securityName = security.name, securityType = security.type) }
    }

    /** Takes the chart settings of the favorites (自选) chart, keeping this form's calculation engine. */
    fun restoreChartConfigFromFavorite() {
        // Reads the global chart configs once, at call time.
        val global = GlobalViewModel.stateFlow.value
        updateForm { form ->
            val restored = BacktestChartConfig.fromChartConfig(global.primaryChartConfig, global.secondaryChartConfig)
            // Only the calculation engine comes from the current form; every other chart setting
            // comes from the favorites chart.
            form.copy(chartConfig = restored.copy(primary = restored.primary.copy(calculationEngine = form.chartConfig.primary.calculationEngine)))
        }
    }

    fun updateCalculationProgress(progress: Double) {
        stateFlow.update { it.copy(calculationProgress = progress) }
    }

    /** Keeps the bars whose date lies within the params' dates; an empty date leaves that side open. */
    fun filterByDate(bars: List<MarketData>, params: BacktestParams): List<MarketData> {
        // A blank date counts as absent, so that side of the range is left open.
        val start = params.startDate?.takeIf { it.isNotBlank() }
        val end = params.endDate?.takeIf { it.isNotBlank() }
        // Dates are compared as strings, first ten characters of the bar time against the param,
        // so both need the same zero-padded form. Both bounds are inclusive: a bar whose prefix
        // equals endDate is kept.
        return bars.filter { bar ->
            val date = bar.time.take(10)
            (start == null || date >= start) && (end == null || date <= end)
        }
    }

    /**
     * Runs the kernel over [bars] (the backtest level) and the lower levels in [barsByFreq], which
     * confirm 1B/1S when the divergence scope asks for them.
     */
    fun executeBacktest(
        bars: List<MarketData>,
        barsByFreq: Map<KlineFreq, List<MarketData>>,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        params: BacktestParams,
        name: String,
        onProgress: (Double) -> Unit,
    ): BacktestResult {
        // Walks from the backtest level down to one minute. The backtest level uses bars and lower
        // levels come from barsByFreq; a level missing from the map is skipped by mapNotNull.
        val levels = params.freq.confirmationChainToMinute1().mapNotNull { freq ->
            (if (freq == params.freq) bars else barsByFreq[freq])
                ?.let { level -> KernelBacktestLevel(freq.code, level.map { KernelMarketData(time = it.time, values = it.values, chanMarketData = null) }) }
        }
        // Client enums are mapped to kernel enums by name with valueOf, which throws
        // IllegalArgumentException if a name has no match.
        val result = KernelBacktestRunner.run(
            levels,
            primaryConfig.toKernelPrimaryConfig(),
            secondaryConfig.toKernelSecondaryConfig(),
            LevelScope.valueOf(primaryConfig.buy1DivergenceConfirmationScope.name),
            LevelScope.valueOf(primaryConfig.sell1DivergenceConfirmationScope.name),
            KernelBacktestConfig(
                initialCash = params.initialCash,
                feeRate = params.feeRate,
                slippageRate = params.slippageRate,
                buy1CashRatio = params.buy1CashRatio,
                buy2CashRatio = params.buy2CashRatio,
                buy3CashRatio = params.buy3CashRatio,
                sell1PositionRatio = params.sell1PositionRatio,
                sell2PositionRatio = params.sell2PositionRatio,
                sell3PositionRatio = params.sell3PositionRatio,
                sourceScope = SourceScope.valueOf(params.sourceScope.name),
            ),
            onProgress,
            ChanEngineMode.valueOf(primaryConfig.calculationEngine.name),
        )
        // Copies the kernel's summary, curve, trades and snapshots into client types field by
        // field.
        val summary = result.summary
        return BacktestResult(
            securityName = name,
            params = params,
            markets = result.markets.map { MarketData(it.time, it.values) },
            tradePointSnapshots = result.tradePointSnapshots.map { point ->
                BacktestTradePointSnapshot(
                    type = point.type,
                    structuralIndex = point.structuralIndex,
                    pivotIndex = point.pivotIndex,
                    divergenceTypes = point.divergenceTypes,
                    finished = point.finished,
                    source = point.source,
                    confirmedAtIndex = point.confirmedAtIndex,
                    actionableAtIndex = point.actionableAtIndex,
                    actionableAtTime = point.actionableAtTime,
                    actionablePrice = point.actionablePrice,
                    confirmationLevelId = point.confirmationLevelId,
                    confirmationScope = DivergenceConfirmationScope.valueOf(point.confirmationScope.name),
                    signalId = point.signalId,
                )
            },
            summary = BacktestSummary(
                summary.initialCash, summary.finalEquity, summary.totalReturn, summary.annualizedReturn,
                summary.maxDrawdown, summary.tradeCount, summary.winRate, summary.profitFactor,
            ),
            equityCurve = result.equityCurve.map { BacktestEquityPoint(it.index, it.time, it.equity) },
            trades = result.trades.map {
                // Arguments are positional, so their order must follow BacktestTrade's
                // constructor.
                BacktestTrade(
                    it.sequence, it.index, it.time, it.direction, it.signal, it.quantity, it.price, it.amount,
                    it.currentReturnRate, it.currentProfit, it.positionShares, it.positionMarketValue,
                    it.cashBalance, it.totalAssets, it.realizedProfit,
                )
            },
        )
    }

    /**
     * Runs the form as a new record: login and the member level's record limit are checked first
     * (FREE has none), then the K-lines are read, the kernel runs off the main thread and the record
     * is saved to the server.
     */
    @OptIn(ExperimentalUuidApi::class)
    fun runBacktest() {
        // A run that is still active makes this call a no-op.
        if (backtestJob?.isActive == true) return
        val account = activeRecordId
        // Without an account or login, the run stops here with a message.
        if (account == null || !GlobalViewModel.isLoggedIn) {
            stateFlow.update { it.copy(message = "请先登录后使用回测") }
            GlobalViewModel.setBusy(true)
            return
        }
        val level = GlobalViewModel.effectiveMemberLevel
        val state = stateFlow.value
        // The check uses records already listed. With a limit of 10 and 10 records the run is
        // refused, and with 9 it goes ahead.
        if (state.records.size >= level.backtestRecordLimit) {
            stateFlow.update {
                it.copy(message = "当前会员回测记录上限为 ${level.backtestRecordLimit} 条，请删除部分记录或升级为有效 VIP/SVIP 用户")
            }
            return
        }
        // The security must pass the member filter, which also takes the loaded favorites into
        // account.
        if (!MemberSecurityFilter.isSecurityAllowed(level, state.form.securityType, state.form.code, state.favoriteSecurities)) {
            stateFlow.update { it.copy(message = MemberSecurityFilter.getUpgradeHint(level)) }
            return
        }
        // toParams throws with the text to show; return inside getOrElse leaves runBacktest
        // itself, since getOrElse is inline.
        val params = runCatching { state.form.toParams() }.getOrElse { e ->
            stateFlow.update { it.copy(message = e.message) }
            return
        }
        // Captured before launching, so a reset during the run makes its results stale.
        val version = requestVersion.value
        // Stops playback of the old result before loading starts.
        stopPlayback()
        stateFlow.update { it.copy(loading = true, calculationProgress = 0.0, message = null, showParamDialog = false) }
        backtestJob = viewModelScope.launch {
            try {
                val primary = params.chartConfig.toPrimaryChartConfig(params)
                val secondary = params.chartConfig.toSecondaryChartConfig()
                val name = state.form.securityName
                // K-line conversion and the kernel run on the default dispatcher, not the main
                // thread.
                val record = withContext(AppDispatchers.defaultDispatcher) {
                    // A security with no cached or fetched K-lines ends the run here, through the
                    // generic catch below.
                    val response = loadKline(params, this) ?: throw IllegalStateException("K线数据加载失败")
                    val bars = KlineMarketDataConverter(this@BacktestViewModel, response, params)()
                    // Lower levels are loaded only when a buy-1 or sell-1 confirmation scope
                    // reaches beyond the current level.
                    val barsByFreq = if (primary.buy1DivergenceConfirmationScope == DivergenceConfirmationScope.CURRENT_LEVEL &&
                        primary.sell1DivergenceConfirmationScope == DivergenceConfirmationScope.CURRENT_LEVEL
                    ) {
                        emptyMap()
                    } else {
                        // drop(1) skips the backtest level, which is already in bars. A lower
                        // level that fails to load is left out of the map, and executeBacktest
                        // then skips it.
                        params.freq.confirmationChainToMinute1().drop(1).mapNotNull { freq ->
                            loadKline(params.copy(freq = freq), this)?.let { lower ->
                                freq to KlineMarketDataConverter(this@BacktestViewModel, lower, params.copy(freq = freq))()
                            }
                        }.toMap()
                    }
                    val result = BacktestRunner(this@BacktestViewModel, bars, barsByFreq, primary, secondary, params, response.copy(name = name))()
                    // A fresh random UUID identifies the record, and the actual start and end come
                    // from the first and last market of the result.
                    BacktestRunRecord(
                        id = Uuid.random().toString(),
                        strategyName = "$name ${params.freq.description}",
                        createdAt = Clock.System.now().toString(),
                        result = result,
                        actualStartDate = result.markets.firstOrNull()?.time,
                        actualEndDate = result.markets.lastOrNull()?.time,
                    )
                }
                // A run that ends after an account change or reset is neither saved nor shown.
                if (account != activeRecordId || version != requestVersion.value) return@launch
                val saved = withContext(AppDispatchers.ioDispatcher) { backtestRepository.saveRecord(record) }
                // Checked again because saving suspends, and a reset may happen while it runs.
                if (account != activeRecordId || version != requestVersion.value) return@launch
                stateFlow.update {
                    // The record is prepended even if saving failed; in that case only the message
                    // differs.
                    it.copy(
                        loading = false,
                        records = listOf(record) + it.records,
                        selectedRecordId = record.id,
                        result = record.result,
                        playbackIndex = record.result.markets.size,
                        message = saved.exceptionOrNull()?.let { e -> "回测完成，但记录保存失败：${e.message}" } ?: "回测完成",
                    )
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // CancellationException is an Exception, so it is rethrown here to keep the
                // generic catch from swallowing cancellation.
                throw e
            } catch (e: Exception) {
                // Only the version is compared, and a stale failure leaves the state untouched.
                if (version == requestVersion.value) stateFlow.update { it.copy(loading = false, message = e.message ?: "回测失败") }
            }
        }
    }

    /** The cached K-lines of the params' security and level, brought up to date from the server as the chart does. */
    private suspend fun loadKline(params: BacktestParams, scope: CoroutineScope): KlineResponse? {
        // Reads the cache first. If the server fetch fails the cached data is returned, and if
        // both are missing the result is null.
        val cached = FetchKlineLambda(params).runSuspend(scope)
        return klineRepository.fetchKline(cached, KlineRequest(params.code, params.securityType, params.freq, params.adjustmentType)).getOrNull() ?: cached
    }

    /** Shows a record; its detail (the full result) is fetched the first time. */
    fun selectRecord(id: String) {
        // Any playback of the previous record stops before switching.
        stopPlayback()
        val record = stateFlow.value.records.firstOrNull { it.id == id } ?: return
        if (record.detailLoaded) {
            // A record that already has its detail shows at once, positioned at its end.
            stateFlow.update { it.copy(selectedRecordId = id, result = record.result, playbackIndex = record.result.markets.size) }
            return
        }
        // The old result is cleared while the detail loads, so nothing stale shows beside the new
        // selection.
        stateFlow.update { it.copy(selectedRecordId = id, result = null, loadingRecordDetailId = id) }
        fetchRecordDetail(id) { detail ->
            stateFlow.update { state ->
                val loaded = detail.getOrNull()
                // On failure the list stays as it was. On success the record is replaced by the
                // loaded one and marked detailLoaded, so the next selection skips the fetch.
                val records = if (loaded == null) state.records else state.records.map { if (it.id == id) loaded.copy(detailLoaded = true) else it }
                // The user may have selected another record while this one loaded; in that case
                // its result and playback index stay untouched.
                val stillSelected = state.selectedRecordId == id
                state.copy(
                    records = records,
                    loadingRecordDetailId = if (state.loadingRecordDetailId == id) null else state.loadingRecordDetailId,
                    result = if (stillSelected) loaded?.result else state.result,
                    playbackIndex = if (stillSelected) loaded?.result?.markets?.size ?: 0 else state.playbackIndex,
                    message = if (loaded == null) detail.exceptionOrNull()?.message ?: "回测记录不存在" else state.message,
                )
            }
        }
    }

    /** Fills the form from a record; its detail is fetched first when not loaded, since the list summary carries no fees, sizes or scope. */
    fun fillFormFromRecord(id: String) {
        val record = stateFlow.value.records.firstOrNull { it.id == id } ?: return
        if (record.detailLoaded) {
            // The form is rebuilt from the record's params and security name through
            // createRunRequest.
            updateForm { createRunRequest(record.result.params, record.result.securityName) }
            return
        }
        fetchRecordDetail(id) { detail ->
            val loaded = detail.getOrNull()
            // A failed fetch shows the error, or a fallback text when there is none, and leaves
            // the form as it was.
            if (loaded == null) stateFlow.update { it.copy(message = detail.exceptionOrNull()?.message ?: "回测记录不存在") }
            else updateForm { createRunRequest(loaded.result.params, loaded.result.securityName) }
        }
    }

    /** Fetches record [id]'s detail off the main thread; [onResult] runs only while the account and request are still those of the call. */
    private fun fetchRecordDetail(id: String, onResult: (Result<BacktestRunRecord?>) -> Unit) {
        // Both values are captured at call time. The launch is not stored, so a stale result
        // simply never reaches onResult.
        val account = activeRecordId
        val version = requestVersion.value
        viewModelScope.launch {
            val detail = withContext(AppDispatchers.ioDispatcher) { backtestRepository.fetchRecordDetail(id) }
            if (account == activeRecordId && version == requestVersion.value) onResult(detail)
        }
    }

    /**
     * Deletes one record through the batch path, with a callback that does nothing.
     */
    fun deleteRecord(id: String) = deleteRecords(setOf(id)) {}

    fun deleteRecords(ids: Set<String>, onDone: (Set<String>) -> Unit) {
        // Refused when signed out, when the set is empty, or while another deletion is running.
        val account = activeRecordId ?: return
        if (ids.isEmpty() || stateFlow.value.deletingRecords) return
        val version = requestVersion.value
        // A missing token becomes an empty string and is passed as detailId.
        val token = GlobalViewModel.token?.accessToken.orEmpty()
        stateFlow.update { it.copy(deletingRecords = true) }
        viewModelScope.launch {
            // isActive is evaluated whenever the deleter calls it, so it reflects an account
            // change made during the deletion.
            DeleteSelectedLambda(
                isActive = { account == activeRecordId && version == requestVersion.value },
                vm = this@BacktestViewModel,
                onDeleted = onDone,
                ids = ids.toList(),
                enabled = GlobalViewModel.isLoggedIn,
                detailId = token,
            ).runSuspend(this)
        }
    }

    /** Replays the selected result from the start, or from the current index when it is not at the end. */
    fun startPlayback() {
        // With 100 markets, an index of 100 restarts from 0, and an index of 40 resumes from 40.
        val state = stateFlow.value
        val result = state.result ?: return
        val recordId = state.selectedRecordId ?: return
        val end = result.markets.size
        val start = if (state.playbackIndex >= end) 0 else state.playbackIndex
        // The old loop is cancelled before a new one starts, so two loops never move the index at
        // once.
        playbackJob?.cancel()
        stateFlow.update { it.copy(playing = true, playbackIndex = start, message = null) }
        playbackJob = viewModelScope.launch {
            // The delay is read from the speed once here, so a speed change only takes effect
            // after a restart.
            PlaybackLoop(start, end, this@BacktestViewModel, state.playbackSpeed.delayMillis, recordId)()
        }
    }

    fun stopPlayback() {
        // Clearing the reference as well means a later cancel touches nothing old.
        playbackJob?.cancel()
        playbackJob = null
        stateFlow.update { it.copy(playing = false) }
    }

    fun seekPlayback(index: Int) {
        stopPlayback()
        // The index is clamped to the market count: 150 becomes 100 with 100 markets, and any
        // index becomes 0 without a result.
        stateFlow.update { it.copy(playbackIndex = index.coerceIn(0, it.result?.markets?.size ?: 0)) }
    }

    fun changePlaybackSpeed(speed: BacktestPlaybackSpeed) {
        // Read before the update. If it was playing, startPlayback restarts from the current index
        // at the new speed.
        val wasPlaying = stateFlow.value.playing
        stateFlow.update { it.copy(playbackSpeed = speed) }
        if (wasPlaying) startPlayback()
    }

    fun dismissMessage() = stateFlow.update { it.copy(message = null) }
}

/**
 * The form as run parameters: percents become fractions. Throws with the text to show when a
 * number does not parse or lies outside its range.
 */
private fun BacktestFormState.toParams(): BacktestParams {
    // Trims the text and rejects text that does not parse as well as NaN and infinities, all with
    // the same message.
    fun number(text: String, label: String): Double =
        text.trim().toDoubleOrNull()?.takeIf { it.isFinite() } ?: throw IllegalArgumentException("请输入有效的$label")
    // The field is a percent. "25" becomes 0.25, while "120" gives 1.2 and is refused.
    fun ratio(text: String, label: String): Double =
        (number(text, label) / 100).takeIf { it in 0.0..1.0 } ?: throw IllegalArgumentException("$label 须在 0～100 之间")
    // require throws IllegalArgumentException, whose message runBacktest shows.
    require(code.isNotBlank()) { "请选择回测证券" }
    val cash = number(initialCash, "初始资金")
    require(cash > 0) { "初始资金须大于 0" }
    val fee = number(feeRate, "手续费率")
    val slippage = number(slippageRate, "滑点")
    require(fee >= 0 && slippage >= 0) { "手续费率与滑点不能为负数" }
    // Dates are compared as strings, and the check applies only when both are filled in.
    require(startDate.isBlank() || endDate.isBlank() || startDate <= endDate) { "开始日期不能晚于结束日期" }
    // Chart settings are validated before any parameters are built.
    chartConfig.validate()
    // Blank dates become null, which filterByDate treats as an open side.
    return BacktestParams(
        code = code,
        securityType = securityType,
        freq = freq,
        adjustmentType = adjustmentType,
        startDate = startDate.ifBlank { null },
        endDate = endDate.ifBlank { null },
        initialCash = cash,
        feeRate = fee,
        slippageRate = slippage,
        buy1CashRatio = ratio(buy1CashPercent, "一买仓位"),
        buy2CashRatio = ratio(buy2CashPercent, "二买仓位"),
        buy3CashRatio = ratio(buy3CashPercent, "三买仓位"),
        sell1PositionRatio = ratio(sell1PositionPercent, "一卖仓位"),
        sell2PositionRatio = ratio(sell2PositionPercent, "二卖仓位"),
        sell3PositionRatio = ratio(sell3PositionPercent, "三卖仓位"),
        sourceScope = sourceScope,
        chartConfig = chartConfig,
    )
}
