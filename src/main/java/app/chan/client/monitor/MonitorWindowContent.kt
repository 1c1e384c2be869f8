package app.chan.client.monitor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import chan.client.alert.AlertPlayer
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
import androidx.compose.ui.unit.sp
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
import chan.client.alert.AlertDeliveryState
import chan.client.chart.SettingsDialog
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
import dzx.chan.client.chart.explanation.TradePointLifecycleFacts
import dzx.chan.client.chart.explanation.TradePointSnapshot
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
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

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
    val chartState = remember(id) { SelectionHolder() }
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
    val alertState = AlertDeliveryState(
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

    MonitorWindowFrame(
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
    inspectionLifecycleLookup: (TradePointSnapshot) -> TradePointLifecycleFacts?,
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
                val effectiveState = if (state.isLoading) state.copy(security = null) else state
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
            val data = sharedChartState.stateFlow
                .map { it.markets }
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
            MqttManager.viewModelScope.launch { MqttManager.unsubscribeWithOwner(subscribeQuoteTopic, subscribeKey) }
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
                code = security.code,
                type = security.type,
                freq = cell.period,
                adjustmentType = primaryConfig.adjustmentType
            )
            chart.handleAction(
                ChartAction.LoadMarketData(
                    security = security,
                    klineRequest = request,
                    primaryChartConfig = primaryConfig,
                    secondaryChartConfig = secondaryConfig,
                    forceRequestKlineFreq = true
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
                presentation = ChartPresentation()
            )
        } else {
            StandardChart(
                standardChartViewModel = chart,
                chartSharedViewModel = sharedChartState,
                chartMouseViewModel = mouseChartState,
                primaryChartViewModel = primary,
                secondaryChartViewModel = secondary,
                onMarketDataLoaded = {},
                onClick = { _, _, _ -> },
                followLatest = followLatest,
                onSecondaryChartConfigClick = onSecondaryChartConfigClick,
                modifier = Modifier.fillMaxSize(),
                chartTitle = chartName,
                realtimeEnabled = realtimeAllowed,
                inspectionLifecycleLookup = inspectionLifecycleLookup,
                inspectionCoordinator = inspectionCoordinator,
                drawingEntryMode = OverlayPlacement.BottomStartOnHover,
            )
        }
    }
}

@Composable
private fun MonitorTitleBar(leading: @Composable () -> Unit, title: @Composable (Modifier, String) -> Unit, plan: MonitorPlan?, followLatestFlow: MutableStateFlow<Boolean>, deliveryControls: @Composable (Dp) -> Unit, onFullscreen: () -> Unit, trailing: @Composable () -> Unit, unreadCount: MutableLongState, followLatest: State<Boolean>, editing: MutableState<Boolean>, panel: MutableState<String>, deliveryVisible: MutableState<Boolean>, onSettings: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        leading()
        // The weighted title takes the leftover width and pushes the buttons to the end; a
        // placeholder is shown until the plan loads.
        title(Modifier.weight(1f), plan?.name ?: "正在读取盯盘…")
        // Rebuilt only when a different flow is passed, so each writes go to the current flow.
        val onFollowLatestChange = remember(followLatestFlow) { { follow: Boolean -> followLatestFlow.value = follow } }
        val onEditEnter = remember { { resetMonitorState(editing, panel) } }
        val onShowLogs = remember { { panel.value = "logs" } }
        val onShowDelivery = remember { { showDelivery(deliveryVisible) } }
        val onOpenSettings = remember { { runAndSelectSettings(onSettings, panel) } }
        MonitorToolButtons(plan != null, unreadCount.longValue, followLatest.value, onFollowLatestChange, onEditEnter, onShowLogs, onShowDelivery, onOpenSettings, 40.dp, deliveryControls = deliveryControls)
        ActionButton("全屏", toolbar = true, onClick = onFullscreen, fontSize = 13.sp)
        trailing()
    }
}

private fun resetMonitorState(editing: MutableState<Boolean>, panel: MutableState<String>) {
    editing.value = true
    panel.value = ""
}

