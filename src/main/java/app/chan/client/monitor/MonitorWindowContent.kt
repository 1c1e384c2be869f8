package app.chan.client.monitor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import app.chan.client.GlobalViewModel
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartConfigIntent
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartViewModel
import app.chan.client.chart.model.ChartAction
import app.chan.client.chart.model.ChartAction3
import app.chan.client.chart.model.ChartMouseViewModel
import app.chan.client.chart.model.ChartSharedViewModel
import app.chan.client.chart.model.ChartViewModel
import app.chan.client.chart.model.StandardChartState
import app.chan.client.util.SessionStore
import chan.client.alert.PlayResult
import chan.client.alert.AlertPreferences
import chan.client.alert.AlertSettingsState
import chan.client.alert.TradingDayChecker
import chan.client.alert.createStore
import chan.client.api.SecurityRepository
import chan.client.chart.ChartPresentation
import chan.client.chart.OverlayPlacement
import chan.client.chart.StandardChart
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import dzx.chan.client.chart.explanation.SelectionHolder
import dzx.chan.client.chart.explanation.TradeExplanationHolder
import dzx.chan.client.chart.explanation.TradePointLifecycleFacts
import dzx.chan.client.chart.explanation.TradePointSnapshot
import dzx.chan.client.chart.state.ChartViewportState
import dzx.chan.client.chart.support.ChartSupport
import dzx.chan.client.chart.timeshare.ChartBinder
import dzx.chan.client.chart.timeshare.TimeShareChart
import dzx.chan.client.model.Security
import dzx.chan.client.mqtt.MqttManager
import dzx.chan.client.userinfo.ActionButton
import kotlin.Lazy
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate

/**
 * Monitor window for plan `id`. Until the monitor gate opens, it shows only a login or membership
 * prompt. After that it loads the plan, keeps the local alert journal synced, reloads logs and
 * autosaves indicator and follow changes.
 */
