/*
 * Hosts one monitor window. It lets the content through only with membership access, loads the
 * window's plan from MonitorRepository, and keeps a local journal of alert logs that is synced to
 * the server once a second. Log pages fetched from the server are merged with the journal's
 * pending records, and sound cues pass through a bounded channel to an AlertPlayer. Nearly all
 * state is created as remembered holders in MonitorWindowContent and handed down by position to
 * MonitorBody, MonitorTitleBar and the per-cell charts, which write back into the same holders.
 * Startup runs in order: the access gate, then the plan load, then the journal load, which sets
 * journalReady and so starts the sync loop. The suspend helpers near the end compare a request key
 * against the current one after each network call, and drop the result when the active account has
 * changed in the meantime.
 */
package app.chan.client.monitor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import chan.client.alert.AlertDeliveryToolbar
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
import app.chan.client.GlobalComposeHostSingletons
import app.chan.client.GlobalViewModel
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartConfigIntent
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartViewModel
import app.chan.client.chart.model.ChartAction
import app.chan.client.chart.model.ChartSharedAction
import app.chan.client.chart.model.ChartMouseViewModel
import app.chan.client.chart.model.ChartSharedViewModel
import app.chan.client.chart.model.ChartViewModel
import app.chan.client.chart.model.StandardChartState
import app.chan.client.theme.LocalDarkOverride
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
import dzx.chan.client.chart.enum.FreqTopics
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
import com.dokar.sonner.ToastType
import com.dokar.sonner.Toaster
import com.dokar.sonner.rememberToasterState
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
 * Composable for the window keyed by id. The callbacks let the host react to fullscreen, title and
 * back requests, and tabletMode and phoneMode only change the back handling and the log panel
 * width.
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
    // Collected as Compose state, so a change in login, member level or status recomposes the
    // window and re-resolves access.
    val session = GlobalViewModel.stateFlow.collectAsState()
    // Three outcomes are told apart below: ALLOWED opens the window, LOGIN_REQUIRED always shows
    // the login prompt, and any other level shows the membership prompt until the window has once
    // been opened.
    val access = MembershipPolicy.resolveAccess(
        GlobalViewModel.isLoggedIn,
        session.value.memberLevel,
        session.value.memberStatus
    )
    val hasAccess = access == AccessLevel.ALLOWED
    // A window opens only with access; once open, an expired membership only stops realtime data
    // and sound (below), while a logout closes it.
    val opened = remember(id) { mutableStateOf(false) }
    // The latch only ever goes from false to true. Example: a member opens the window (opened
    // becomes true), then the membership expires, so access is no longer ALLOWED but is not
    // LOGIN_REQUIRED either; the gate below still passes and only the expiredNotice effect reacts.
    if (hasAccess) opened.value = true

    // The gate shows a prompt for a logged-out user, or for a user who never had access while this
    // id was shown.
    if (access == AccessLevel.LOGIN_REQUIRED || !opened.value) {
        // The back handler is registered on the prompt too, so tablet back still returns to the
        // main screen.
        PlatformMonitorBackHandler(tabletMode, onBackToMain)
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The prompt text and the button label both depend on whether login or membership is
            // missing.
            Text(if (access == AccessLevel.LOGIN_REQUIRED) "请先登录后使用盯盘" else "盯盘仅限 VIP/SVIP 用户使用")
            // The same callback serves both cases; the host tells login from membership itself.
            Button(onClick = { onRequestMembership() }) {
                Text(if (access == AccessLevel.LOGIN_REQUIRED) "去登录" else "开通会员")
            }
            if (tabletMode) {
                TextButton(onClick = onBackToMain) { Text("返回") }
            }
        }
        // Returning here means none of the remembered state below exists until access is first
        // granted; it is created on the first composition that passes the gate.
        return
    }

    // A single repository instance serves every fetch and save made from this window and its
    // panels.
    val repository = remember { MonitorRepository() }
    val scope = rememberCoroutineScope()
    // The account that opened this window; work stops as soon as another account is active.
    val ownerId = remember { session.value.account }
    // Keyed by id, so a new window id starts with a fresh chart selection that all cells share.
    val chartState = remember(id) { SelectionHolder() }
    // Null means loading, and it is also reset to null after logout or when the plan no longer
    // exists; the body shows the loading text whenever it is null.
    val plan = remember { mutableStateOf<MonitorPlan?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // The journal is bound to the owner and window id; its sync callback pushes pending logs to
    // repository.syncLogs.
    val journalStore = remember {
        MonitorLocalRuntime(ownerId, id, SessionStore.host.appState) { pendingLogs ->
            repository.syncLogs(id, pendingLogs)
        }
    }
    // Set only after journalStore.load() succeeds; it is the key that starts the sync loop further
    // down.
    val journalReady = remember { mutableStateOf(false) }
    val syncWarning = remember { mutableStateOf<String?>(null) }
    // The journal exposes records as a map and pending as a collection of keys into that map, so
    // each pending entry is looked up in records.
    val journal = journalStore.journal.collectAsState()
    val logs = remember { mutableStateOf<List<MonitorLog>>(emptyList()) }
    val records = journal.value.records
    val shownLogs = logs.value
    // Journal records whose id is not in the shown list. Example: records a, b and c, shown list
    // [a], gives [b, c]. It is lazy, so the filter runs only when a log cache reads it, and it is
    // rebuilt whenever records or the shown list change.
    val localOnlyLogs = remember(records, shownLogs) {
        lazy(LazyThreadSafetyMode.NONE) {
            records.values.filter { local -> shownLogs.none { it.id == local.id } }
        }
    }
    // The open side panel: empty for none, "logs", "settings", or the name of the secondary
    // indicator type being edited.
    val activePanel = remember { mutableStateOf("") }
    val editingIndicator = remember { mutableStateOf<SecondaryChartIndicatorType?>(null) }
    // Opening and closing both set editingIndicator and activePanel together, because
    // SettingsDialog opens when either one is set.
    val openIndicatorPanel: (SecondaryChartIndicatorType) -> Unit = { type ->
        editingIndicator.value = type
        activePanel.value = type.name
    }
    val closeIndicatorPanel: () -> Unit = {
        activePanel.value = ""
        editingIndicator.value = null
    }
    // Passed down as the editing flag: when true, MonitorBody shows the plan editor in place of
    // the grid, and back handling closes it first.
    val moreMenuOpen = remember { mutableStateOf(false) }
    // Reaches the back handler as its persistent overlay flag.
    val filterPanelOpen = remember { mutableStateOf(false) }
    // True while the delivery settings are shown; the tablet back handler is disabled for that
    // time, and the toolbar's onLoadedChange writes it.
    val alertSettingsVisible = remember { mutableStateOf(false) }
    // alertLoading and alertSaving guard each other: loadChartSeries and saveMonitorConfig both
    // return at once when either flag is set, so a plan refresh and a delivery save never overlap.
    val alertLoading = remember { mutableStateOf(false) }
    val alertSaving = remember { mutableStateOf(false) }
    // Holds the preferences being saved so the toolbar can show them; saveMonitorConfig clears it
    // in its finally block.
    val alertDraft = remember { mutableStateOf<AlertPreferences?>(null) }
    val alertStatus = remember { mutableStateOf<String?>(null) }
    // Set when access is lost and shown in red above the grid; nothing in this window clears it.
    val expiredNotice = remember { mutableStateOf<String?>(null) }
    // Set when a cue fails to play, and shown by the delivery toolbar.
    val soundWarning = remember { mutableStateOf<String?>(null) }
    val selectedLog = remember { mutableStateOf<MonitorLog?>(null) }
    val logFilter = remember { mutableStateOf(MonitorLogFilter()) }
    // queryFrom and queryTo are the history cursor (beforeTime and beforeId further down); both
    // null means the newest page.
    val queryFrom = remember { mutableStateOf<String?>(null) }
    val queryTo = remember { mutableStateOf<String?>(null) }
    // A counter whose only job is to be a key of the log query effect: incrementing it re-runs the
    // query with the current filter and cursor.
    val refreshTick = remember { mutableIntStateOf(0) }
    val logsLoading = remember { mutableStateOf(false) }
    val logsPaging = remember { mutableStateOf(false) }
    val logsError = remember { mutableStateOf<String?>(null) }
    // The unread badge: the server's unread count plus unread pending journal logs that are not on
    // the fetched page.
    val unreadCount = remember { mutableLongStateOf(0L) }
    // Stamp of the current log query; unread counts from older queries are dropped.
    val logsGeneration = remember { mutableLongStateOf(0L) }
    // Read by the journal effect, which therefore uses the latest filter without restarting when
    // the filter changes.
    val currentFilter = rememberUpdatedState(logFilter.value)
    // The last fetched page; its nextTime and nextId cursor feed the load-earlier button.
    val logPage = remember { mutableStateOf(MonitorLogPage()) }
    // While true, pending journal logs appear only if they are also on the fetched page, and the
    // journal effect leaves the list alone.
    val browsingHistory = remember { mutableStateOf(false) }
    // The store that holds the window-level indicator view models; it is handed to
    // MonitorDisposable when the window leaves composition.
    val viewModelStore = remember { ViewModelStore() }
    // The window-level primary and secondary view models hold the settings applied to every cell;
    // the plan load fills them, and config changes flow back into plan saves.
    val primaryIndicator = remember {
        PrimaryChartViewModel(false).also { viewModelStore.put("primary", it) }
    }
    val secondaryIndicator = remember {
        SecondaryChartViewModel(false).also { viewModelStore.put("secondary", it) }
    }
    val primaryConfig = primaryIndicator.config.collectAsState()
    val secondaryConfig = secondaryIndicator.configState.collectAsState()
    // Kept as a StateFlow rather than Compose state so it can join the combine that drives plan
    // saves.
    val followLatestFlow = remember { MutableStateFlow(true) }
    val followLatest = followLatestFlow.collectAsState()
    val alertPlayer = remember { createStore() }
    // Capacity 64. Producers use trySend, so when 64 cues are waiting a new cue is dropped rather
    // than suspending the caller.
    val alertChannel = remember { Channel<MonitorSoundCue>(64) }

    // Runs on every change of hasAccess. On loss it shows the notice, stops the player and drains
    // queued cues; the empty loop ends when tryReceive finds the channel empty.
    LaunchedEffect(hasAccess) {
        if (!hasAccess) {
            expiredNotice.value = "VIP/SVIP会员已过期，无法订阅当日实时数据。"
            alertPlayer.stop()
            while (alertChannel.tryReceive().isSuccess) {
            }
        }
    }

    // The single consumer of sound cues. Cues are handled one after another in send order for as
    // long as the window is composed.
    LaunchedEffect(alertPlayer) {
        for (request in alertChannel) {
            val signal = request.notification
            // A cue that carries a notification is skipped when TradingDayChecker declines that
            // period, structural time, notification time and code. Every cue is skipped when the
            // current access is not ALLOWED; access is read per cue because this effect does not
            // restart when hasAccess changes.
            if ((signal != null && !TradingDayChecker.shouldAlertAsync(
                    signal.log.period,
                    signal.log.structuralTime,
                    signal.notificationTime,
                    signal.log.securityCode
                )) || MembershipPolicy.currentAccess() != AccessLevel.ALLOWED
            ) {
                continue
            }
            // Any result other than PLAYED sets the warning; nothing in this loop clears it.
            if (alertPlayer.playAlert(request.knocks) != PlayResult.PLAYED) {
                soundWarning.value = "声音尚未启用或设备不可用，请点击试听"
            }
        }
    }

    LaunchedEffect(plan.value?.deliveryPreferences?.sound, hasAccess) {
        // Muted unless access is allowed and the plan's sound preference is true. A null plan
        // counts as not true, so sound stays muted while loading.
        alertPlayer.setMuted(!(hasAccess && plan.value?.deliveryPreferences?.sound == true))
        // Turning sound off, or losing the plan, also drops cues already queued, so they do not
        // play if sound is switched on later.
        if (plan.value?.deliveryPreferences?.sound != true) {
            while (alertChannel.tryReceive().isSuccess) {
            }
        }
    }

    // Both are read by long-lived effects and callbacks, which then see current values without
    // restarting.
    val latestPlan = rememberUpdatedState(plan.value)
    val currentUserId = rememberUpdatedState(session.value.account)

    // A change to any key cancels a running query and starts a new one. While a code is being
    // typed, each keystroke restarts the effect during its delay, so only the last keystroke
    // fetches.
    LaunchedEffect(plan.value?.id, logFilter.value, queryFrom.value, queryTo.value, refreshTick.intValue) {
        // No fetch before the plan loads or after another account took over.
        if (plan.value == null || currentUserId.value != ownerId) return@LaunchedEffect
        logsLoading.value = true
        logsError.value = null
        // The generation is taken before the fetch; a log operation that bumps it meanwhile makes
        // this run skip its unread count.
        val generation = logsGeneration.longValue
        // Wait a moment while a security code is being typed.
        if (logFilter.value.securityCode.isNotBlank()) {
            delay(300L)
        }
        val result = repository.fetchLogs(id, queryFrom.value, queryTo.value, logFilter.value)
        // Throws if this run was superseded during the fetch, so an older page never overwrites a
        // newer one.
        ensureActive()
        if (currentUserId.value != ownerId) return@LaunchedEffect
        result.onSuccess { page ->
            logPage.value = page
            // Server items that are not still waiting in the local journal.
            val serverLogs = page.items.filter { item ->
                journal.value.pending.none { key -> journal.value.records[key]?.id == item.id }
            }
            // Pending keys with no record are dropped by mapNotNull.
            val pendingLogs = journal.value.pending.mapNotNull { journal.value.records[it] }
            // On the newest page every pending log is shown; while browsing history, only those
            // whose id the page also holds.
            val visiblePending = pendingLogs.filter { log ->
                !browsingHistory.value || page.items.any { it.id == log.id }
            }
            // Each log is combined through SignalLogUtil.mergeLog with the copy of the same id
            // already on screen, if any.
            val merged = (serverLogs + visiblePending).map { log ->
                SignalLogUtil.mergeLog(log, logs.value.firstOrNull { it.id == log.id })
            }
            val filter = logFilter.value
            // Newest firstSeenAt first; equal times are ordered by id descending, so the order
            // stays stable across refreshes.
            logs.value = merged.filter { filter.matches(it) }
                .sortedWith(compareByDescending<MonitorLog> { it.firstSeenAt }.thenByDescending { it.id })
            if (logsGeneration.longValue == generation) {
                // Example: the page reports 5 unread, and two pending logs are unread, one of them
                // already on the page: the badge shows 5 + 1 = 6.
                val pendingUnread = journal.value.pending.count { key ->
                    val log = journal.value.records[key]
                    log != null && !log.read && page.items.none { it.id == log.id }
                }
                unreadCount.longValue = page.unreadCount + pendingUnread
            }
        }
        // When the fetch fails, every journal record that matches the filter is shown, so local
        // logs stay visible without the server.
        result.onFailure { e ->
            val filter = logFilter.value
            logs.value = journal.value.records.values.filter { filter.matches(it) }
                .sortedWith(compareByDescending { it.firstSeenAt })
            logsError.value = "读取提醒日志失败：${e.message}"
        }
        logsLoading.value = false
    }

    // When the window leaves composition, the channel, player, view model store, journal and id
    // are handed to MonitorDisposable.
    DisposableEffect(Unit) { registerAlertEffect(alertChannel, alertPlayer, viewModelStore, journalStore, id, this) }

    // Runs at start and on every account change; logging out or switching accounts closes the
    // journal, clears the plan and closes the window.
    LaunchedEffect(session.value.account) {
        if (session.value.account != ownerId || !GlobalViewModel.isLoggedIn) {
            journalStore.close()
            plan.value = null
            closeWindow(id)
            errorMessage.value = "账号已退出，盯盘停止"
        }
    }

    // Loads the plan once per id. On success it seeds follow-latest, both indicator configs and
    // the title, then loads the journal.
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
        // The journal is loaded only once a plan exists; a failed plan load leaves journalReady
        // false, so the sync loop never starts.
        if (plan.value == null) return@LaunchedEffect
        try {
            journalStore.load()
            journalReady.value = true
            // Registered after a successful load only, so the final sync at shutdown never runs
            // against an unloaded journal.
            ShutdownRegistry.register(id) { journalStore.sync() }
        } catch (e: Exception) {
            // catch (Exception) would also catch cancellation; rethrowing it keeps a cancelled
            // effect from being reported as a failed load.
            if (e is CancellationException) throw e
            errorMessage.value = "恢复本地提醒账本失败：${e.message}"
        }
    }

    // Runs about once a second while the owner stays logged in. A sync failure only sets the
    // warning, and the next pass retries.
    LaunchedEffect(journalReady.value) {
        if (!journalReady.value) return@LaunchedEffect
        var tick = 0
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
                // On passes 0, 15, 30 and so on the plan is re-fetched. The refresh is started as
                // a child of this loop, and the check below reads errorMessage as it stands at
                // that moment.
                RefreshMonitorLambda(repository, id, ownerId, alertLoading, alertSaving, plan, errorMessage, currentUserId, primaryIndicator, secondaryIndicator, followLatestFlow, onTitle).launch(this)
                // A plan-not-found message closes the journal and clears the plan, which also
                // mutes sound through the sound effect.
                if (errorMessage.value?.contains("盯盘不存在") == true) {
                    journalStore.close()
                    plan.value = null
                }
                // Also re-runs the log query, so the list and badge follow the server at the same
                // 15-pass rhythm.
                refreshTick.intValue++
            }
            delay(1000L)
        }
    }

    // Each journal change puts the pending logs on top of the shown list, replacing shown entries
    // with the same id or signalKey. It then bumps refreshTick so the server page is fetched
    // again.
    LaunchedEffect(journal.value) {
        val pendingLogs = journal.value.pending.mapNotNull { journal.value.records[it] }
        // While browsing history the list belongs to the fetched page and is not rewritten here.
        if (!browsingHistory.value) {
            val rest = logs.value.filter { log ->
                pendingLogs.none { it.id == log.id || it.signalKey == log.signalKey }
            }
            val filter = currentFilter.value
            logs.value = (pendingLogs + rest).filter { filter.matches(it) }
                .sortedWith(compareByDescending { it.firstSeenAt })
        }
        refreshTick.intValue++
    }

    // Any change to the primary config, secondary config, follow-latest or plan revision emits;
    // the revision is only a trigger and is dropped from the triple.
    LaunchedEffect(Unit) {
        // debounce(400) turns a burst of setting changes into one emission, handed to
        // MonitorPlanUpdater after 400 ms without changes.
        combine(
            primaryIndicator.config,
            secondaryIndicator.configState,
            followLatestFlow,
            snapshotFlow { plan.value?.revision }
        ) { primary, secondary, follow, _ ->
            Triple(primary, secondary, follow)
        }
            .debounce(400L)
            .collect(MonitorPlanUpdater(latestPlan, repository, followLatestFlow, ownerId, currentUserId, primaryIndicator, secondaryIndicator, onTitle, plan, errorMessage))
    }

    // Enabled only in tablet mode while the delivery settings are hidden; handleBackAction closes
    // the innermost open layer first.
    PlatformMonitorBackHandler(tabletMode && !alertSettingsVisible.value) {
        handleBackAction(onBackToMain, moreMenuOpen, filterPanelOpen, activePanel)
    }

    val planValue = plan.value
    // The key combines owner and window id; it stays null until the plan loads.
    val alertKey = if (planValue != null) "$ownerId/$id" else null
    // Default preferences stand in while the plan is null, so the toolbar always has a value to
    // show.
    val deliveryPreferences = planValue?.deliveryPreferences ?: AlertPreferences()
    // Rebuilt on every recomposition from the current flags, draft and messages.
    val alertState = AlertDeliveryState(
        alertKey,
        deliveryPreferences,
        alertDraft.value,
        alertLoading.value,
        alertSaving.value,
        planValue != null,
        alertStatus.value,
        soundWarning.value
    )
    // One lambda is shared by the title bar and the overlay, which only pass the width to lay it
    // out in.
    val alertSettings: @Composable (Dp) -> Unit = { width ->
        MonitorAlertButtons(
            alertState, onTitle, alertPlayer, scope, repository, followLatestFlow, currentUserId, id,
            alertChannel, plan, primaryIndicator, secondaryIndicator, ownerId, alertSaving, alertLoading,
            alertDraft, alertStatus, errorMessage, alertSettingsVisible, width
        )
    }

    // Fullscreen and tablet mode both select the frame's full layout.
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
    // Every view model of this cell goes into one store, so clearing the store releases them
    // together.
    val chartViewModelStore = remember { ViewModelStore() }
    val primary = remember { PrimaryChartViewModel(false).also { chartViewModelStore.put("primary", it) } }
    val secondary = remember { SecondaryChartViewModel(false).also { chartViewModelStore.put("secondary", it) } }
    // realtimeAllowed is read once here; remember has no keys, so a later change reaches this view
    // model only when the cell's key block rebuilds it.
    val chart = remember { ChartViewModel(SecurityRepository(), 1000, realtimeAllowed = realtimeAllowed).also { chartViewModelStore.put("chart", it) } }
    val sharedChartState = remember { ChartSharedViewModel().also { chartViewModelStore.put("shared", it) } }
    val mouseChartState = remember { ChartMouseViewModel().also { chartViewModelStore.put("mouse", it) } }
    val timeshare = remember { ChartBinder(SecurityRepository(), realtimeAllowed = realtimeAllowed).also { chartViewModelStore.put("timeshare", it) } }
    // The collector below always calls the newest callback without restarting its collection.
    val latestOnSnapshot by rememberUpdatedState(onSnapshot)
    // Collection runs only for the monitored cell and restarts when monitorEnabled changes, so
    // duplicate cells never feed the tracker.
    LaunchedEffect(chart, monitorEnabled) {
        if (monitorEnabled) {
            chart.state.collect { state ->
                val effectiveState = if (state.isLoading || state.chan.calculationGeneration == 0L) state.copy(security = null) else state
                // Loading states, and the raw bars shown before their chart is computed, reach the callback with the
                // security code cleared: the tracker's first look at a series is then a computed chart, whose signals
                // it marks seen, even when a live bar's state has conflated the full load away.
                latestOnSnapshot(effectiveState)
            }
        }
    }

    // Clears the cell's store when the cell leaves composition.
    DisposableEffect(Unit) { onDispose { chartViewModelStore.clear() } }

    // A cell with no security draws nothing; the effects above are already started and are still
    // released on dispose.
    val security: Security = cell.security ?: return

    // 聚焦日志后，将图表跳转到对应位置及前后 20 根 K 线
    LaunchedEffect(focusedLog?.id) {
        if (focusedLog != null) {
            // Suspends until the chart's bars reach the log's structural time. A new focused log
            // id cancels the wait.
            val data = sharedChartState.stateFlow
                .map { it.markets }
                .first { list -> list.any { it.time >= focusedLog.structuralTime } }
            val targetIndex = data.indexOfFirst { it.time >= focusedLog.structuralTime }
            if (targetIndex >= 0) {
                // Example: target 5 with lastIndex 100 gives bars 0..25; target 90 gives 70..100.
                val start = (targetIndex - 20).coerceAtLeast(0)
                val end = (targetIndex + 20).coerceAtMost(data.lastIndex)
                sharedChartState.onAction(ChartSharedAction.ChangeVisibleRange(start, end))
            }
        }
    }

    // The window-level configs are copied into this cell's own view models whenever either one
    // changes.
    LaunchedEffect(primaryConfig, secondaryConfig) {
        primary.applyConfig(primaryConfig)
        secondary.setConfig(secondaryConfig)
    }

    val subscribeQuoteTopic = security.subscribeQuoteTopic
    // subscribeKey is read from the chart state at composition time and used as the subscription
    // owner.
    val subscribeKey = chart.state.value.subscribeKey
    // Subscribes once per cell id and only when realtime is allowed.
    LaunchedEffect(cell.id) {
        if (realtimeAllowed)
            MqttManager.subscribeWithOwner(subscribeQuoteTopic, subscribeKey)
        // An intraday cell's bars come on its period topic, the one the chart takes them from.
        if (realtimeAllowed && FreqTopics.isIntradayFreq(cell.period)) MqttManager.subscribeWithOwner(security.getSubscribeFreqTopic(cell.period), subscribeKey, 1)
    }
    // Runs when the cell id changes or the cell leaves composition: every stored view model, the
    // timeshare binder and the chart's quote subscriptions are released together.
    DisposableEffect(cell.id) { MonitorDisposeEffect(chartViewModelStore, timeshare, subscribeKey) }

    // Keyed only on cell id, so the adjustment type and configs are those current when the cell
    // first appears; later changes reach the chart through the view models above.
    LaunchedEffect(cell.id) {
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

    // The title shows name, symbol and the period label.
    val chartName = "${security.name}  ${security.symbol}  ${freqLabel(cell.period)}"
    Box(Modifier.fillMaxSize()) {
        // KlineFreq.NONE selects the timeshare chart; every other period uses the standard chart
        // with kline data.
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

/**
 * The window title bar: leading slot, the plan name (or the loading text), the tool buttons,
 * fullscreen and the trailing slot.
 */
@Composable
private fun MonitorTitleBar(leading: @Composable () -> Unit, title: @Composable (Modifier, String) -> Unit, plan: MonitorPlan?, followLatestFlow: MutableStateFlow<Boolean>, deliveryControls: @Composable (Dp) -> Unit, onFullscreen: () -> Unit, trailing: @Composable () -> Unit, unreadCount: MutableLongState, followLatest: State<Boolean>, editing: MutableState<Boolean>, panel: MutableState<String>, deliveryVisible: MutableState<Boolean>, onSettings: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        leading()
        // The weight lets the title take the width left over after the buttons.
        title(Modifier.weight(1f), plan?.name ?: "正在读取盯盘…")
        // The callbacks are remembered so the tool buttons receive the same lambda objects across
        // recompositions.
        val onFollowLatestChange = remember(followLatestFlow) { { follow: Boolean -> followLatestFlow.value = follow } }
        // Entering the editor also closes any open panel.
        val onEditEnter = remember { { resetEditorState(editing, panel) } }
        val onShowLogs = remember { { panel.value = "logs" } }
        val onShowDelivery = remember { { enableEditorFlag(deliveryVisible) } }
        // onSettings runs first (the indicator panel close passed in), then the settings tab
        // toggles.
        val onOpenSettings = remember { { toggleSettingsTab(onSettings, panel) } }
        MonitorToolButtons(plan != null, unreadCount.longValue, followLatest.value, onFollowLatestChange, onEditEnter, onShowLogs, onShowDelivery, onOpenSettings, 40.dp, deliveryControls = deliveryControls)
        ActionButton("全屏", toolbar = true, onClick = onFullscreen, fontSize = 13.sp)
        trailing()
    }
}

/**
 * Trade facts are looked up only while both window configs equal the plan's saved ones; after any
 * unsaved change the lookup returns null. The lookup is also scoped to the cell and the plan
 * revision.
 */
private fun buildCellChart(plan: MonitorPlan, logCache: Lazy<MonitorLogCache>, cell: MonitorCell, primaryChartConfigState: State<PrimaryChartConfig>, secondaryChartConfigState: State<SecondaryChartConfig>, snapshot: TradePointSnapshot): TradePointLifecycleFacts? =
    if (plan.primaryConfig == primaryChartConfigState.value && plan.secondaryConfig == secondaryChartConfigState.value) logCache.value.find(snapshot, cell, plan.revision) else null

@Composable
private fun MonitorCellChart(plan: MonitorPlan, fullscreen: Boolean, activePlan: State<MonitorPlan?>, primaryChartConfigState: State<PrimaryChartConfig>, secondaryChartConfigState: State<SecondaryChartConfig>, runtime: MonitorLocalRuntime, titleState: State<String>, scope: CoroutineScope, alertChannel: Channel<MonitorSoundCue>, onSecondaryChartConfigClick: (SecondaryChartIndicatorType) -> Unit, logCache: Lazy<MonitorLogCache>, selectionHolder: SelectionHolder, followLatest: State<Boolean>, realtimeAllowed: Boolean, selectedLogState: MutableState<MonitorLog?>, ownerId: String, alertState: MutableState<String?>, errorState: MutableState<String?>, index: Int) {
    // The grid calls this with an index into plan.cells.
    val cell = plan.cells[index]
    // A change to the cell id, security code, period or fullscreen rebuilds the cell: new view
    // models, subscriptions and load.
    key(cell.id, cell.security?.code, cell.period, fullscreen) {
        // Only the first cell showing the same security and period is monitored, so one signal
        // alerts once.
        val monitored = plan.cells.indexOfFirst { it.security?.code == cell.security?.code && it.security?.type == cell.security?.type && it.period == cell.period } == index
        // A cell receives the selected log only when both its code and its period code match.
        val currentSelectedLog = selectedLogState.value?.takeIf { it.securityCode == cell.security?.code && it.period == cell.period.code }
        // The observer does not take plan as a key; it reads the plan through activePlan and so is
        // not rebuilt on every plan update.
        val onChartObserver = remember(activePlan, primaryChartConfigState, secondaryChartConfigState, runtime, titleState, scope, alertChannel) { ChartMonitorCoroutine(ownerId, runtime, titleState, primaryChartConfigState, secondaryChartConfigState, activePlan, scope, alertChannel, alertState, errorState) }
        // Rebuilt when the plan or cell changes, so lookups always use the current revision.
        val onChartTradeSnapshot = remember(plan, primaryChartConfigState, secondaryChartConfigState, logCache, cell) { { snapshot: TradePointSnapshot -> buildCellChart(plan, logCache, cell, primaryChartConfigState, secondaryChartConfigState, snapshot) } }
        // The observer's runSuspend becomes the cell's snapshot callback.
        MonitorChartCell(cell, primaryChartConfigState.value, secondaryChartConfigState.value, followLatest.value, monitored, onChartObserver::runSuspend, currentSelectedLog, realtimeAllowed, onSecondaryChartConfigClick, onChartTradeSnapshot, selectionHolder)
    }
}

/**
 * Clears only when settings is the open tab, so closing it never closes another panel.
 */
private fun clearSettingsTab(status2: MutableState<String>) {
  if (status2.value == "settings") {
    status2.value = ""
  }
}

/**
 * Same rule for the logs tab.
 */
private fun clearLogsTab(status2: MutableState<String>) {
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
  // Assigning a new filter changes a key of the log query effect, which re-runs it.
  filter.value = monitorLogFilter
  selectedLog.value = null
  // Clears the cursor and leaves history mode.
  latestLogs(beforeTime, beforeId, browsingHistory, refreshTick)
}

/**
 * Handles a click on a log row. locateLog receives the panel's paging flag as loading and its
 * error line as message.
 */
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
  // A null plan gives found == null and so takes the else branch.
  if (found == true) {
    selectedLog2.value = log
    // Only an unread log starts the mark-as-read work; a read log is just selected.
    if (!log.read) {
      scope.launch {
        RemoveMatchingLogLambda(repository, runtime, log, scope, refreshTick, ownerId, loading, message, titleState, generation)(this)
      }
    }
  } else {
    // The text appears in the log panel's error line.
    message.value =
      "\u5f53\u524d\u76ef\u76d8\u5df2\u79fb\u9664\u6b64\u80a1\u7968\u6216\u5468\u671f\uff0c\u65e0\u6cd5\u5b9a\u4f4d"
  }
}

