package app.chan.client.monitor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import app.chan.client.GlobalViewModel
import chan.client.alert.AlertPreferences
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartViewModel
import app.chan.client.chart.model.StandardChartState
import kotlinx.coroutines.flow.MutableStateFlow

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
                alertPreferences = preferences,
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
        val result = repository.fetchSeries(symbol)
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