@Composable
fun MonitorWindowContent(
    id: String,
    fullscreen: Boolean = false,
    onFullscreen: () -> Unit = {},
    onTitle: (String) -> Unit = {},
    titleLeading: @Composable () -> Unit = {},
    titleTrailing: @Composable () -> Unit = {},
    titleLabel: @Composable (Modifier, String) -> Unit = { modifier, title ->
        Text(title, modifier = modifier.clickable(onClick = onFullscreen))
    },
    tabletMode: Boolean = false,
    onBackToMain: () -> Unit = {},
    phoneMode: Boolean = false,
    onRequestMembership: () -> Unit = {}
) {
    val session = GlobalViewModel.stateFlow.collectAsState()
    val access = MembershipPolicy.resolveAccess(
        GlobalViewModel.isLoggedIn,
        session.value.memberLevel,
        session.value.memberStatus
    )
    val hasAccess = access == AccessLevel.ALLOWED
    // A window opens only with access; once open, an expired membership only stops realtime data
    // and sound (below), while a logout closes it.
    val opened = remember(id) { mutableStateOf(false) }
    if (hasAccess) opened.value = true

    // The early return means nothing below is remembered or launched while the gate is closed. So
    // no repository, journal or background effects exist for a blocked user.
    if (access == AccessLevel.LOGIN_REQUIRED || !opened.value) {
        PlatformMonitorBackHandler(tabletMode, onBackToMain)
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(if (access == AccessLevel.LOGIN_REQUIRED) "请先登录后使用盯盘" else "盯盘仅限 VIP/SVIP 用户使用")
            Button(onClick = { onRequestMembership() }) {
                Text(if (access == AccessLevel.LOGIN_REQUIRED) "去登录" else "开通会员")
            }
            if (tabletMode) {
                TextButton(onClick = onBackToMain) { Text("返回") }
            }
        }
        return
    }

    val repository = remember { MonitorRepository() }
    val scope = rememberCoroutineScope()
    // The account that opened this window; work stops as soon as another account is active.
    val ownerId = remember { session.value.account }
    val chartState = remember(id) { ChartViewportState() }
    val plan = remember { mutableStateOf<MonitorPlan?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val journalStore = remember {
        MonitorLocalRuntime(ownerId, id, SessionStore.host.appState) { pendingLogs ->
            repository.syncLogs(id, pendingLogs)
        }
    }
    val journalReady = remember { mutableStateOf(false) }
    val syncWarning = remember { mutableStateOf<String?>(null) }
    val journal = journalStore.journal.collectAsState()
    val logs = remember { mutableStateOf<List<MonitorLog>>(emptyList()) }
    val records = journal.value.records
    val shownLogs = logs.value
    // The filter runs only when the lazy value is read. It is rebuilt whenever the journal records
    // or the shown list change.
    val localOnlyLogs = remember(records, shownLogs) {
        lazy(LazyThreadSafetyMode.NONE) {
            records.values.filter { local -> shownLogs.none { it.id == local.id } }
        }
    }
    val activePanel = remember { mutableStateOf("") }
    val editingIndicator = remember { mutableStateOf<SecondaryChartIndicatorType?>(null) }
    val openIndicatorPanel: (SecondaryChartIndicatorType) -> Unit = { type ->
        editingIndicator.value = type
        activePanel.value = type.name
    }
    val closeIndicatorPanel: () -> Unit = {
        activePanel.value = ""
        editingIndicator.value = null
    }
    val moreMenuOpen = remember { mutableStateOf(false) }
    val filterPanelOpen = remember { mutableStateOf(false) }
    val alertSettingsVisible = remember { mutableStateOf(false) }
    val alertTesting = remember { mutableStateOf(false) }
    val alertSaving = remember { mutableStateOf(false) }
    val alertDraft = remember { mutableStateOf<AlertPreferences?>(null) }
    val alertStatus = remember { mutableStateOf<String?>(null) }
    val expiredNotice = remember { mutableStateOf<String?>(null) }
    val soundWarning = remember { mutableStateOf<String?>(null) }
    val selectedLog = remember { mutableStateOf<MonitorLog?>(null) }
    val logFilter = remember { mutableStateOf(MonitorLogFilter()) }
    val queryFrom = remember { mutableStateOf<String?>(null) }
    val queryTo = remember { mutableStateOf<String?>(null) }
    val refreshTick = remember { mutableIntStateOf(0) }
    val logsLoading = remember { mutableStateOf(false) }
    val logsPaging = remember { mutableStateOf(false) }
    val logsError = remember { mutableStateOf<String?>(null) }
    val unreadCount = remember { mutableLongStateOf(0L) }
    // Stamp of the current log query; unread counts from older queries are dropped.
    val logsGeneration = remember { mutableLongStateOf(0L) }
    // Read by the journal effect so it sees the current filter without restarting on each filter
    // change.
    val currentFilter = rememberUpdatedState(logFilter.value)
    val logPage = remember { mutableStateOf(MonitorLogPage()) }
    val browsingHistory = remember { mutableStateOf(false) }
    val viewModelStore = remember { ViewModelStore() }
    val primaryIndicator = remember {
        PrimaryChartViewModel(false).also { viewModelStore.put("primary", it) }
    }
    val secondaryIndicator = remember {
        SecondaryChartViewModel(false).also { viewModelStore.put("secondary", it) }
    }
    val primaryConfig = primaryIndicator.config.collectAsState()
    val secondaryConfig = secondaryIndicator.configState.collectAsState()
    val followLatestFlow = remember { MutableStateFlow(true) }
    val followLatest = followLatestFlow.collectAsState()
    val alertPlayer = remember { createStore() }
    // Buffered queue of up to 64 alert requests. It is drained when access is lost or sound is
    // off, and closed on dispose.
    val alertChannel = remember { Channel<MonitorSoundCue>(64) }

    // On losing access, stop any playing sound and discard queued alerts so none plays after
    // access returns.
    LaunchedEffect(hasAccess) {
        if (!hasAccess) {
            expiredNotice.value = "VIP/SVIP会员已过期，无法订阅当日实时数据。"
            alertPlayer.stop()
            while (alertChannel.tryReceive().isSuccess) {
            }
        }
    }

    // Sole consumer of alert requests. Throttle and access are checked when a request is played,
    // not when it was queued.
    LaunchedEffect(alertPlayer) {
        for (request in alertChannel) {
            val signal = request.notification
            // A request without a signal skips the throttle but still needs current access.
            if ((signal != null && !TradingDayChecker.shouldAlertAsync(
                    signal.log.period,
                    signal.log.structuralTime,
                    signal.notificationTime,
                    signal.log.securityCode
                )) || MembershipPolicy.currentAccess() != AccessLevel.ALLOWED
            ) {
                continue
            }
            if (alertPlayer.playAlert(request.knocks) != PlayResult.PLAYED) {
                soundWarning.value = "声音尚未启用或设备不可用，请点击试听"
            }
        }
    }

    // The player is enabled only with access and sound explicitly true; a missing plan counts as
    // off. Queued requests are dropped whenever sound is not on.
    LaunchedEffect(plan.value?.deliveryPreferences?.sound, hasAccess) {
        alertPlayer.setMuted(!(hasAccess && plan.value?.deliveryPreferences?.sound == true))
        if (plan.value?.deliveryPreferences?.sound != true) {
            while (alertChannel.tryReceive().isSuccess) {
            }
        }
    }

    // Long-running effects read these holders to see the newest plan and user without being
    // restarted.
    val latestPlan = rememberUpdatedState(plan.value)
    val currentUserId = rememberUpdatedState(session.value.account)

    // Any key change cancels the running load and starts a new one, so only the latest query
    // writes results.
    LaunchedEffect(plan.value?.id, logFilter.value, queryFrom.value, queryTo.value, refreshTick.intValue) {
        if (plan.value == null || currentUserId.value != ownerId) return@LaunchedEffect
        logsLoading.value = true
        logsError.value = null
        // Captured before loading. If the generation moves on meanwhile, this page's unread count
        // is stale and is not applied.
        val generation = logsGeneration.longValue
        // Wait a moment while a security code is being typed.
        if (logFilter.value.securityCode.isNotBlank()) {
            // A new keystroke restarts the effect during this wait, which works as a 300 ms
            // debounce.
            delay(300L)
        }
        val result = repository.fetchLogs(id, queryFrom.value, queryTo.value, logFilter.value)
        // Stops here if a newer query cancelled this one during the load.
        ensureActive()
        if (currentUserId.value != ownerId) return@LaunchedEffect
        result.onSuccess { page ->
            logPage.value = page
            // Server items that are not still waiting in the local journal.
            val serverLogs = page.items.filter { item ->
                journal.value.pending.none { key -> journal.value.records[key]?.id == item.id }
            }
            val pendingLogs = journal.value.pending.mapNotNull { journal.value.records[it] }
            // While browsing history, only pending entries that fall inside this page are shown.
            val visiblePending = pendingLogs.filter { log ->
                !browsingHistory.value || page.items.any { it.id == log.id }
            }
            val merged = (serverLogs + visiblePending).map { log ->
                SignalLogUtil.mergeLog(log, logs.value.firstOrNull { it.id == log.id })
            }
            val filter = logFilter.value
            logs.value = merged.filter { filter.matches(it) }
                .sortedWith(compareByDescending<MonitorLog> { it.firstSeenAt }.thenByDescending { it.id })
            if (logsGeneration.longValue == generation) {
                val pendingUnread = journal.value.pending.count { key ->
                    val log = journal.value.records[key]
                    // Counts only pending unread entries absent from the page, so nothing is
                    // counted twice. Example: server reports 5 unread, 2 pending unread not on the
                    // page, giving 7.
                    log != null && !log.read && page.items.none { it.id == log.id }
                }
                unreadCount.longValue = page.unreadCount + pendingUnread
            }
        }
        // Without the server, all local journal records are shown so the list is not emptied.
        result.onFailure { e ->
            val filter = logFilter.value
            logs.value = journal.value.records.values.filter { filter.matches(it) }
                .sortedWith(compareByDescending { it.firstSeenAt })
            logsError.value = "读取提醒日志失败：${e.message}"
        }
        logsLoading.value = false
    }

    DisposableEffect(Unit) {
        onDispose {
            // Closing the channel ends the alert consumer loop.
            alertChannel.close()
            alertPlayer.stop()
            viewModelStore.clear()
            journalStore.close()
        }
    }

    LaunchedEffect(session.value.account) {
        // Another account or a logout stops the journal and closes this window, so no data crosses
        // accounts.
        if (session.value.account != ownerId || !GlobalViewModel.isLoggedIn) {
            journalStore.close()
            plan.value = null
            closeWindow(id)
            errorMessage.value = "账号已退出，盯盘停止"
        }
    }

    LaunchedEffect(id) {
        val result = repository.fetchPlan(id)
        if (currentUserId.value != ownerId) return@LaunchedEffect
        result.onSuccess { loaded ->
            plan.value = loaded
            followLatestFlow.value = loaded.followLatest
            primaryIndicator.applyConfig(loaded.primaryConfig)
            secondaryIndicator.setConfig(loaded.secondaryConfig)
            onTitle(loaded.name)
        }
        result.onFailure { e ->
            errorMessage.value = e.message
        }
        // The journal is restored only for a loaded plan. Sync is registered only after restore
        // succeeds.
        if (plan.value == null) return@LaunchedEffect
        try {
            journalStore.load()
            journalReady.value = true
            ShutdownRegistry.register(id) { journalStore.sync() }
        } catch (e: Exception) {
            // Rethrown so cancellation is not reported as a restore failure.
            if (e is CancellationException) throw e
            errorMessage.value = "恢复本地提醒账本失败：${e.message}"
        }
    }

    LaunchedEffect(journalReady.value) {
        if (!journalReady.value) return@LaunchedEffect
        var tick = 0
        // About one pass per second while the owner stays active. A failed sync is shown as a
        // warning and retried on the next pass.
        while (isActive && currentUserId.value == ownerId) {
            try {
                journalStore.sync()
                syncWarning.value = null
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                syncWarning.value = "日志待同步，将自动重试：${e.message}"
            }
            // Re-read the plan on every 15th pass to pick up newer revisions.
            if (tick++ % 15 == 0) {
                val result = repository.fetchPlan(id)
                result.onSuccess { loaded ->
                    if (currentUserId.value == ownerId &&
                        loaded.revision > (latestPlan.value?.revision ?: 0L)
                    ) {
                        val previous = latestPlan.value
                        // Takes the server's followLatest only if the local value still matches
                        // the previous plan. A local toggle not yet saved is kept.
                        if (previous != null && followLatestFlow.value == previous.followLatest) {
                            followLatestFlow.value = loaded.followLatest
                        }
                        plan.value = loaded
                        primaryIndicator.applyConfig(loaded.primaryConfig)
                        secondaryIndicator.setConfig(loaded.secondaryConfig)
                        onTitle(loaded.name)
                    }
                }
                result.onFailure { e ->
                    errorMessage.value = "读取盯盘配置失败：${e.message}"
                    // The plan no longer exists, so sync stops and log queries halt with the plan
                    // cleared.
                    if (e.message?.contains("盯盘不存在") == true) {
                        journalStore.close()
                        plan.value = null
                    }
                }
                // Reloads logs on every re-read pass, whether the plan load succeeded or failed.
                refreshTick.intValue++
            }
            delay(1000L)
        }
    }

    LaunchedEffect(journal.value) {
        val pendingLogs = journal.value.pending.mapNotNull { journal.value.records[it] }
        // Pending journal entries replace shown logs with the same id or signal key. History
        // browsing is left untouched.
        if (!browsingHistory.value) {
            val rest = logs.value.filter { log ->
                pendingLogs.none { it.id == log.id || it.signalKey == log.signalKey }
            }
            val filter = currentFilter.value
            logs.value = (pendingLogs + rest).filter { filter.matches(it) }
                .sortedWith(compareByDescending { it.firstSeenAt })
        }
        // Triggers a server reload to reconcile with the journal change.
        refreshTick.intValue++
    }

    LaunchedEffect(Unit) {
        // Plan revision is included so the comparison below reruns after each plan update.
        combine(
            primaryIndicator.config,
            secondaryIndicator.configState,
            followLatestFlow,
            snapshotFlow { plan.value?.revision }
        ) { primary, secondary, follow, _ ->
            Triple(primary, secondary, follow)
        }
            .debounce(400L)
            .collect { (primary, secondary, follow) ->
                val current = latestPlan.value ?: return@collect
                if (currentUserId.value != ownerId) return@collect
                // Matching values are not saved again. Without this check, the saved plan would
                // re-emit its revision and loop.
                if (current.primaryConfig == primary &&
                    current.secondaryConfig == secondary &&
                    current.followLatest == follow
                ) {
                    return@collect
                }
                repository.savePlan(
                    current.copy(primaryConfig = primary, secondaryConfig = secondary, followLatest = follow)
                )
                    .onSuccess { saved ->
                        plan.value = saved
                        onTitle(saved.name)
                    }
                    .onFailure { e ->
                        errorMessage.value = e.message
                    }
            }
    }

    // Only in tablet mode with alert settings closed. Back closes the innermost layer first: menu,
    // filter, panel, then main.
    PlatformMonitorBackHandler(tabletMode && !alertSettingsVisible.value) {
        when {
            moreMenuOpen.value -> moreMenuOpen.value = false
            filterPanelOpen.value -> filterPanelOpen.value = false
            activePanel.value.isNotEmpty() -> activePanel.value = ""
            else -> onBackToMain()
        }
    }

    val planValue = plan.value
    // No key until a plan is loaded. The key is scoped to owner and plan.
    val alertKey = if (planValue != null) "$ownerId/$id" else null
    val deliveryPreferences = planValue?.deliveryPreferences ?: AlertPreferences()
    val alertState = AlertSettingsState(
        alertKey,
        deliveryPreferences,
        alertDraft.value,
        planValue == null || alertSaving.value,
        alertTesting.value,
        planValue != null,
        alertStatus.value,
        soundWarning.value
    )
    val alertSettings: @Composable (Dp) -> Unit = { width ->
        AlertSettingsPanel(
            alertState, onTitle, alertPlayer, scope, repository, followLatestFlow, currentUserId, id,
            alertChannel, plan, primaryIndicator, secondaryIndicator, ownerId, alertTesting, alertSaving,
            alertDraft, alertStatus, errorMessage, alertSettingsVisible, width
        )
    }

    MonitorScaffold(
        fullscreen || tabletMode,
        {
            MonitorTitleBar(
                titleLeading, titleLabel, planValue, followLatestFlow, alertSettings, onFullscreen,
                titleTrailing, unreadCount, followLatest, moreMenuOpen, activePanel, alertSettingsVisible,
                closeIndicatorPanel
            )
        },
        {
            MonitorBody(
                fullscreen, planValue, tabletMode, onBackToMain, followLatestFlow, onFullscreen, alertSettings,
                moreMenuOpen, alertSettingsVisible, activePanel, unreadCount, followLatest, closeIndicatorPanel,
                hasAccess, currentUserId, primaryConfig, secondaryConfig, journalStore, latestPlan, scope,
                alertChannel, openIndicatorPanel, localOnlyLogs, chartState, journalReady, selectedLog, ownerId,
                expiredNotice, syncWarning, primaryIndicator, secondaryIndicator, repository, id, phoneMode,
                editingIndicator, logs, logFilter, logsLoading, logsPaging, logsError, browsingHistory, queryFrom,
                logPage, queryTo, refreshTick, logsGeneration, errorMessage, onTitle, filterPanelOpen, plan
            )
        }
    )
}