/**
 * Copies the next cursor from the last page and sets the flag passed in; the panel passes
 * browsingHistory there.
 */
private fun loadNextPage(
  page2: MutableState<MonitorLogPage>,
  nextTime: MutableState<String?>,
  nextId: MutableState<String?>,
  loadingMore: MutableState<Boolean>,
) {
  nextTime.value = page2.value.nextTime
  nextId.value = page2.value.nextId
  loadingMore.value = true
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
  // Local to the editor; it blocks closing while a save runs.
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
  // Each edit launches a MonitorPlanApplier run in the window scope. The two view models are not
  // remember keys; they are captured at the first composition.
  val onPlanChange = remember(scope, repository, followLatestFlow, planState, onTitle) {
    { it: MonitorPlan ->
      scope.launch { MonitorPlanApplier(primaryViewModel, secondaryViewModel, it, saving, repository, followLatestFlow, ownerId, titleState, onTitle, planState, message, editing).run(this) }
      // Unit makes the lambda's type match the editor's callback instead of returning the Job.
      Unit
    }
  }
  // The save message is passed as activeSymbol, empty when there is none.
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

/**
 * A panel header with a weighted title, the caller's actions and a close icon.
 */
@Composable
private fun TitleRowWithClose(name: String, onClose: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
  Row(
    Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(name, Modifier.weight(1f))
    actions()
    IconButton(onClick = onClose, content = MonitorLogPanelComposables.closeIconLambda)
  }
}

/** One log row: code, name, period, type, source and status, unread in bold. */
@Composable
internal fun showMonitorLogRow(log: MonitorLog, isSelected: Boolean, onClick: () -> Unit, onDoubleClick: () -> Unit) {
  val colors = MaterialTheme.colorScheme
  // The selected row gets a 12% tint of the primary color; combinedClickable tells single from
  // double clicks.
  Column(
    Modifier.fillMaxWidth()
      .background(if (isSelected) colors.primary.copy(alpha = 0.12f) else Color.Transparent)
      .combinedClickable(onClick = onClick, onDoubleClick = onDoubleClick)
      .padding(horizontal = 12.dp, vertical = 6.dp)
  ) {
    // PEN and SEGMENT get labels; any other source is shown as it is.
    val source = if (log.source == "PEN") "笔" else if (log.source == "SEGMENT") "段" else log.source
    // Any status other than CANDIDATE or INVALIDATED, including an unknown one, is shown as
    // confirmed.
    val status = if (log.status == "CANDIDATE") "候选" else if (log.status == "INVALIDATED") "已失效" else "已确认"
    Text(
      "${log.securityName} ${log.securityCode} · ${SignalLogUtil.freqDisplayName(log.period)} · $source · ${log.signalType} $status",
      fontWeight = if (log.read) FontWeight.Normal else FontWeight.Bold,
    )
    // The price is shown with two decimals, so 12.3456 appears as 12.35.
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
    // Closing uses clearLogsTab, which leaves the panel alone if another tab has since opened.
    TitleRowWithClose("提醒日志", { clearLogsTab(panel) }) {
      // Refresh only bumps the tick, so the query runs again with the current filter and cursor.
      IconButton(onClick = { refreshTick.intValue++ }, content = MonitorLogPanelComposables.refreshIconLambda)
      // The mark-all-read work runs in the window scope with the paging flag as its busy flag.
      TextButton(onClick = { scope.launch { ClearAllLogsLambda(repository, id, scope, runtime, refreshTick, ownerId, logsPaging, logsError, titleState, generation)(this) } }) { Text("全部已读") }
      // The delete action takes the filter value at click time.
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
    // The row content is rebuilt when the items, the selected id or the plan change: a click
    // locates the log and a double click deletes it.
    val rows = remember(items, selectedLog.value?.id, plan) {
      MonitorLogItemContent(
        items, selectedLog.value?.id,
        { log -> locateLog(plan, scope, selectedLog, repository, runtime, refreshTick, ownerId, logsPaging, logsError, titleState, generation, log) },
        { log -> scope.launch { ClearSelectedLogLambda(repository, id, runtime, log, scope, selectedLog, beforeTime, beforeId, browsingHistory, refreshTick, ownerId, logsPaging, logsError, titleState, generation)(this) } },
      )
    }
    LazyColumn(Modifier.weight(1f)) {
      // Rows are keyed by log id; LazyColumn requires keys to be unique within the list.
      items(items.size, key = { items[it].id }) { index -> rows.renderItem(this, index) }
    }
    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
      if (logsLoading.value) Text("正在读取…", style = MaterialTheme.typography.labelSmall)
      // Shown only while browsing history; it returns to the newest page.
      if (browsingHistory.value) TextButton(onClick = { latestLogs(beforeTime, beforeId, browsingHistory, refreshTick) }, content = MonitorLogPanelComposables.returnLatestLambda)
      // Because browsingHistory is passed as the flag, loading earlier records also enters history
      // mode, which hides pending logs that are not on the page.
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
        { resetEditorState(editing, panel) },
        { panel.value = "logs" },
        { enableEditorFlag(deliveryVisible) },
        { toggleSettingsTab(closeIndicatorPanel, panel) },
        onFullscreen,
        modifier,
        deliveryControls,
    ) {
        // The content of the overlay box: notices, then loading, the editor, or the grid with its
        // log panel.
        Column(Modifier.fillMaxSize()) {
            // Expired, sync and error notices stack in that order; null ones are skipped.
            listOfNotNull(expiredNotice.value, syncWarning.value, errorMessage.value).forEach {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp))
            }
            if (plan == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("正在读取盯盘…") }
                // return@Column leaves only this column; the SettingsDialog after it is still
                // composed.
                return@Column
            }
            if (editing.value) {
                // The plan editor replaces the grid completely while editing is on.
                MonitorPlanContent(plan, scope, repository, followLatestFlow, ownerId, titleState, onTitle, planState, editing, primaryChart, secondaryChart)
                return@Column
            }
            // Lookups of trade facts read the shown logs and the journal's local-only records.
            val logCache = remember(logs.value, localOnlyLogs) { lazy { MonitorLogCache((logs.value + localOnlyLogs.value).asSequence()) } }
            // A signal's 弹窗 cue is shown as this window's own toast; the sync warning line stays for sync errors.
            val signalNotice = remember { mutableStateOf<String?>(null) }
            // One toaster per window shows that window's signal notices.
            val toaster = rememberToasterState()
            // Keyed on the notice. After showing it the notice is reset to null, so the same text
            // sent again still changes the key and shows again.
            LaunchedEffect(signalNotice.value) { signalNotice.value?.let { toaster.show(message = it, type = ToastType.Info); signalNotice.value = null } }
            Toaster(state = toaster, darkTheme = LocalDarkOverride.current.value, messageSlot = GlobalComposeHostSingletons.toastFactory)
            // The grid takes the remaining width and the log panel sits at its right.
            Row(Modifier.weight(1f).fillMaxWidth()) {
                MonitorGrid(plan.layout, Modifier.weight(1f).fillMaxHeight()) { index ->
                    MonitorCellChart(plan, fullscreen, activePlan, primaryConfig, secondaryConfig, runtime, titleState, scope, alertChannel, openIndicatorPanel, logCache, selectionHolder, followLatest, hasAccess, selectedLog, ownerId, signalNotice, errorMessage, index)
                }
                if (panel.value == "logs") {
                    // The log panel is 280 dp wide on a phone and 360 dp otherwise.
                    MonitorLogPanel(plan, scope, repository, runtime, windowKey, ownerId, titleState, panel, logs, selectedLog, logFilter, logPage, logsLoading, logsPaging, logsError, browsingHistory, beforeTime, beforeId, refreshTick, generation, Modifier.width(if (phoneMode) 280.dp else 360.dp).fillMaxHeight())
                }
            }
        }
        // Shown for the settings tab or while an indicator is being edited; dismissing clears
        // both.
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

/** Leaves the history pages ("返回最新"): no cursor, and a reload of the newest page. */
internal fun latestLogs(
  beforeTime: MutableState<String?>,
  beforeId: MutableState<String?>,
  browsingHistory: MutableState<Boolean>,
  refreshTick: MutableIntState,
) {
  // Clearing both cursor parts and leaving history, then bumping the tick, reloads the newest
  // page.
  beforeTime.value = null
  beforeId.value = null
  browsingHistory.value = false
  refreshTick.intValue++
}

/**
 * Clears both path states and the flag, and increments the version counter so effects keyed on it
 * run again.
 */
private fun resetLogState(
    exportPathState: MutableState<String?>,
    importPathState: MutableState<String?>,
    flagState: MutableState<Boolean>,
    logVersionState: MutableIntState,
) {
    exportPathState.value = null
    importPathState.value = null
    flagState.value = false
    logVersionState.intValue = logVersionState.intValue + 1
}

/**
 * Runs one log operation: sets the busy flag, waits for the journal, runs the operation and
 * reports the outcome, unless the request key changed meanwhile.
 */
internal suspend fun runLogOperation(
    runtime: MonitorLocalRuntime,
    requestKey: String,
    logBusyState: MutableState<Boolean>,
    statusState: MutableState<String?>,
    currentKeyState: State<String>,
    refreshTicketState: MutableLongState,
    operation: suspend () -> Result<Unit>,
    refreshNow: () -> Unit,
) {
    logBusyState.value = true
    statusState.value = null
    try {
        // awaitReady comes first, so the operation never runs against a journal still loading.
        runtime.awaitReady()
        val result = operation()
        // The key changed while the operation ran; its result no longer applies.
        if (currentKeyState.value != requestKey) return
        result
            .onSuccess {
                // The counter is bumped before the refresh; when it is logsGeneration, a query
                // already in flight then skips its unread count.
                refreshTicketState.longValue = refreshTicketState.longValue + 1L
                refreshNow()
            }
            .onFailure { error ->
                statusState.value = error.message ?: "日志操作失败"
            }
    } catch (e: Exception) {
        // Cancellation propagates; other exceptions become the status text.
        if (e is CancellationException) throw e
        statusState.value = "日志操作失败：" + e.message
    } finally {
        // The busy flag is cleared on every path, including the early return and cancellation.
        logBusyState.value = false
    }
}

private fun acknowledgeText(text: String) = Unit

private fun noOp() = Unit

private fun openBenefits() = GlobalViewModel.instance.openMemberBenefits()

/**
 * Returns the state's value at call time, so the newest action is used.
 */
private fun readChartAction(
    chartAction: State<suspend (StandardChartState) -> Unit>,
): suspend (StandardChartState) -> Unit {
    return chartAction.value
}

@Composable
private fun ClickableLabel(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The label is tappable through a tap detector; pointerInput keyed on Unit keeps the gesture
    // block from the first composition.
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        modifier = modifier.pointerInput(Unit) {
            detectTapGestures { onClick() }
        },
    )
}