private fun showDelivery(deliveryVisible: MutableState<Boolean>) {
    deliveryVisible.value = true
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
private fun MonitorCellChart(plan: MonitorPlan, fullscreen: Boolean, activePlan: State<MonitorPlan?>, primaryChartConfigState: State<PrimaryChartConfig>, secondaryChartConfigState: State<SecondaryChartConfig>, runtime: MonitorLocalRuntime, titleState: State<String>, scope: CoroutineScope, alertChannel: Channel<MonitorSoundCue>, onSecondaryChartConfigClick: (SecondaryChartIndicatorType) -> Unit, logCache: Lazy<MonitorLogCache>, selectionHolder: SelectionHolder, followLatest: State<Boolean>, realtimeAllowed: Boolean, selectedLogState: MutableState<MonitorLog?>, ownerId: String, alertState: MutableState<String?>, errorState: MutableState<String?>, index: Int) {
    // index must be within plan.cells, or this throws IndexOutOfBoundsException.
    val cell = plan.cells[index]
    // A change to the cell id, security code, period or fullscreen discards everything remembered
    // below, so the chart observer and snapshot callback are rebuilt for the new cell.
    key(cell.id, cell.security?.code, cell.period, fullscreen) {
        // Only the first cell showing the same security and period is monitored, so one signal
        // alerts once.
        val monitored = plan.cells.indexOfFirst { it.security?.code == cell.security?.code && it.security?.type == cell.security?.type && it.period == cell.period } == index
        // A selected log applies only to a cell with the same security code and period code; other
        // cells get null.
        val currentSelectedLog = selectedLogState.value?.takeIf { it.securityCode == cell.security?.code && it.period == cell.period.code }
        val onChartObserver = remember(activePlan, primaryChartConfigState, secondaryChartConfigState, runtime, titleState, scope, alertChannel) { ChartMonitorCoroutine(ownerId, runtime, titleState, primaryChartConfigState, secondaryChartConfigState, activePlan, scope, alertChannel, alertState, errorState) }
        val onChartTradeSnapshot = remember(plan, primaryChartConfigState, secondaryChartConfigState, logCache, cell) { { snapshot: TradePointSnapshot -> buildCellChart(plan, logCache, cell, primaryChartConfigState, secondaryChartConfigState, snapshot) } }
        MonitorChartCell(cell, primaryChartConfigState.value, secondaryChartConfigState.value, followLatest.value, monitored, onChartObserver::runSuspend, currentSelectedLog, realtimeAllowed, onSecondaryChartConfigClick, onChartTradeSnapshot, selectionHolder)
    }
}

private fun clearSettingsTab(status2: MutableState<String>) {
  // Clears the tab only when settings is the one showing, so another open tab is left alone.
  if (status2.value == "settings") {
    status2.value = ""
  }
}

private fun applyChartConfigs(
  primaryViewModel: PrimaryChartViewModel,
  secondaryViewModel: SecondaryChartViewModel,
  primaryChartConfig: PrimaryChartConfig,
  secondaryChartConfig: SecondaryChartConfig,
) {
  primaryViewModel.applyConfig(primaryChartConfig)
  secondaryViewModel.setConfig(secondaryChartConfig)
}

private fun clearLogsTab(status2: MutableState<String>) {
  // Clears the tab only when logs is the one showing, so another open tab is left alone.
  if (status2.value == "logs") {
    status2.value = ""
  }
}

/** A new filter starts again from the newest page, with no selection. */
private fun applyLogFilterState(
  filter: MutableState<MonitorLogFilter>,
  selectedLog: MutableState<MonitorLog?>,
  beforeTime: MutableState<String?>,
  beforeId: MutableState<String?>,
  browsingHistory: MutableState<Boolean>,
  refreshTick: MutableIntState,
  monitorLogFilter: MonitorLogFilter,
) {
  // The new filter is stored before the view is reset, so the cleared list, selection and page all
  // follow the filter that is now current.
  filter.value = monitorLogFilter
  selectedLog.value = null
  latestLogs(beforeTime, beforeId, browsingHistory, refreshTick)
}

private fun locateLog(
  plan: MonitorPlan?,
  scope: CoroutineScope,
  selectedLog2: MutableState<MonitorLog?>,
  repository: MonitorRepository,
  runtime: MonitorLocalRuntime,
  refreshTick: MutableIntState,
  ownerId: String,
  loading: MutableState<Boolean>,
  message: MutableState<String?>,
  titleState: State<String>,
  generation: MutableLongState,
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
        RemoveMatchingLogLambda(repository, runtime, log, scope, refreshTick, ownerId, loading, message, titleState, generation)(this)
      }
    }
  } else {
    message.value =
      "\u5f53\u524d\u76ef\u76d8\u5df2\u79fb\u9664\u6b64\u80a1\u7968\u6216\u5468\u671f\uff0c\u65e0\u6cd5\u5b9a\u4f4d"
  }
}