// Chart cell of the monitor window: keeps one monitor cell's chart, its view models and its
// effects in step with the cell's security, period and focused log.
@Composable
private fun MonitorChartCell(
    cell: MonitorCell,
    primaryConfig: PrimaryChartConfig,
    secondaryConfig: SecondaryChartConfig,
    followLatest: Boolean,
    monitorEnabled: Boolean,
    onSnapshot: suspend (StandardChartState) -> Unit,
    focusedLog: MonitorLog?,
    realtimeAllowed: Boolean,
    onSecondaryChartConfigClick: (SecondaryChartIndicatorType) -> Unit,
    inspectionLifecycleLookup: (TradePointSnapshot) -> TradePointLifecycleFacts,
    inspectionCoordinator: SelectionHolder
) {
    // Holds every view model of this cell so that one clear() releases them all.
    val chartViewModelStore = remember { ViewModelStore() }
    val primary = remember { PrimaryChartViewModel(false).also { chartViewModelStore.put("primary", it) } }
    val secondary = remember { SecondaryChartViewModel(false).also { chartViewModelStore.put("secondary", it) } }
    val chart = remember { ChartViewModel(SecurityRepository(), 1000, realtimeAllowed = realtimeAllowed).also { chartViewModelStore.put("chart", it) } }
    val sharedChartState = remember { ChartSharedViewModel().also { chartViewModelStore.put("shared", it) } }
    val mouseChartState = remember { ChartMouseViewModel().also { chartViewModelStore.put("mouse", it) } }
    val timeshare = remember { ChartBinder(SecurityRepository(), realtimeAllowed = realtimeAllowed).also { chartViewModelStore.put("timeshare", it) } }
    // The long-running collector below calls the newest callback without restarting.
    val latestOnSnapshot by rememberUpdatedState(onSnapshot)
    // Turning the monitor off cancels the collection; otherwise it runs until this cell leaves
    // composition.
    LaunchedEffect(chart, monitorEnabled) {
        if (monitorEnabled) {
            chart.state.collect { state ->
                val effectiveState = if (state.isLoading) state.copy(securityCode = "") else state
                // Loading states reach the callback with the security code cleared.
                latestOnSnapshot(effectiveState)
            }
        }
    }

    // Everything above this line runs even when the cell has no security, so snapshot reporting
    // keeps going; the effects and the chart below exist only while a security is set.
    val security: Security = cell.security ?: return

    // 聚焦日志后，将图表跳转到对应位置及前后 20 根 K 线
    LaunchedEffect(focusedLog?.id) {
        if (focusedLog != null) {
            // Suspends until the shared data holds a bar at or after the log's structural time; if
            // none arrives, it waits until the focused log changes.
            val data = sharedChartState.state
                .mapNotNull { it.marketDataSource }
                .first { list -> list.any { it.time >= focusedLog.structuralTime } }
            val targetIndex = data.indexOfFirst { it.time >= focusedLog.structuralTime }
            if (targetIndex >= 0) {
                // Twenty bars either side, clipped to the data: with 100 bars, index 5 gives 0..25
                // and index 95 gives 75..99.
                val start = (targetIndex - 20).coerceAtLeast(0)
                val end = (targetIndex + 20).coerceAtMost(data.lastIndex)
                sharedChartState.onAction(ChartAction3.ChangeVisibleRange(start, end))
            }
        }
    }

    // Also runs on first composition, so the view models start from the given configs.
    LaunchedEffect(primaryConfig, secondaryConfig) {
        primary.applyConfig(primaryConfig)
        secondary.setConfig(secondaryConfig)
    }

    // The topic and key are read once, at composition; the subscription is redone only when the
    // cell id changes.
    val subscribeQuoteTopic = security.subscribeQuoteTopic
    val subscribeKey = chart.state.value.subscribeKey
    LaunchedEffect(cell.id) {
        if (realtimeAllowed)
            MqttManager.subscribeWithOwner(subscribeQuoteTopic, subscribeKey)
    }
    // Runs when the cell id changes or the cell leaves composition: the quote subscription, the
    // timeshare scope and every stored view model are released together.
    DisposableEffect(cell.id) {
        onDispose {
            MqttManager.unsubscribe(subscribeKey)
            timeshare.viewModelScope.cancel()
            chartViewModelStore.clear()
        }
    }

    // Keyed on the cell id only; later config changes reach the view models through the effect
    // above rather than through a reload.
    LaunchedEffect(cell.id) {
        // The NONE period is drawn by the timeshare chart, so no K-line request is made.
        if (cell.period != KlineFreq.NONE) {
            val request = KlineRequest(
                securityCode = security.code,
                securityType = security.type,
                freq = cell.period,
                adjustment = primaryConfig.adjustmentType
            )
            chart.handleAction(
                ChartAction.LoadMarketData(
                    security = security,
                    request = request,
                    primaryConfig = primaryConfig,
                    secondaryConfig = secondaryConfig,
                    isRefresh = true
                )
            )
        }
    }

    val chartName = "${security.name}  ${security.symbol}  ${freqLabel(cell.period)}"
    Box(Modifier.fillMaxSize()) {
        if (cell.period == KlineFreq.NONE) {
            TimeShareChart(
                security = security,
                ts = timeshare,
                secondaryConfig = secondaryConfig,
                primaryConfig = primaryConfig,
                onSecondaryChartConfigClick = onSecondaryChartConfigClick,
                modifier = Modifier.fillMaxSize(),
                title = chartName,
                showStartHint = false,
                presentation = ChartPresentation(readOnly = true)
            )
        } else {
            StandardChart(
                chart = chart,
                sharedChartState = sharedChartState,
                mouseChartState = mouseChartState,
                primary = primary,
                secondary = secondary,
                onChartEvent = {},
                onContextMenu = { _, _, _ -> },
                followLatest = followLatest,
                onSecondaryChartConfigClick = onSecondaryChartConfigClick,
                modifier = Modifier.fillMaxSize(),
                title = chartName,
                showTradePoints = true,
                perGroupAggregation = true,
                allowRealtime = realtimeAllowed,
                showStartHint = false,
                inspectionLifecycleLookup = inspectionLifecycleLookup,
                inspectionCoordinator = inspectionCoordinator,
                overlayPlacement = OverlayPlacement.BottomStartOnHover,
            )
        }
    }
}

