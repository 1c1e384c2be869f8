package app.chan.client.monitor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.ViewModelStore
import app.chan.client.GlobalState
import app.chan.client.GlobalViewModel
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartViewModel
import app.chan.client.chart.model.StandardChartState
import chan.client.alert.AlertDeliveryState
import chan.client.alert.AlertDeliveryToolbar
import chan.client.alert.AlertPlayer
import chan.client.alert.AlertPreferences
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Composable
internal fun MonitorWindowContent(
    client: GlobalState,
    onClose: () -> Unit,
    onAlertPreferences: (AlertPreferences) -> Unit,
    onJournalChange: (MonitorLocalJournal) -> Unit,
) {
    // Always holds the latest client without restarting anything that reads it.
    val clientState = rememberUpdatedState(client)
    val planState = remember { mutableStateOf(MonitorPlan(tickers = emptyList())) }
    // Keyed on client, so this state and the ones below reset when a different client is passed,
    // while planState above keeps its value.
    val titleState = remember(client) { mutableStateOf(client.alias) }
    val dirtyState = remember(client) { mutableStateOf(false) }
    val preferencesState = remember(client) {
        mutableStateOf(MonitorAlertRule.fromPreferences(client.alertPreferences))
    }
    val queryState = remember(client) { mutableStateOf("") }
    val filterState = remember(client) { mutableStateOf("全部") }
    val sortState = remember(client) { mutableStateOf("时间") }
    val selectedLogState = remember(client) { mutableStateOf<MonitorLog?>(null) }
    val pageState = remember(client) {
        mutableStateOf(MonitorLogPage(emptyList(), 0L, 0, 0))
    }
    val exportPathState = remember(client) { mutableStateOf<String?>(null) }
    val importPathState = remember(client) { mutableStateOf<String?>(null) }

    val busyState = remember(client) { mutableStateOf(false) }

    val runtimeState = remember(client) { mutableStateOf<MonitorLocalRuntime?>(null) }
    val statusState = remember(client) { mutableStateOf("就绪") }
    val lastRefreshState = remember(client) { mutableLongStateOf(0L) }
    val primaryState = remember(client) {
        mutableStateOf(PrimaryChartConfig(period = DmaPeriod.fiveMin))
    }
    val secondaryState = remember(client) {
        mutableStateOf(SecondaryChartConfig(good = false, period = DmaPeriod.fiveMin))
    }
    val pausedState = remember(client) { mutableStateOf(false) }
}

@Composable
private fun RowScope.ChartPreview(
    type: DmaType,
) {
}

private data class SampleLevel(
    val value: Double,
    val delta: Double,
    val speed: Double,
    val date: OffsetDateTime,
)

private fun sampleLevel(
    base: Double,
    index: Int,
): SampleLevel {
    val wave = sin(index * 0.42) * base * .026 +
            cos(index * 0.16) * base * .012
    val value = base + wave
    /**
     * The wave is recomputed at index - 1, so delta is the change from the previous sample. With
     * base 100 at index 0, value is 101.2, previous is about 100.12, delta is about 1.08 and speed
     * is about 0.43.
     */
    val previous = base + sin((index - 1) * 0.42) * base * .026 +
            cos((index - 1) * 0.16) * base * .012
    val delta = value - previous
    return SampleLevel(
        value = value,
        delta = delta,
        speed = delta / 2.5,
        date = OffsetDateTime.now().minusSeconds((120 - index) * 2L),
    )
}

private data class BounceLevel(
    val yBounce: Double,
    val color: Color,
    val solid: Boolean,
)

@Composable
private fun MonitorPlanEditor(
    editor: String,
    error: String,
    status: String,
    onEditorChange: (String) -> Unit,
    onSave: () -> Unit,
    onRestart: () -> Unit,
) {
}

@Composable
private fun MonitorRuleEditor(
    query: String,
    onQueryChange: (String) -> Unit,
    preferences: AlertPreferences,
    onPreferencesChange: (AlertPreferences) -> Unit,
    onSave: () -> Unit,
    onTest: () -> Unit,
    onFindOverdue: () -> Unit,
    onTrigger: () -> Unit,
) {
}

@Composable
private fun MonitorOverview(plan: MonitorPlan) {
}

@Composable
private fun MonitorLogPanel(
    page: MonitorLogPage,
    filter: MonitorLogFilter,
    onFilterChange: (MonitorLogFilter) -> Unit,
    selected: MonitorLog?,
    onSelect: (MonitorLog) -> Unit,
    onNextPage: () -> Unit,
    onPreviousPage: () -> Unit,
    onRetry: () -> Unit,
    onExport: () -> Unit,
    onInspectImport: () -> Unit,
    onCommitImport: () -> Unit,
    onUndoImport: () -> Unit,
    onClear: () -> Unit,
    busy: Boolean,
    exportPath: String?,
    importPath: String?,
    status: String,
    recovering: Boolean,
) {
}