private fun loadNextPage(
  page2: MutableState<MonitorLogPage>,
  nextTime: MutableState<String?>,
  nextId: MutableState<String?>,
  loadingMore: MutableState<Boolean>,
) {
  // Both cursor parts are taken from the same page. The loading flag is set last, so both cursors
  // are already in place when it turns true.
  nextTime.value = page2.value.nextTime
  nextId.value = page2.value.nextId
  loadingMore.value = true
}

/**
 * Saves the edited plan; on success the window takes it (title, chart configs) and the editor
 * closes. A result that arrives after the window's account changed is dropped.
 */
private fun applyPlanChanges(
  scope: CoroutineScope,
  primaryViewModel: PrimaryChartViewModel,
  secondaryViewModel: SecondaryChartViewModel,
  saving: MutableState<Boolean>,
  repository: MonitorRepository,
  followLatestFlow: MutableStateFlow<Boolean>,
  ownerId: String,
  titleState: State<String>,
  onTitle: (String) -> Unit,
  planState: MutableState<MonitorPlan?>,
  message: MutableState<String?>,
  editing: MutableState<Boolean>,
  plan: MonitorPlan,
) {
  scope.launch {
    saving.value = true
    message.value = null
    val result = repository.savePlan(plan)
    if (titleState.value != ownerId) return@launch
    saving.value = false
    result.onSuccess { saved ->
      planState.value = saved
      followLatestFlow.value = saved.followLatest
      applyChartConfigs(primaryViewModel, secondaryViewModel, saved.primaryConfig, saved.secondaryConfig)
      onTitle(saved.name)
      editing.value = false
    }.onFailure { message.value = it.message }
  }
}

@Composable
private fun MonitorPlanContent(
  plan: MonitorPlan,
  scope: CoroutineScope,
  repository: MonitorRepository,
  followLatestFlow: MutableStateFlow<Boolean>,
  ownerId: String,
  titleState: State<String>,
  onTitle: (String) -> Unit,
  planState: MutableState<MonitorPlan?>,
  editing: MutableState<Boolean>,
  primaryViewModel: PrimaryChartViewModel,
  secondaryViewModel: SecondaryChartViewModel,
) {
  val saving = remember { mutableStateOf(false) }
  val message = remember { mutableStateOf<String?>(null) }
  val value = remember {
    {
      // Reads the saving flag at click time rather than the value captured for this composition.
      // While a save runs, closing is ignored.
      if (!saving.value) {
        editing.value = false
      }
    }
  }
  val onPlanChange = remember(scope, repository, followLatestFlow, planState, onTitle) {
    { it: MonitorPlan ->
      applyPlanChanges(scope, primaryViewModel, secondaryViewModel, saving, repository, followLatestFlow, ownerId, titleState, onTitle, planState, message, editing, it)
    }
  }
  MonitorEditor(
    plan = plan,
    onClose = value,
    runtimeRunning = saving.value,
    activeSymbol = message.value.orEmpty(),
    actionName = "\u8fd4\u56de\u76ef\u76d8",
    onPlanChange = onPlanChange,
    layoutSaved = true,
  )
}

@Composable
private fun TitleRowWithClose(name: String, onClose: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
  Row(
    Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The weight takes all spare width, so the close button always sits at the row's end.
    Text(name, Modifier.weight(1f))
    actions()
    IconButton(onClick = onClose, content = MonitorLogPanelComposables.closeIconLambda)
  }
}