@Composable
private fun MonitorTopBar(leading: @Composable () -> Unit, title: @Composable (Modifier, String) -> Unit, plan: MonitorPlan?, pausedFlow: MutableStateFlow<Boolean>, extraActions: @Composable RowScope.() -> Unit, onFullscreen: () -> Unit, trailing: @Composable () -> Unit, lastRefreshState: MutableLongState, pausedState: State<Boolean>, editing: MutableState<Boolean>, panel: MutableState<String>, fullscreen: MutableState<Boolean>, onSettings: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        leading()
        // The weighted title takes the leftover width and pushes the buttons to the end; a
        // placeholder is shown until the plan loads.
        title(Modifier.weight(1f), plan?.name ?: "正在读取盯盘…")
        // Rebuilt only when a different flow is passed, so each writes go to the current flow.
        val onUpdatePaused = remember(pausedFlow) { { paused: Boolean -> pausedFlow.value = paused } }
        val onEditEnter = remember { { resetMonitorState(editing, panel) } }
        val onShowLogs = remember { { panel.value = "logs" } }
        val onEnableToggle = remember { { enableFullscreen(fullscreen) } }
        val onOpenSettings = remember { { runAndSelectSettings(onSettings, panel) } }
        MonitorToolButtons(plan != null, lastRefreshState.longValue, pausedState.value, onUpdatePaused, onEditEnter, onShowLogs, onEnableToggle, onOpenSettings)
        extraActions()
        ActionButton("全屏", toolbar = true, onClick = onFullscreen, fontSize = DialogButtonText.sp())
        trailing()
    }
}