/**
 * Saves pendingPlan with the current follow-latest value and returns whether the save succeeded; a
 * result for an outdated request returns false untouched.
 */
internal suspend fun loadMonitorData(
    repository: MonitorRepository,
    followLatest: MutableStateFlow<Boolean>,
    requestText: String,
    activeText: State<String>,
    chartViewModel: PrimaryChartViewModel,
    indicatorViewModel: SecondaryChartViewModel,
    setViewedPlan: (String) -> Unit,
    plan: MutableState<MonitorPlan?>,
    recoveryMessage: MutableState<String?>,
    pendingPlan: MonitorPlan,
): Boolean {
    // Follow-latest is read at save time, so a toggle made before the call is included.
    val result = repository.savePlan(
        pendingPlan.copy(followLatest = followLatest.value),
    )
    // The window has moved on to another request; drop this result.
    if (activeText.value != requestText) return false

    if (result.isSuccess) {
        val savedPlan = result.getOrThrow()
        // The saved plan replaces the shown one, so its revision and preferences become current.
        plan.value = savedPlan
        // The saved config is applied only if the view model still holds what was sent. Example:
        // the user changes the primary config while the save runs; the equality fails and the new
        // value is kept.
        if (chartViewModel.config.value == pendingPlan.primaryConfig) {
            chartViewModel.applyConfig(savedPlan.primaryConfig)
        }
        if (indicatorViewModel.configState.value == pendingPlan.secondaryConfig) {
            indicatorViewModel.setConfig(savedPlan.secondaryConfig)
        }
        setViewedPlan(savedPlan.name)
        recoveryMessage.value = null
    }
    // Any failure sets the recovery message, which says the window keeps monitoring with its
    // current charts.
    result.exceptionOrNull()?.let { throwable ->
        recoveryMessage.value =
            "配置尚未保存，本窗口按当前图表监测：${throwable.message}"
    }
    return result.isSuccess
}