private data class VisibleLog(
    val index: Int,
    val log: MonitorLog,
)

private fun resetLogState(
    exportPathState: MutableState<String?>,
    importPathState: MutableState<String?>,
    flagState: MutableState<Boolean>,
    logVersionState: MutableIntState,
) {
    exportPathState.value = null
    importPathState.value = null
    flagState.value = false
    /**
     * Bumping the version makes readers of it reload even when the paths were already null.
     */
    logVersionState.intValue = logVersionState.intValue + 1
}

private suspend fun runLogOperation(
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
    // A null status means no error; clearing it first keeps an earlier message from showing next
    // to a new result.
    statusState.value = null
    try {
        runtime.awaitReady()
        val result = operation()
        // The key changed while the operation ran; its result no longer applies.
        if (currentKeyState.value != requestKey) return
        result
            .onSuccess {
                // The ticket is bumped before refreshNow so that the refresh already sees the new
                // value.
                refreshTicketState.longValue = refreshTicketState.longValue + 1L
                refreshNow()
            }
            .onFailure { error ->
                statusState.value = error.message ?: "日志操作失败"
            }
    } catch (e: Exception) {
        // Coroutine cancellation arrives as a CancellationException, which this catch would
        // otherwise swallow and report as a failure; rethrowing lets cancellation propagate.
        if (e is CancellationException) throw e
        statusState.value = "日志操作失败：" + e.message
    } finally {
        // Runs on success, failure, cancellation and the stale-key return alike, so the busy flag
        // never stays set.
        logBusyState.value = false
    }
}

private fun acknowledgeText(text: String) = Unit

private fun noOp() = Unit

private fun openBenefits() = GlobalViewModel.instance.openMemberBenefits()

private fun releaseMonitorWindows() {
    clearPerformanceDiagnostics()
}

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
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        modifier = modifier.pointerInput(Unit) {
            detectTapGestures { onClick() }
        },
    )
}

private suspend fun loadMonitorData(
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
    val result = repository.savePlan(
        pendingPlan.copy(followLatest = followLatest.value),
    )
    // The window has moved on to another request; drop this result.
    if (activeText.value != requestText) return false

    if (result.isSuccess) {
        val savedPlan = result.getOrThrow()
        plan.value = savedPlan
        // Apply the saved config only if the user has not changed the chart since the snapshot was
        // taken, so edits made during the save are kept.
        if (chartViewModel.config.value == pendingPlan.primaryConfig) {
            chartViewModel.applyConfig(savedPlan.primaryConfig)
        }
        if (indicatorViewModel.configState.value == pendingPlan.secondaryConfig) {
            indicatorViewModel.setConfig(savedPlan.secondaryConfig)
        }
        setViewedPlan(savedPlan.name)
        recoveryMessage.value = null
    }
    // On failure the window keeps monitoring with the unsaved chart settings and says so.
    result.exceptionOrNull()?.let { throwable ->
        recoveryMessage.value =
            "配置尚未保存，本窗口按当前图表监测：${throwable.message}"
    }
    return result.isSuccess
}

private suspend fun saveMonitorConfig(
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
    // A save never overlaps a save or a series load, so both paths cannot write the plan and chart
    // configs at the same time.
    if (saving.value || loading.value) return
    // Without a loaded plan there is nothing to copy the chart settings into, so the call does
    // nothing.
    val savePlan = plan.value ?: return

    saving.value = true
    // The chosen preferences stay visible as pending until the save ends; the finally block clears
    // them even on failure or cancellation.
    pendingPreferences.value = preferences
    saveError.value = null
    try {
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
        // A result for a request the window has left is dropped silently, with no callback and no
        // error.
        if (activeText.value == requestText) {
            if (saved) {
                onSaved()
            } else {
                // On failure, the recovery message set by loadMonitorData is shown; the fixed text
                // is used only when none is set.
                saveError.value = recoveryMessage.value ?: "保存提醒方式失败，请重试"
            }
        }
    } finally {
        saving.value = false
        pendingPreferences.value = null
    }
}