private fun resetMonitorState(editing: MutableState<Boolean>, panel: MutableState<String>) {
    editing.value = true
    panel.value = ""
}

private fun enableFullscreen(fullscreen: MutableState<Boolean>) {
    fullscreen.value = true
}

/**
 * The settings callback runs before the panel switches to settings.
 */
private fun runAndSelectSettings(show: () -> Unit, panel: MutableState<String>) {
    show()
    panel.value = "settings"
}

/**
 * Looks up trade facts only while the plan's saved primary and secondary configs equal the current
 * chart configs, because the log is searched by this plan's revision; otherwise it returns null
 * and no facts are shown.
 */
private fun buildCellChart(plan: MonitorPlan, logCache: Lazy<MonitorLogCache>, cell: MonitorCell, primaryChartConfigState: State<PrimaryChartConfig>, secondaryChartConfigState: State<SecondaryChartConfig>, snapshot: TradePointSnapshot): TradePointLifecycleFacts? =
    if (plan.primaryConfig == primaryChartConfigState.value && plan.secondaryConfig == secondaryChartConfigState.value) logCache.value.find(snapshot, cell, plan.revision) else null

@Composable
private fun MonitorCellChart(plan: MonitorPlan, fullscreen: Boolean, activePlan: State<MonitorPlan?>, primaryChartConfigState: State<PrimaryChartConfig>, secondaryChartConfigState: State<SecondaryChartConfig>, changeCounter: MonitorLocalRuntime, tradeTaskState: State<String>, scope: CoroutineScope, updateSignal: Channel<String>, onHover: (Offset) -> Unit, logCache: Lazy<MonitorLogCache>, selectionHolder: TradeExplanationHolder, paused: State<Boolean>, activeCellEnabled: MutableState<Boolean>, selectedLogState: MutableState<MonitorLog?>, symbol: String, updateSymbol: MutableState<String>, monitorTicksState: MutableState<Ticks>, index: Int) {
    // index must be within plan.cells, or this throws IndexOutOfBoundsException.
    val cell = plan.cells[index]
    // A change to the cell id, security code, period or fullscreen discards everything remembered
    // below, so the chart observer and snapshot callback are rebuilt for the new cell.
    key(cell.id, cell.security?.code, cell.period, fullscreen) {
        val primaryIndicatorConfig = primaryChartConfigState.value
        val secondaryIndicatorConfig = secondaryChartConfigState.value
        val updatePaused = paused.value
        // Only the first cell showing the same security and period is highlighted.
        val isSelected = fullscreen && activeCellEnabled.value && plan.cells.indexOfFirst { it.security?.code == cell.security?.code && it.security?.type == cell.security?.type && it.period == cell.period } == index
        // A selected log applies only to a cell with the same security code and period code; other
        // cells get null.
        val currentSelectedLog = selectedLogState.value?.takeIf { it.securityCode == cell.security?.code && it.period == cell.period.code }
        // symbol, monitorTicksState and updateSymbol are not keys, so a change to only those keeps
        // the existing observer until the key block above restarts.
        val onChartObserver = remember(activePlan, primaryChartConfigState, secondaryChartConfigState, changeCounter, tradeTaskState, scope, updateSignal) { ChartMonitorCoroutine(symbol, changeCounter, activePlan, primaryChartConfigState, secondaryChartConfigState, tradeTaskState, scope, updateSignal, monitorTicksState, updateSymbol) }
        val onChartTradeSnapshot = remember(plan, primaryChartConfigState, secondaryChartConfigState, logCache, cell) { { snapshot: TradePointSnapshot -> buildCellChart(plan, logCache, cell, primaryChartConfigState, secondaryChartConfigState, snapshot) } }
        MonitorChartCell(cell, primaryIndicatorConfig, secondaryIndicatorConfig, updatePaused, isSelected, onChartObserver, currentSelectedLog, fullscreen, onHover, onChartTradeSnapshot, selectionHolder)
    }
}