/**
 * Saves new delivery preferences together with the current chart configs. It does nothing while a
 * save or load runs or before the plan exists.
 */
internal suspend fun saveMonitorConfig(
    chartViewModel: PrimaryChartViewModel,
    indicatorViewModel: SecondaryChartViewModel,
    requestText: String,
    saving: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    plan: MutableState<MonitorPlan?>,
    pendingPreferences: MutableState<AlertPreferences?>,
    saveError: MutableState<String?>,
    repository: MonitorRepository,
    followLatest: MutableStateFlow<Boolean>,
    activeText: State<String>,
    setViewedPlan: (String) -> Unit,
    recoveryMessage: MutableState<String?>,
    preferences: AlertPreferences,
    onSaved: () -> Unit = {},
) {
    if (saving.value || loading.value) return
    val savePlan = plan.value ?: return

    saving.value = true
    // The draft shows the chosen preferences while the request is in flight.
    pendingPreferences.value = preferences
    saveError.value = null
    try {
        // The pending plan takes both configs from the view models as they are now, plus the new
        // preferences.
        val saved = loadMonitorData(
            repository = repository,
            followLatest = followLatest,
            requestText = requestText,
            activeText = activeText,
            chartViewModel = chartViewModel,
            indicatorViewModel = indicatorViewModel,
            setViewedPlan = setViewedPlan,
            plan = plan,
            recoveryMessage = recoveryMessage,
            pendingPlan = savePlan.copy(
                primaryConfig = chartViewModel.config.value,
                secondaryConfig = indicatorViewModel.configState.value,
                deliveryPreferences = preferences,
            ),
        )
        // Outcome callbacks run only if the request is still current.
        if (activeText.value == requestText) {
            if (saved) {
                onSaved()
            } else {
                // The recovery message, when set, is the more specific text.
                saveError.value = recoveryMessage.value ?: "保存提醒方式失败，请重试"
            }
        }
    } finally {
        // The flags reset even when loadMonitorData throws or is cancelled.
        saving.value = false
        pendingPreferences.value = null
    }
}