/** One log row: code, name, period, type, source and status, unread in bold. */
@Composable
internal fun showMonitorLogRow(log: MonitorLog, isSelected: Boolean, onClick: () -> Unit, onDoubleClick: () -> Unit) {
  val colors = MaterialTheme.colorScheme
  Column(
    Modifier.fillMaxWidth()
      .background(if (isSelected) colors.primary.copy(alpha = 0.12f) else Color.Transparent)
      .combinedClickable(onClick = onClick, onDoubleClick = onDoubleClick)
      .padding(horizontal = 12.dp, vertical = 6.dp)
  ) {
    val source = if (log.source == "PEN") "笔" else if (log.source == "SEGMENT") "段" else log.source
    val status = if (log.status == "CANDIDATE") "候选" else if (log.status == "INVALIDATED") "已失效" else "已确认"
    Text(
      "${log.securityName} ${log.securityCode} · ${SignalLogUtil.freqDisplayName(log.period)} · $source · ${log.signalType} $status",
      fontWeight = if (log.read) FontWeight.Normal else FontWeight.Bold,
    )
    Text("${log.firstSeenAt}  %.2f".format(log.price), style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
  }
}

/**
 * 提醒日志 panel: the code filter, refresh, mark all read, delete the matching logs, the rows (click
 * locates the log's cell and marks it read, double click deletes it) and paging by cursor.
 */
@Composable
private fun MonitorLogPanel(
  plan: MonitorPlan?, scope: CoroutineScope, repository: MonitorRepository, runtime: MonitorLocalRuntime, id: String,
  ownerId: String, titleState: State<String>, panel: MutableState<String>, logs: MutableState<List<MonitorLog>>,
  selectedLog: MutableState<MonitorLog?>, logFilter: MutableState<MonitorLogFilter>, logPage: MutableState<MonitorLogPage>,
  logsLoading: MutableState<Boolean>, logsPaging: MutableState<Boolean>, logsError: MutableState<String?>,
  browsingHistory: MutableState<Boolean>, beforeTime: MutableState<String?>, beforeId: MutableState<String?>,
  refreshTick: MutableIntState, generation: MutableLongState, modifier: Modifier,
) {
  Column(modifier) {
    TitleRowWithClose("提醒日志", { clearLogsTab(panel) }) {
      IconButton(onClick = { refreshTick.intValue++ }, content = MonitorLogPanelComposables.refreshIconLambda)
      TextButton(onClick = { scope.launch { ClearAllLogsLambda(repository, id, scope, runtime, refreshTick, ownerId, logsPaging, logsError, titleState, generation)(this) } }) { Text("全部已读") }
      IconButton(onClick = { scope.launch { MonitorLoadCoroutine(repository, id, logFilter.value, scope, runtime, selectedLog, beforeTime, beforeId, browsingHistory, refreshTick, ownerId, logsPaging, logsError, titleState, generation).runSuspend(this) } }, content = MonitorLogPanelComposables.deleteIconLambda)
    }
    OutlinedTextField(
      value = logFilter.value.securityCode,
      onValueChange = { applyLogFilterState(logFilter, selectedLog, beforeTime, beforeId, browsingHistory, refreshTick, logFilter.value.copy(securityCode = it)) },
      label = MonitorLogPanelComposables.codeTextLambda,
      singleLine = true,
      modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
    )
    logsError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 12.dp)) }
    val items = logs.value
    val rows = remember(items, selectedLog.value?.id) {
      MonitorLogItemContent(
        items, selectedLog.value?.id,
        { log -> locateLog(plan, scope, selectedLog, repository, runtime, refreshTick, ownerId, logsPaging, logsError, titleState, generation, log) },
        { log -> scope.launch { ClearSelectedLogLambda(repository, id, runtime, log, scope, selectedLog, beforeTime, beforeId, browsingHistory, refreshTick, ownerId, logsPaging, logsError, titleState, generation)(this) } },
      )
    }
    LazyColumn(Modifier.weight(1f)) {
      items(items.size, key = { items[it].id }) { index -> rows.renderItem(this, index) }
    }
    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
      if (logsLoading.value) Text("正在读取…", style = MaterialTheme.typography.labelSmall)
      if (browsingHistory.value) TextButton(onClick = { latestLogs(beforeTime, beforeId, browsingHistory, refreshTick) }, content = MonitorLogPanelComposables.returnLatestLambda)
      if (logPage.value.nextTime != null) TextButton(onClick = { loadNextPage(logPage, beforeTime, beforeId, browsingHistory); refreshTick.intValue++ }, content = MonitorLogPanelComposables.earlierRecordsLambda)
    }
  }
}

