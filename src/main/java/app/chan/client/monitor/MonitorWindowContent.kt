package app.chan.client.monitor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import app.chan.client.AccountSession
import chan.client.alert.AlertPlayResult
import chan.client.alert.AlertPreferences
import chan.client.alert.AlertSettingsState
import chan.client.alert.AlertThrottle
import chan.client.alert.createAlertPlayer
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import app.chan.client.chart.indicator.PrimaryIndicatorViewModel
import app.chan.client.chart.indicator.SecondaryIndicatorViewModel
import dzx.chan.client.chart.state.ChartViewportState
import app.chan.client.util.AppEnvironment
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.isActive
import kotlin.coroutines.cancellation.CancellationException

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
    val session = AccountSession.state.collectAsState()
    val access = resolveMonitorAccess(
        AccountSession.isLoggedIn(),
        session.value.membershipTier,
        session.value.membershipExpiresAt
    )
    val hasAccess = access == MonitorAccess.ALLOWED

    // The early return means nothing below is remembered or launched while the gate is closed. So
    // no repository, journal or background effects exist for a blocked user.
    if (!isMonitorEnabled(AccountSession.isLoggedIn())) {
        MonitorBackHandler(tabletMode, onBackToMain)
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(if (access == MonitorAccess.LOGIN_REQUIRED) "请先登录后使用盯盘" else "盯盘仅限 VIP/SVIP 用户使用")
            Button(onClick = { onRequestMembership() }) {
                Text(if (access == MonitorAccess.LOGIN_REQUIRED) "去登录" else "开通会员")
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
    val ownerId = remember { session.value.userId }
    val chartState = remember(id) { ChartViewportState() }
    val plan = remember { mutableStateOf<MonitorPlan?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val journalStore = remember {
        MonitorJournalStore(ownerId, id, AppEnvironment.current().dataDirectory()) { pendingLogs ->
            repository.uploadLogs(id, pendingLogs)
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
        PrimaryIndicatorViewModel(false).also { viewModelStore.put("primary", it) }
    }
    val secondaryIndicator = remember {
        SecondaryIndicatorViewModel(false).also { viewModelStore.put("secondary", it) }
    }
    val primaryConfig = primaryIndicator.config.collectAsState()
    val secondaryConfig = secondaryIndicator.config.collectAsState()
    val followLatestFlow = remember { MutableStateFlow(true) }
    val followLatest = followLatestFlow.collectAsState()
    val alertPlayer = remember { createAlertPlayer() }
    // Buffered queue of up to 64 alert requests. It is drained when access is lost or sound is
    // off, and closed on dispose.
    val alertChannel = remember { Channel<AlertRequest>(64) }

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
            val signal = request.signal
            // A request without a signal skips the throttle but still needs current access.
            if ((signal != null && !AlertThrottle.allow(
                    signal.structure.period,
                    signal.structure.structuralTime,
                    signal.direction,
                    signal.structure.securityCode
                )) || currentMonitorAccess() != MonitorAccess.ALLOWED
            ) {
                continue
            }
            if (alertPlayer.play(request.sound) != AlertPlayResult.PLAYED) {
                soundWarning.value = "声音尚未启用或设备不可用，请点击试听"
            }
        }
    }

    // The player is enabled only with access and sound explicitly true; a missing plan counts as
    // off. Queued requests are dropped whenever sound is not on.
    LaunchedEffect(plan.value?.deliveryPreferences?.sound, hasAccess) {
        alertPlayer.setEnabled(hasAccess && plan.value?.deliveryPreferences?.sound == true)
        if (plan.value?.deliveryPreferences?.sound != true) {
            while (alertChannel.tryReceive().isSuccess) {
            }
        }
    }

    // Long-running effects read these holders to see the newest plan and user without being
    // restarted.
    val latestPlan = rememberUpdatedState(plan.value)
    val currentUserId = rememberUpdatedState(session.value.userId)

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
        val result = repository.loadLogs(id, queryFrom.value, queryTo.value, logFilter.value)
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
                mergeLocalLog(log, logs.value.firstOrNull { it.id == log.id })
            }
            val filter = logFilter.value
            logs.value = merged.filter { filter.matches(it) }
                .sortedWith(compareByDescending<MonitorLog> { it.triggeredAt }.thenByDescending { it.id })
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
                .sortedWith(compareByDescending { it.triggeredAt })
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
            journalStore.stop()
        }
    }

    LaunchedEffect(session.value.userId) {
        // Another account or a logout stops the journal and closes this window, so no data crosses
        // accounts.
        if (session.value.userId != ownerId || !AccountSession.isLoggedIn()) {
            journalStore.stop()
            plan.value = null
            MonitorWindows.close(id)
            errorMessage.value = "账号已退出，盯盘停止"
        }
    }

    LaunchedEffect(id) {
        val result = repository.loadPlan(id)
        if (currentUserId.value != ownerId) return@LaunchedEffect
        result.onSuccess { loaded ->
            plan.value = loaded
            followLatestFlow.value = loaded.followLatest
            primaryIndicator.applyConfig(loaded.primaryConfig)
            secondaryIndicator.applyConfig(loaded.secondaryConfig)
            onTitle(loaded.name)
        }
        result.onFailure { e ->
            errorMessage.value = e.message
        }
        // The journal is restored only for a loaded plan. Sync is registered only after restore
        // succeeds.
        if (plan.value == null) return@LaunchedEffect
        try {
            journalStore.restore()
            journalReady.value = true
            MonitorSyncRegistry.register(id) { journalStore.sync() }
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
                val result = repository.loadPlan(id)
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
                        secondaryIndicator.applyConfig(loaded.secondaryConfig)
                        onTitle(loaded.name)
                    }
                }
                result.onFailure { e ->
                    errorMessage.value = "读取盯盘配置失败：${e.message}"
                    // The plan no longer exists, so sync stops and log queries halt with the plan
                    // cleared.
                    if (e.message?.contains("盯盘不存在") == true) {
                        journalStore.stop()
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
                .sortedWith(compareByDescending { it.triggeredAt })
        }
        // Triggers a server reload to reconcile with the journal change.
        refreshTick.intValue++
    }

    LaunchedEffect(Unit) {
        // Plan revision is included so the comparison below reruns after each plan update.
        combine(
            primaryIndicator.config,
            secondaryIndicator.config,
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
    MonitorBackHandler(tabletMode && !alertSettingsVisible.value) {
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