/**
 * Re-reads the plan for the given symbol and takes it over when it is not older than the current
 * one.
 */
internal suspend fun loadChartSeries(
    repository: MonitorRepository,
    symbol: String,
    requestText: String,
    loading: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    plan: MutableState<MonitorPlan?>,
    errorMessage: MutableState<String?>,
    activeText: State<String>,
    chartViewModel: PrimaryChartViewModel,
    indicatorViewModel: SecondaryChartViewModel,
    followLatest: MutableStateFlow<Boolean>,
    setViewedPlan: (String) -> Unit,
) {
    // Skipped while a save or another load runs, or before the plan exists.
    if (loading.value || saving.value || plan.value == null) return

    loading.value = true
    errorMessage.value = null
    try {
        val result = repository.fetchPlan(symbol)
        if (activeText.value != requestText) return
        result.onSuccess { updated ->
            val currentPlan = plan.value ?: return@onSuccess
            // An equal revision is accepted too. Example: current 7 and fetched 7 updates the
            // plan; fetched 6 is ignored.
            if (updated.revision >= currentPlan.revision) {
                // Only take over settings the user has not changed since the plan was loaded.
                if (chartViewModel.config.value == currentPlan.primaryConfig) {
                    chartViewModel.applyConfig(updated.primaryConfig)
                }
                if (indicatorViewModel.configState.value == currentPlan.secondaryConfig) {
                    indicatorViewModel.setConfig(updated.secondaryConfig)
                }
                // Follow-latest is handled like the configs: only an unchanged local value is
                // replaced.
                if (followLatest.value == currentPlan.followLatest) {
                    followLatest.value = updated.followLatest
                }
                plan.value = updated
                setViewedPlan(updated.name)
            }
        }
        // A failure without a message gets a fixed text.
        result.exceptionOrNull()?.let { throwable ->
            errorMessage.value = throwable.message ?: "读取当前盯盘提醒方式失败"
        }
    } finally {
        loading.value = false
    }
}