// Column body of the monitor window: the tool overlay with the chart page as its box content.
@Composable
private fun ColumnScope.MonitorBody(
    fullscreen: Boolean,
    plan: MonitorPlan?,
    tabletMode: Boolean,
    onBackToMain: () -> Unit,
    followLatestFlow: MutableStateFlow<Boolean>,
    onFullscreen: () -> Unit,
    deliveryControls: @Composable (Dp) -> Unit,
    editing: MutableState<Boolean>,
    deliveryVisible: MutableState<Boolean>,
    panel: MutableState<String>,
    unreadCount: MutableLongState,
    followLatest: State<Boolean>,
    closeIndicatorPanel: () -> Unit,
    hasAccess: Boolean,
    titleState: State<String>,
    primaryConfig: State<PrimaryChartConfig>,
    secondaryConfig: State<SecondaryChartConfig>,
    runtime: MonitorLocalRuntime,
    activePlan: State<MonitorPlan?>,
    scope: CoroutineScope,
    alertChannel: Channel<MonitorSoundCue>,
    openIndicatorPanel: (SecondaryChartIndicatorType) -> Unit,
    localOnlyLogs: Lazy<List<MonitorLog>>,
    selectionHolder: SelectionHolder,
    journalReady: MutableState<Boolean>,
    selectedLog: MutableState<MonitorLog?>,
    ownerId: String,
    expiredNotice: MutableState<String?>,
    syncWarning: MutableState<String?>,
    primaryChart: PrimaryChartViewModel,
    secondaryChart: SecondaryChartViewModel,
    repository: MonitorRepository,
    windowKey: String,
    phoneMode: Boolean,
    editingIndicator: MutableState<SecondaryChartIndicatorType?>,
    logs: MutableState<List<MonitorLog>>,
    logFilter: MutableState<MonitorLogFilter>,
    logsLoading: MutableState<Boolean>,
    logsPaging: MutableState<Boolean>,
    logsError: MutableState<String?>,
    browsingHistory: MutableState<Boolean>,
    beforeTime: MutableState<String?>,
    logPage: MutableState<MonitorLogPage>,
    beforeId: MutableState<String?>,
    refreshTick: MutableIntState,
    generation: MutableLongState,
    errorMessage: MutableState<String?>,
    onTitle: (String) -> Unit,
    filterPanelOpen: MutableState<Boolean>,
    planState: MutableState<MonitorPlan?>,
) {
    // Modifier.weight exists only inside a ColumnScope or RowScope; weight 1f gives the overlay the
    // height left over after its siblings.
    val modifier = Modifier.weight(1f).fillMaxWidth()
    // The overlay's tool row stays while the editor, a panel or the delivery settings are open.
    val pauseIdle = editing.value || deliveryVisible.value || panel.value.isNotEmpty()
    // Arguments are passed by position, and several neighbouring ones are Booleans, so swapping
    // them would compile and quietly bind the wrong flag.
    MonitorContentOverlay(
        fullscreen,
        tabletMode,
        onBackToMain,
        pauseIdle,
        plan != null,
        unreadCount.longValue,
        followLatest.value,
        { followLatestFlow.value = it },
        { resetMonitorState(editing, panel) },
        { panel.value = "logs" },
        { showDelivery(deliveryVisible) },
        { runAndSelectSettings(closeIndicatorPanel, panel) },
        onFullscreen,
        modifier,
        deliveryControls,
    ) {
        Column(Modifier.fillMaxSize()) {
            listOfNotNull(expiredNotice.value, syncWarning.value, errorMessage.value).forEach {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp))
            }
            if (plan == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("正在读取盯盘…") }
                return@Column
            }
            if (editing.value) {
                MonitorPlanContent(plan, scope, repository, followLatestFlow, ownerId, titleState, onTitle, planState, editing, primaryChart, secondaryChart)
                return@Column
            }
            // Lookups of trade facts read the shown logs and the journal's local-only records.
            val logCache = remember(logs.value, localOnlyLogs) { lazy { MonitorLogCache((logs.value + localOnlyLogs.value).asSequence()) } }
            Row(Modifier.weight(1f).fillMaxWidth()) {
                MonitorGrid(plan.layout, Modifier.weight(1f).fillMaxHeight()) { index ->
                    MonitorCellChart(plan, fullscreen, activePlan, primaryConfig, secondaryConfig, runtime, titleState, scope, alertChannel, openIndicatorPanel, logCache, selectionHolder, followLatest, hasAccess, selectedLog, ownerId, syncWarning, errorMessage, index)
                }
                if (panel.value == "logs") {
                    MonitorLogPanel(plan, scope, repository, runtime, windowKey, ownerId, titleState, panel, logs, selectedLog, logFilter, logPage, logsLoading, logsPaging, logsError, browsingHistory, beforeTime, beforeId, refreshTick, generation, Modifier.width(if (phoneMode) 280.dp else 360.dp).fillMaxHeight())
                }
            }
        }
        SettingsDialog(
            showDialog = panel.value == "settings" || editingIndicator.value != null,
            primaryChartConfig = primaryConfig.value,
            primaryChartViewModel = primaryChart,
            secondaryChartConfig = secondaryConfig.value,
            secondaryChartViewModel = secondaryChart,
            initialIndicatorTypeName = editingIndicator.value?.name,
            onDismiss = { closeIndicatorPanel(); clearSettingsTab(panel) },
            onPrimaryChartConfigChange = { config, _, _ -> primaryChart.applyConfig(config) },
        )
    }
}