private fun clearSettingsTab(status2: MutableState<String>) {
  // Clears the tab only when settings is the one showing, so another open tab is left alone.
  if (status2.value == "settings") {
    status2.value = ""
  }
}

private fun applyPrimaryChartConfig(
  viewModel: PrimaryChartViewModel,
  primaryChartConfig: PrimaryChartConfig,
  state: Any,
  scope: Any,
) {
  viewModel.onIntent(PrimaryChartConfigIntent.ApplyConfig(primaryChartConfig))
}

private fun applyChartConfigs(
  primaryViewModel: PrimaryChartViewModel,
  secondaryViewModel: SecondaryChartViewModel,
  primaryChartConfig: PrimaryChartConfig,
  secondaryChartConfig: SecondaryChartConfig,
) {
  primaryViewModel.applyConfig(primaryChartConfig)
  secondaryViewModel.applyConfig(secondaryChartConfig)
}

private fun clearLogsTab(status2: MutableState<String>) {
  // Clears the tab only when logs is the one showing, so another open tab is left alone.
  if (status2.value == "logs") {
    status2.value = ""
  }
}

private fun applyLogFilterState(
  filter: MutableState<MonitorLogFilter>,
  logs2: MutableState<List<MonitorLog>>,
  selectedLog2: MutableState<MonitorLog?>,
  page2: MutableState<MonitorLogPage?>,
  page3: MutableIntState,
  monitorLogFilter: MonitorLogFilter,
) {
  // The new filter is stored before the view is reset, so the cleared list, selection and page all
  // follow the filter that is now current.
  filter.value = monitorLogFilter
  resetView(logs2, selectedLog2, page2, page3)
}

private fun refreshLogs(
  scope: CoroutineScope,
  repository: MonitorRepository,
  symbol: String,
  runtime: MonitorLocalRuntime,
  page3: MutableIntState,
  journalKey: String,
  logs: MutableState<List<MonitorLog>>,
  message: MutableState<String>,
  journal: State<MonitorLocalJournal>,
  lastLoadedAt: MutableLongState,
) {
  // Returns right away; the reload runs in the caller's scope, and that scope is also passed on
  // for any later work.
  scope.launch {
    reloadLogs(repository, symbol, scope, runtime, page3, journalKey, logs, message, journal, lastLoadedAt)
  }
}

private fun searchLogs(
  scope: CoroutineScope,
  repository: MonitorRepository,
  symbol: String,
  runtime: MonitorLocalRuntime,
  filter: MutableState<MonitorLogFilter>,
  logs2: MutableState<List<MonitorLog>>,
  selectedLog2: MutableState<MonitorLog?>,
  page2: MutableState<MonitorLogPage?>,
  page3: MutableIntState,
  journalKey: String,
  logs: MutableState<List<MonitorLog>>,
  message: MutableState<String>,
  journal: State<MonitorLocalJournal>,
  lastLoadedAt: MutableLongState,
  monitorLogFilter: MonitorLogFilter,
) {
  // Returns right away; the filtered load runs in the caller's scope.
  scope.launch {
    loadFilteredLogs(
      repository, symbol, monitorLogFilter, scope, runtime, filter, logs2, selectedLog2, page2, page3,
      journalKey, logs, message, journal, lastLoadedAt,
    )
  }
}