/**
 * Under LOGIN_REQUIRED the action is not run and the global busy flag is set instead; every other
 * level runs the action.
 */
private fun runUnlessLoginRequired(action: AccessLevel, runAction: () -> Unit) {
    if (action == AccessLevel.LOGIN_REQUIRED){
        GlobalViewModel.instance.setBusy(true)
        return
    }
    runAction()
}

@Composable
private fun LoginTierLabel(option: AccessLevel, modifier: RowScope) {
    // Login text when login is required, otherwise the membership text.
    Text(if (option == AccessLevel.LOGIN_REQUIRED) "登录" else "会员等级与权益")
}

/**
 * Current entries come before incoming ones; entries with the same id are not merged here.
 */
private fun combineAlertSequences(current: Map<String, MonitorLog>, incoming: List<MonitorLog>): MonitorLogCache {
    return MonitorLogCache(current.values.asSequence() + incoming.asSequence())
}

private fun selectIndicatorType(
    statusState: MutableState<String>,
    option: MutableState<String>,
    addAction: SecondaryChartIndicatorType
) {
    // Stores the indicator type's name and switches the option to settings.
    statusState.value = addAction.name
    option.value = "settings"
}

private fun clearSettingsIfInactive(
    statusState: MutableState<String>, supportToggle: MutableState<String?>
) {
    // The second state is cleared whenever settings is not the open tab.
    if (statusState.value != "settings") {
        supportToggle.value = null
    }
}