/**
 * 提醒方式: the button that opens this plan's delivery settings (toast, sound, a test of 1–3
 * knocks) and saves them into the plan, keeping the chart edits made meanwhile. A result that
 * arrives after the window's account changed is dropped.
 */
@Composable
private fun AlertSettingsPanel(
    state: AlertDeliveryState,
    onTitle: (String) -> Unit,
    player: AlertPlayer,
    scope: CoroutineScope,
    repository: MonitorRepository,
    followLatestFlow: MutableStateFlow<Boolean>,
    titleState: State<String>,
    id: String,
    alertChannel: Channel<MonitorSoundCue>,
    planState: MutableState<MonitorPlan?>,
    primary: PrimaryChartViewModel,
    secondary: SecondaryChartViewModel,
    ownerId: String,
    testing: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    draft: MutableState<AlertPreferences?>,
    status: MutableState<String?>,
    errorMessage: MutableState<String?>,
    visible: MutableState<Boolean>,
    size: Dp,
) {
    Box {
        ActionButton("提醒方式", enabled = state.ready, onClick = { visible.value = true }, modifier = Modifier.size(size), layoutChange = true) {
            Icon(Icons.Default.Notifications, contentDescription = null)
        }
        DropdownMenu(expanded = visible.value, onDismissRequest = { visible.value = false; draft.value = null }) {
            val shown = state.pendingPreferences ?: state.preferences
            Column(Modifier.width(260.dp).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("仅对当前盯盘生效，可多选。", style = MaterialTheme.typography.labelSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(shown.toast, { draft.value = shown.copy(toast = it) }, enabled = !state.loading)
                    Text("弹窗提示")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(shown.sound, { draft.value = shown.copy(sound = it) }, enabled = !state.loading)
                    Text("声音提示")
                }
                Row {
                    (1..3).forEach { knocks ->
                        TextButton(onClick = {
                            // The player is started before the cue is queued; a cue that cannot be
                            // queued is dropped.
                            player.start()
                            alertChannel.trySend(MonitorSoundCue(knocks))
                        }) { Text("试听$knocks") }
                    }
                }
                (state.error ?: state.soundIssue)?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
                Button(
                    enabled = !state.loading && draft.value != null,
                    onClick = {
                        val plan = planState.value ?: return@Button
                        val preferences = draft.value ?: return@Button
                        scope.launch {
                            saving.value = true
                            status.value = null
                            val result = repository.savePlan(
                                plan.copy(
                                    deliveryPreferences = preferences,
                                    primaryConfig = primary.config.value,
                                    secondaryConfig = secondary.configState.value,
                                    followLatest = followLatestFlow.value,
                                )
                            )
                            if (titleState.value != ownerId) return@launch
                            saving.value = false
                            result.onSuccess { saved ->
                                planState.value = saved
                                onTitle(saved.name)
                                draft.value = null
                                visible.value = false
                            }.onFailure { status.value = "配置尚未保存，本窗口按当前图表监测：${it.message}" }
                        }
                    },
                ) { Text("保存") }
            }
        }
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
