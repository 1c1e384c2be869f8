package app.chan.client.monitor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.ViewModelStore
import app.chan.client.GlobalViewModel
import chan.client.alert.AlertDeliveryState
import chan.client.alert.AlertDeliveryToolbar
import chan.client.alert.AlertPlayer
import chan.client.alert.AlertPreferences
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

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
private fun combineAlertSequences(current: Map<String, MonitorApi>, incoming: List<MonitorApi>): MonitorLogCache {
    return MonitorLogCache(current.values.asSequence() + incoming.asSequence())
}

private fun selectIndicatorType(
    statusState: MutableState<String>,
    option: MutableState<String>,
    addAction: SecondaryChartIndicatorType
) {
    // The enum name is stored before the panel switches to "settings", so the settings panel opens
    // with the chosen indicator already set.
    setDetail(statusState, addAction.name)
    setStatus2(option, "settings")
}

private fun clearSettingsIfInactive(
    statusState: MutableState<String>, supportToggle: MutableState<String>
) {
    // The check reads statusState but clears supportToggle. The detail survives only while the
    // settings panel is the active one.
    if (getStatus(statusState) != "settings") {
        setDetail(supportToggle, null)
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
        saving = getBusy(pendingState), editing = getRunning(inputState),
        panelVisible = !getStatus(option).isBlank(),
    )
    when (execute) {
        // Back is ignored while a save is in progress.
        MonitorPanelMode.WAIT_FOR_SAVE -> Unit
        MonitorPanelMode.EDITOR -> {
            setBusy(pendingState, false)
        }
        // Clearing to "" hides the panel, because visibility is tested with isBlank.
        MonitorPanelMode.PANEL -> setStatus2(option, "")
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
    count: MutableStateFlow<List<MonitorApi>>, apiCacheTime: State<List<MonitorApi>>,
    currentTimeMillis: (List<MonitorApi>) -> Unit,
    startT: MutableState<List<MonitorPlan>>,
) {
    // Nothing is launched when there is no plan or the plan has no delivery preferences.
    getPlan2(context)?.deliveryPreferences?.let { panelState ->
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
    message: MutableState<Boolean>, sound: MonitorRepository, providerValue: MutableStateFlow<List<MonitorApi>>,
    calculationResult: State<List<MonitorApi>>, currentTimeMillis: (List<MonitorApi>) -> Unit,
    dismissDuration: MutableState<List<MonitorPlan>>,
) {
    // This has the same guard as the sound variant, but never touches the player.
    getPlan2(id)?.deliveryPreferences?.let { preferences ->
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
    granted: MutableState<Boolean>, isPro: State<List<MonitorApi>>,
    isEnabled: PrimaryChartViewModel, backupTimestamp: SecondaryChartViewModel,
    baseValue: MutableStateFlow<List<MonitorApi>>, status: (List<MonitorApi>) -> Unit,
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
    message: MonitorRepository, sound: MutableStateFlow<List<MonitorApi>>,
    providerValue: State<List<MonitorApi>>, calculationResult: (List<MonitorApi>) -> Unit,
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
    setLoaded(option, boolean)
}

@Composable
private fun MonitorAlertButtons(
    delivery: AlertDeliveryState, onLevelChange: (List<MonitorApi>) -> Unit,
    soundState: AlertPlayer, id: CoroutineScope, onSuccess: MonitorRepository,
    inputState: MutableStateFlow<List<MonitorApi>>, monitorState: State<List<MonitorApi>>,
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
    setBusy(pendingState, true)
    setStatus2(option, "")
}

private fun resetSelection(
    option: MutableState<String>
) {
    // This toggles the log panel. From "logs" it goes to "", and from any other panel it goes
    // straight to "logs".
    setStatus2(option, if (getStatus(option) == "logs") "" else "logs")
}

private fun enableEditorFlag(inputState: MutableState<Boolean>) {
    setLoaded(inputState, true)
}

private fun toggleSettingsTab(
    onSettingsClick: () -> Unit,
    option: MutableState<String>
) {
    // The callback runs first, whatever the current panel, and the settings panel is toggled
    // afterwards.
    onSettingsClick()
    setStatus2(option, if (getStatus(option) == "settings") "" else "settings")
}