/**
 * Returns a MonitorDisposable as the effect's result, so it receives the channel, player, store
 * and journal on dispose.
 */
private fun registerAlertEffect(
    key: Channel<MonitorSoundCue>, soundState: AlertPlayer, dependencies: ViewModelStore,
    primaryTier: MonitorLocalRuntime, defaultTab: String, delay: DisposableEffectScope
): DisposableEffectResult {
    return MonitorDisposable(key, soundState, dependencies, primaryTier, defaultTab)
}

private fun handleBackAction(
    onBack: () -> Unit, pendingState: MutableState<Boolean>,
    inputState: MutableState<Boolean>, option: MutableState<String>
) {
    // resolveMonitorMode chooses from the editor flag, the overlay flag and whether a panel is
    // open.
    val execute = resolveMonitorMode(
        isEditorVisible = pendingState.value, persistentOverlayActive = inputState.value,
        isMonitorModalVisible = !option.value.isBlank(),
    )
    when (execute) {
        // While a save is pending, back does nothing.
        MonitorPanelMode.WAIT_FOR_SAVE -> Unit
        MonitorPanelMode.EDITOR -> {
            pendingState.value = false
        }
        MonitorPanelMode.PANEL -> option.value = ""
        // Back reaches the host only when nothing inside the window is open.
        MonitorPanelMode.MAIN -> onBack()
    }
}

private fun saveDeliveryWithSound(
    context: MutableState<MonitorPlan?>, soundState: AlertPlayer,
    second: CoroutineScope, id: PrimaryChartViewModel,
    onFinish: SecondaryChartViewModel, model: String,
    option: MutableState<Boolean>, stateMachine: MutableState<Boolean>,
    onSuccess: MutableState<AlertPreferences?>, sharedPreferences: MutableState<String?>,
    baseUrl: MonitorRepository,
    count: MutableStateFlow<Boolean>, apiCacheTime: State<String>,
    currentTimeMillis: (String) -> Unit,
    startT: MutableState<String?>,
) {
    // Nothing happens before the plan loads. When sound is off, the player is started during the
    // click, before the toggle is launched.
    context.value?.deliveryPreferences?.let { panelState ->
        if (!panelState.sound) soundState.start()
        second.launch {
            ToggleSoundLambda(panelState, id, onFinish, model,
                option, stateMachine, context, onSuccess,
                sharedPreferences, baseUrl,
                count, apiCacheTime, currentTimeMillis,
                startT).launch(this)
        }
    }
}