private suspend fun loadChartSeries(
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
    // A load never starts during a save, and never starts before a plan exists.
    if (loading.value || saving.value || plan.value == null) return

    loading.value = true
    errorMessage.value = null
    try {
        val result = repository.fetchPlan(symbol)
        // Returning here still runs the finally block, so loading is always reset.
        if (activeText.value != requestText) return
        result.onSuccess { updated ->
            val currentPlan = plan.value ?: return@onSuccess
            // An older revision is ignored; an equal revision is still applied.
            if (updated.revision >= currentPlan.revision) {
                // Only take over settings the user has not changed since the plan was loaded.
                if (chartViewModel.config.value == currentPlan.primaryConfig) {
                    chartViewModel.applyConfig(updated.primaryConfig)
                }
                if (indicatorViewModel.configState.value == currentPlan.secondaryConfig) {
                    indicatorViewModel.setConfig(updated.secondaryConfig)
                }
                if (followLatest.value == currentPlan.followLatest) {
                    followLatest.value = updated.followLatest
                }
                plan.value = updated
                setViewedPlan(updated.name)
            }
        }
        // A failure without a message gets a fixed fallback text.
        result.exceptionOrNull()?.let { throwable ->
            errorMessage.value = throwable.message ?: "读取当前盯盘提醒方式失败"
        }
    } finally {
        loading.value = false
    }
}

/**
 * Under LOGIN_REQUIRED the action never runs. The global busy flag is set to true instead, and
 * nothing resets it here.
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
    // The label depends only on the access level. Any level other than LOGIN_REQUIRED shows the
    // membership text.
    Text(if (option == AccessLevel.LOGIN_REQUIRED) "登录" else "会员等级与权益")
}

/**
 * Cached values come first and incoming items follow, in list order. The map keys are dropped, and
 * this step removes no duplicates.
 */
private fun combineAlertSequences(current: Map<String, MonitorLog>, incoming: List<MonitorLog>): MonitorLogCache {
    return MonitorLogCache(current.values.asSequence() + incoming.asSequence())
}

private fun selectIndicatorType(
    statusState: MutableState<String>,
    option: MutableState<String>,
    addAction: SecondaryChartIndicatorType
) {
    // The enum name is stored before the panel switches to "settings", so the settings panel opens
    // with the chosen indicator already set.
    statusState.value = addAction.name
    option.value = "settings"
}

private fun clearSettingsIfInactive(
    statusState: MutableState<String>, supportToggle: MutableState<String>
) {
    // The check reads statusState but clears supportToggle. The detail survives only while the
    // settings panel is the active one.
    if (statusState.value != "settings") {
        supportToggle.value = null
    }
}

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
    // Back is resolved by priority: a pending save, then an open editor, then a visible panel, and
    // only then leaving the screen. A blank status counts as no panel.
    val execute = resolveMonitorMode(
        isEditorVisible = pendingState.value, persistentOverlayActive = inputState.value,
        isMonitorModalVisible = !option.value.isBlank(),
    )
    when (execute) {
        // Back is ignored while a save is in progress.
        MonitorPanelMode.WAIT_FOR_SAVE -> Unit
        MonitorPanelMode.EDITOR -> {
            pendingState.value = false
        }
        // Clearing to "" hides the panel, because visibility is tested with isBlank.
        MonitorPanelMode.PANEL -> option.value = ""
        MonitorPanelMode.MAIN -> onBack()
    }
}

private fun saveDeliveryWithSound(
    context: MutableState<MonitorPlan>, soundState: AlertPlayer,
    second: CoroutineScope, id: PrimaryChartViewModel,
    onFinish: SecondaryChartViewModel, model: String,
    option: MutableState<String>, stateMachine: MutableState<String?>,
    onSuccess: MutableState<Boolean>, sharedPreferences: MutableState<Boolean>,
    baseUrl: MonitorRepository,
    count: MutableStateFlow<List<MonitorLog>>, apiCacheTime: State<List<MonitorLog>>,
    currentTimeMillis: (List<MonitorLog>) -> Unit,
    startT: MutableState<List<MonitorPlan>>,
) {
    // Nothing is launched when there is no plan or the plan has no delivery preferences.
    context.value?.deliveryPreferences?.let { panelState ->
        if (!panelState.sound) soundState.start()
        second.launch {
            saveMonitor(panelState, id, onFinish, model,
                option, stateMachine, context, onSuccess,
                sharedPreferences, baseUrl,
                count, apiCacheTime, currentTimeMillis,
                startT)
        }
    }
}

private fun saveDelivery(
    id: MutableState<MonitorPlan>, inputState: CoroutineScope,
    basePath: PrimaryChartViewModel, onSuccess: SecondaryChartViewModel,
    onFinish: String, action: MutableState<String>,
    panTarget: MutableState<String?>, mostRecentIntegralType: MutableState<Boolean>,
    message: MutableState<Boolean>, sound: MonitorRepository, providerValue: MutableStateFlow<List<MonitorLog>>,
    calculationResult: State<List<MonitorLog>>, currentTimeMillis: (List<MonitorLog>) -> Unit,
    dismissDuration: MutableState<List<MonitorPlan>>,
) {
    // This has the same guard as the sound variant, but never touches the player.
    id.value?.deliveryPreferences?.let { preferences ->
        inputState.launch {
            saveMonitor(preferences, basePath, onSuccess, onFinish,
                action, panTarget, id, mostRecentIntegralType,
                message, sound, providerValue,
                calculationResult, currentTimeMillis, dismissDuration)
        }
    }
}