private fun ClearSelectedLogLambda(
  scope: CoroutineScope,
  repository: MonitorRepository,
  symbol: String,
  runtime: MonitorLocalRuntime,
  filter: MutableState<MonitorLogFilter>,
  logs2: MutableState<List<MonitorLog>>,
  selectedLog2: MutableState<MonitorLog?>,
  page2: MutableState<MonitorLogPage?>,
  page3: MutableIntState,
  journalKey: String,
  logs: MutableState<List<MonitorLog>>,
  message: MutableState<String>,
  journal: State<MonitorLocalJournal>,
  lastLoadedAt: MutableLongState,
  log: MonitorLog,
) {
  // Returns right away; the log is cleared in the caller's scope.
  scope.launch {
    clearLog(
      repository, symbol, runtime, log, scope, filter, logs2, selectedLog2, page2, page3,
      journalKey, logs, message, journal, lastLoadedAt,
    )
  }
}

private fun locateLog(
  plan: MonitorPlan?,
  scope: CoroutineScope,
  selectedLog2: MutableState<MonitorLog?>,
  repository: MonitorRepository,
  runtime: MonitorLocalRuntime,
  page3: MutableIntState,
  journalKey: String,
  logs: MutableState<List<MonitorLog>>,
  message: MutableState<String>,
  journal: State<MonitorLocalJournal>,
  lastLoadedAt: MutableLongState,
  log: MonitorLog,
) {
  // A log can only be shown while its stock and period are still part of the plan.
  val found = plan?.cells?.any { cell ->
    cell.security?.code == log.securityCode && cell.period.code == log.period
  }
  // The null case counts as not found: with no plan, or no matching cell, the message branch runs
  // instead of selecting the log.
  if (found == true) {
    selectedLog2.value = log
    // Only an unread log triggers a write, so reopening a log that is already read starts no
    // coroutine.
    if (!log.read) {
      scope.launch {
        markLogRead(repository, runtime, log, scope, page3, journalKey, logs, message, journal, lastLoadedAt)
      }
    }
  } else {
    message.value =
      "\u5f53\u524d\u76ef\u76d8\u5df2\u79fb\u9664\u6b64\u80a1\u7968\u6216\u5468\u671f\uff0c\u65e0\u6cd5\u5b9a\u4f4d"
  }
}

private fun loadNextPage(
  page2: MutableState<MonitorLogPage>,
  nextTime: MutableState<String>,
  nextId: MutableState<String>,
  loadingMore: MutableState<Boolean>,
) {
  // Both cursor parts are taken from the same page. The loading flag is set last, so both cursors
  // are already in place when it turns true.
  nextTime.value = page2.value.nextTime
  nextId.value = page2.value.nextId
  loadingMore.value = true
}

private fun applyPlanChanges(
  scope: CoroutineScope,
  primaryViewModel: PrimaryChartViewModel,
  secondaryViewModel: SecondaryChartViewModel,
  runtime: MutableState<Boolean>,
  repository: MonitorRepository,
  syncNow: MutableStateFlow<Boolean>,
  symbol: String,
  startLogScroll: State<MonitorPlan>,
  onApply: (MonitorPlan) -> Unit,
  message2: MutableState<Boolean>,
  activeSymbol: MutableState<String>,
  activeProcess: MutableState<Boolean>,
  plan: MonitorPlan,
) {
  scope.launch {
    applyPlan(
      primaryViewModel, secondaryViewModel, plan, runtime, repository, syncNow, symbol,
      startLogScroll, onApply, message2, activeSymbol, activeProcess,
    )
  }
}

@Composable
private fun MonitorPlanContent(
  plan: MonitorPlan,
  onApply: (MonitorPlan) -> Unit,
  scope: CoroutineScope,
  repository: MonitorRepository,
  syncNow: MutableStateFlow<Boolean>,
  startLogScroll: State<MonitorPlan>,
  message2: Boolean,
  runtime: MutableState<Boolean>,
  activeSymbol: MutableState<String>,
  activeProcess: MutableState<Boolean>,
  primaryViewModel: PrimaryChartViewModel,
  secondaryViewModel: SecondaryChartViewModel,
  symbol: String,
  message: MutableState<Boolean>,
) {
  val running = runtime.value
  val title = activeSymbol.value
  val value = remember {
    {
      // Reads the running flag at click time rather than the value captured for this composition.
      // While the runtime is running, closing leaves the busy flag as it is.
      if (!runtime.value) {
        activeProcess.value = false
      }
    }
  }
  // Keyed only on these five values. A new scope, repository, sync flow, plan state or apply
  // callback rebuilds the handler; any other argument keeps whatever the first composition
  // captured.
  val activeSymbol2 = remember(scope, repository, syncNow, startLogScroll, onApply) {
    { it: MonitorPlan ->
      applyPlanChanges(
        scope = scope,
        primaryViewModel = primaryViewModel,
        secondaryViewModel = secondaryViewModel,
        runtime = runtime,
        repository = repository,
        syncNow = syncNow,
        symbol = symbol,
        startLogScroll = startLogScroll,
        onApply = onApply,
        message2 = message,
        activeSymbol = activeSymbol,
        activeProcess = activeProcess,
        plan = it,
      )
    }
  }
  MonitorEditor(
    plan = plan,
    onClose = value,
    runtimeRunning = running,
    activeSymbol = title,
    actionName = "\u8fd4\u56de\u76ef\u76d8",
    onPlanChange = activeSymbol2,
    layoutSaved = message2,
  )
}

private fun clearSelectedFilter(filterName: MutableState<String?>) {
  filterName.value = null
}

@Composable
private fun TitleRowWithClose(name: String, filterName: MutableState<String?>) {
  Row(
    Modifier.padding(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The weight takes all spare width, so the close button always sits at the row's end.
    Text(name, Modifier.weight(1f))
    // Remembered without keys, so it keeps the state object from the first composition.
    val onClose = remember { { clearSelectedFilter(filterName) } }
    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, null) }
  }
}