private fun saveDelivery(
    id: MutableState<MonitorPlan?>, inputState: CoroutineScope,
    basePath: PrimaryChartViewModel, onSuccess: SecondaryChartViewModel,
    onFinish: String, action: MutableState<Boolean>,
    panTarget: MutableState<Boolean>, mostRecentIntegralType: MutableState<AlertPreferences?>,
    message: MutableState<String?>, sound: MonitorRepository, providerValue: MutableStateFlow<Boolean>,
    calculationResult: State<String>, currentTimeMillis: (String) -> Unit,
    dismissDuration: MutableState<String?>,
) {
    // Without a plan nothing is launched.
    id.value?.deliveryPreferences?.let { preferences ->
        inputState.launch {
            ToggleToastLambda(preferences, basePath, onSuccess, onFinish,
                action, panTarget, id, mostRecentIntegralType,
                message, sound, providerValue,
                calculationResult, currentTimeMillis, dismissDuration).launch(this)
        }
    }
}

private fun syncMonitorRepository(
    permissionState: CoroutineScope, lambda: MonitorRepository,
    symbol: String, writerFactory: String, option: MutableState<Boolean>,
    enabled: MutableState<Boolean>, usageMetadata: MutableState<MonitorPlan?>,
    granted: MutableState<String?>, isPro: State<String>,
    isEnabled: PrimaryChartViewModel, backupTimestamp: SecondaryChartViewModel,
    baseValue: MutableStateFlow<Boolean>, status: (String) -> Unit,
) {
    // The refresh runs in the given scope as its own coroutine.
    permissionState.launch {
        RefreshMonitorLambda(lambda, symbol,
            writerFactory,
            option, enabled,
            usageMetadata, granted,
            isPro, isEnabled,
            backupTimestamp, baseValue,
            status).launch(this)
    }
}

private fun savePreferences(
    second: CoroutineScope, id: PrimaryChartViewModel, basePath: SecondaryChartViewModel,
    onSuccess: String, onFinish: MutableState<Boolean>, action: MutableState<Boolean>,
    panTarget: MutableState<MonitorPlan?>, mostRecentIntegralType: MutableState<AlertPreferences?>,
    filterState: MutableState<String?>,
    message: MonitorRepository, sound: MutableStateFlow<Boolean>,
    providerValue: State<String>, calculationResult: (String) -> Unit,
    currentTimeMillis: MutableState<String?>,
    duration: AlertPreferences, onActivated: () -> Unit,
) {
    // The preferences passed in are saved instead of the plan's own. onActivated goes through to
    // SaveMonitorLambda.
    second.launch {
        SaveMonitorLambda(duration, onActivated, id, basePath,
            onSuccess, onFinish, action, panTarget,
            mostRecentIntegralType, filterState, message, sound,
            providerValue, calculationResult, currentTimeMillis).launch(this)
    }
}

/**
 * Starts the player, then queues a cue built from the index. trySend does not suspend, and the cue
 * is dropped if 64 are already waiting. A cue without a notification is checked only against
 * access in the consumer.
 */
private fun dismissAndSendIndex(
    formatter: AlertPlayer, second: Channel<MonitorSoundCue>, index: Int
) {
    formatter.start()
    second.trySend(MonitorSoundCue(index))
}

private fun dismissAlert(
    onDismiss: AlertPlayer
) {
    // Starts the player only; no cue is queued.
    onDismiss.start()
}

private fun setFlagState(option: MutableState<Boolean>, boolean: Boolean) {
    option.value = boolean
}

/**
 * Adapts the window's state to the delivery toolbar by building its seven callbacks from the
 * helpers above.
 */
@Composable
private fun MonitorAlertButtons(
    delivery: AlertDeliveryState, onLevelChange: (String) -> Unit,
    soundState: AlertPlayer, id: CoroutineScope, onSuccess: MonitorRepository,
    inputState: MutableStateFlow<Boolean>, monitorState: State<String>,
    backupTimestamp: String, onFinish: Channel<MonitorSoundCue>,
    model: MutableState<MonitorPlan?>, onSuccess2: PrimaryChartViewModel,
    sharedPreferences: SecondaryChartViewModel, debouncedIsSearching: String,
    onTravel: MutableState<Boolean>, stateMachine: MutableState<Boolean>,
    onSuccess2Count: MutableState<AlertPreferences?>, filterState: MutableState<String?>,
    store: MutableState<String?>, loadedState: MutableState<Boolean>,
    strategyTesting: Dp
) {
    // Remember keys include the scope, repository and key states; the other states passed are
    // captured from the first composition.
    val onSaveWithSound = remember(soundState, id, onSuccess, inputState, monitorState, onLevelChange) {
        {
            saveDeliveryWithSound(model, soundState, id, onSuccess2, sharedPreferences, debouncedIsSearching,
                onTravel, stateMachine, onSuccess2Count, filterState,
                onSuccess, inputState, monitorState, onLevelChange,
                store)
        }
    }
    val onSave = remember(id, onSuccess, inputState, monitorState, onLevelChange) {
        {
            saveDelivery(model, id, onSuccess2, sharedPreferences, debouncedIsSearching,
                onTravel, stateMachine, onSuccess2Count, filterState,
                onSuccess, inputState, monitorState, onLevelChange,
                store)
        }
    }
    val onSync = remember(id, onSuccess, backupTimestamp, monitorState, inputState, onLevelChange) {
        {
            syncMonitorRepository(id, onSuccess, backupTimestamp, debouncedIsSearching,
                stateMachine, onTravel, model, filterState, monitorState,
                onSuccess2, sharedPreferences, inputState, onLevelChange)
        }
    }
    val onSavePreferences = remember(id, onSuccess, inputState, monitorState, onLevelChange) {
        { preferences: AlertPreferences, onActivated: () -> Unit ->
            savePreferences(id, onSuccess2, sharedPreferences, debouncedIsSearching,
                onTravel, stateMachine, model, onSuccess2Count, filterState, onSuccess,
                inputState, monitorState, onLevelChange, store, preferences, onActivated)
        }
    }
    // Test playback: the index becomes a cue on the window's channel.
    val onDismissAndSend = remember(soundState, onFinish) {
        { index: Int ->
            dismissAndSendIndex(soundState, onFinish, index)
        }
    }
    val onDismiss = remember(soundState) {
        {
            dismissAlert(soundState)
        }
    }
    // Connects the toolbar's loaded flag to the state passed in, which the window uses as its
    // delivery-visible flag.
    val onLoadedChange = remember {
        { value: Boolean ->
            setFlagState(loadedState, value)
        }
    }
    // The width passed in lays out the toolbar's range.
    AlertDeliveryToolbar(delivery,
        onSaveWithSound,
        onSave,
        onSync,
        onSavePreferences,
        onDismissAndSend,
        onDismiss, hint = "仅对当前盯盘生效，可多选。",
        userDetails = "正在读取当前盯盘设置…",
        rangeWidth = strategyTesting,
        onLoadedChange = onLoadedChange)
}

private fun setFlowValue(count: MutableStateFlow<Boolean>, value: Boolean) {
    count.value = value
}

/**
 * Opens the editor and closes any panel, so both never show at once.
 */
private fun resetEditorState(pendingState: MutableState<Boolean>, option: MutableState<String>) {
    pendingState.value = true
    option.value = ""
}

private fun resetSelection(
    option: MutableState<String>
) {
    // Toggles the logs tab; any other open panel is replaced by logs.
    option.value = if (option.value == "logs") "" else "logs"
}

private fun enableEditorFlag(inputState: MutableState<Boolean>) {
    inputState.value = true
}

private fun toggleSettingsTab(
    onSettingsClick: () -> Unit,
    option: MutableState<String>
) {
    onSettingsClick()
    // onSettingsClick runs before the toggle; a second call closes the settings tab again.
    option.value = if (option.value == "settings") "" else "settings"
}