private fun syncMonitorRepository(
    permissionState: CoroutineScope, lambda: MonitorRepository,
    symbol: String, writerFactory: String, option: MutableState<String?>,
    enabled: MutableState<String>, usageMetadata: MutableState<MonitorPlan>,
    granted: MutableState<Boolean>, isPro: State<List<MonitorLog>>,
    isEnabled: PrimaryChartViewModel, backupTimestamp: SecondaryChartViewModel,
    baseValue: MutableStateFlow<List<MonitorLog>>, status: (List<MonitorLog>) -> Unit,
) {
    // The refresh runs in the given scope, so this returns before the repository has been read.
    permissionState.launch {
        refreshMonitor(lambda, symbol,
            writerFactory,
            option, enabled,
            usageMetadata, granted,
            isPro, isEnabled,
            backupTimestamp, baseValue,
            status)
    }
}

private fun savePreferences(
    second: CoroutineScope, id: PrimaryChartViewModel, basePath: SecondaryChartViewModel,
    onSuccess: String, onFinish: MutableState<String>, action: MutableState<String?>,
    panTarget: MutableState<MonitorPlan>, mostRecentIntegralType: MutableState<Boolean>,
    filterState: MutableState<Boolean>,
    message: MonitorRepository, sound: MutableStateFlow<List<MonitorLog>>,
    providerValue: State<List<MonitorLog>>, calculationResult: (List<MonitorLog>) -> Unit,
    currentTimeMillis: MutableState<List<MonitorPlan>>,
    duration: AlertPreferences, onActivated: () -> Unit,
) {
    // The preferences passed in are saved instead of the plan's own. onActivated goes through to
    // saveMonitor.
    second.launch {
        saveMonitor(duration, onActivated, id, basePath,
            onSuccess, onFinish, action, panTarget,
            mostRecentIntegralType, filterState, message, sound,
            providerValue, calculationResult, currentTimeMillis)
    }
}

private fun dismissAndSendIndex(
    formatter: AlertPlayer, second: Channel<MonitorSoundCue>, index: Int
) {
    // The player is started before the cue is queued. trySend never suspends, and a cue that
    // cannot be delivered is dropped without notice.
    formatter.start()
    second.trySend(MonitorSoundCue(index))
}

private fun dismissAlert(
    onDismiss: AlertPlayer
) {
    onDismiss.start()
}

private fun setFlagState(option: MutableState<Boolean>, boolean: Boolean) {
    option.value = boolean
}

@Composable
private fun MonitorAlertButtons(
    delivery: AlertDeliveryState, onLevelChange: (List<MonitorLog>) -> Unit,
    soundState: AlertPlayer, id: CoroutineScope, onSuccess: MonitorRepository,
    inputState: MutableStateFlow<List<MonitorLog>>, monitorState: State<List<MonitorLog>>,
    backupTimestamp: String, onFinish: Channel<MonitorSoundCue>,
    model: MutableState<MonitorPlan>, onSuccess2: PrimaryChartViewModel,
    sharedPreferences: SecondaryChartViewModel, debouncedIsSearching: String,
    onTravel: MutableState<String>, stateMachine: MutableState<String?>,
    onSuccess2Count: MutableState<Boolean>, filterState: MutableState<Boolean>,
    store: MutableState<List<MonitorPlan>>, loadedState: MutableState<Boolean>,
    strategyTesting: Dp
) {
    // Each callback is rebuilt only when one of its listed keys changes. Otherwise the toolbar
    // gets the same lambda across recompositions.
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
    // This has no keys, so it is created once and keeps writing to the loadedState from the first
    // composition.
    val onLoadedChange = remember {
        { value: Boolean ->
            setFlagState(loadedState, value)
        }
    }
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

/**
 * A StateFlow emits only on change, so assigning the current value again reaches no collectors.
 */
private fun setFlowValue(count: MutableStateFlow<Boolean>, value: Boolean) {
    count.value = value
}

private fun resetEditorState(pendingState: MutableState<Boolean>, option: MutableState<String>) {
    // The busy flag is raised before the panel is cleared.
    pendingState.value = true
    option.value = ""
}

private fun resetSelection(
    option: MutableState<String>
) {
    // This toggles the log panel. From "logs" it goes to "", and from any other panel it goes
    // straight to "logs".
    option.value = if (option.value == "logs") "" else "logs"
}

private fun enableEditorFlag(inputState: MutableState<Boolean>) {
    inputState.value = true
}

private fun toggleSettingsTab(
    onSettingsClick: () -> Unit,
    option: MutableState<String>
) {
    // The callback runs first, whatever the current panel, and the settings panel is toggled
    // afterwards.
    onSettingsClick()
    option.value = if (option.value == "settings") "" else "settings"
}