// Column body of the monitor window: the overlay with its chart page as box content.
@Composable
private fun renderMonitorWindowContent(
    hasChart: Boolean,
    plan: MonitorPlan?,
    subscriptionRequired: Boolean,
    onSubscribe: () -> Unit,
    chartStateFlow: MutableStateFlow<Boolean>,
    onClose: () -> Unit,
    header: @Composable ColumnScope.() -> Unit,
    subscribed: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    status: MutableState<String>,
    summary: MutableLongState,
    state: State<Boolean>,
    chartFeature: () -> Unit,
    chartSelected: Boolean,
    primaryConfig: State<PrimaryChartConfig>,
    secondaryConfig: State<SecondaryChartConfig>,
    activePlan: State<MonitorPlan?>,
    counter: MonitorLocalRuntime,
    activeText: State<String>,
    coroutineScope: CoroutineScope,
    coordinates: Channel<PrimaryChartCoordinate>,
    onMessage: (String) -> Unit,
    alertPreferences: Lazy<AlertPreferences>,
    chartSupport: ChartSupport,
    logs: MutableState<List<MonitorLog>>,
    selectedLog: MutableState<MonitorLog?>,
    windowKey: String,
    logFilter: MutableState<MonitorLogFilter>,
    logPage: MutableState<MonitorLogPage>,
    primaryChart: PrimaryChartViewModel,
    secondaryChart: SecondaryChartViewModel,
    repository: MonitorRepository,
    code: String,
    readOnly: Boolean,
    detail: MutableState<String>,
    query: MutableState<String>,
    filterName: MutableState<String>,
    running: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    dirty: MutableState<Boolean>,
    sortKey: MutableState<String>,
    exportPath: MutableState<String>,
    importPath: MutableState<String>,
    autoRefresh: MutableState<Boolean>,
    pageIndex: MutableIntState,
    duration: MutableLongState,
    loading: MutableState<Boolean>,
    onStatus: (String) -> Unit,
    selectedPlan: MutableState<MonitorPlan?>,
    message: MutableState<String>,
    contentModifier: ColumnScope,
): Unit  {
    // Modifier.weight exists only inside a ColumnScope or RowScope, so the received scope is
    // brought in here; weight 1f gives the overlay the height left over after its siblings.
    val modifier = with(contentModifier) { Modifier.weight(1f) }.fillMaxWidth()
    // Enabled only with a chart, and then only when not busy or when no plan is set.
    val buttonEnabled = hasChart && (!subscribed.value || plan == null)
    // True if any one holds: busy, loaded, or a status that is not blank; a status of only spaces
    // counts as blank.
    val textFieldValue = subscribed.value || loaded.value || !status.value.isBlank()
    // This is a flag, not text: it is true whenever a plan is set.
    val remainingText = plan != null
    val symbol = summary.value
    val paused = state.value
    // Arguments are passed by position, and several neighbouring ones are Booleans, so swapping
    // buttonEnabled, textFieldValue or remainingText would compile and quietly bind the wrong
    // flag.
    MonitorContentOverlay(
        buttonEnabled,
        subscriptionRequired,
        onSubscribe,
        textFieldValue,
        remainingText,
        symbol,
        paused,
        { chartStateFlow.value = it },
        { resetMonitorState(subscribed, status) },
        { status.value = "logs" },
        { enableFullscreen(loaded) },
        { runAndSelectSettings(chartFeature, status) },
        onClose,
        modifier,
        header,
    ) {
        // The chart page gets the same state holders as the overlay callbacks, so changes from
        // either side show up in both.
        MonitorChartLoadingPage(
            plan, subscriptionRequired, hasChart, chartSelected, primaryConfig, secondaryConfig, activePlan,
            counter, activeText, coroutineScope, coordinates, onMessage, alertPreferences, chartSupport, state,
            logs, selectedLog, windowKey, logFilter, logPage, primaryChart, secondaryChart, repository, code,
            readOnly, status, detail, query, filterName, summary, running, visible, dirty, sortKey, exportPath,
            importPath, autoRefresh, pageIndex, duration, loading, subscribed, onStatus, chartStateFlow,
            selectedPlan, message,
        )
    }
}

/**
 * Runs one change of the logs on the server ([localFetch]), after the journal's pending records went
 * up, so the change covers them too. Success moves the log generation on ([durationState]), which
 * drops unread counts of older queries, then applies the same change locally ([afterRemoteDelete]).
 * A result that arrives after the window's account changed ([titleState] ≠ [expectedSymbol]) is
 * dropped.
 */
internal suspend fun loadPlanData(
  runtime: MonitorLocalRuntime,
  expectedSymbol: String,
  loadingState: MutableState<Boolean>,
  statusState: MutableState<String?>,
  titleState: State<String>,
  durationState: MutableLongState,
  localFetch: suspend () -> Result<*>,
  afterRemoteDelete: () -> Unit,
) {
  loadingState.value = true
  statusState.value = null
  try {
    runtime.sync()
  } catch (e: Exception) {
    if (e is CancellationException) throw e
  }
  val result = localFetch()
  if (titleState.value != expectedSymbol) return
  loadingState.value = false
  result.onSuccess {
    durationState.longValue++
    afterRemoteDelete()
  }.onFailure { statusState.value = it.message ?: "操作失败，请重试" }
}

/** Leaves the history pages ("返回最新"): no cursor, and a reload of the newest page. */
internal fun latestLogs(
  beforeTime: MutableState<String?>,
  beforeId: MutableState<String?>,
  browsingHistory: MutableState<Boolean>,
  refreshTick: MutableIntState,
) {
  beforeTime.value = null
  beforeId.value = null
  browsingHistory.value = false
  refreshTick.intValue++
}
