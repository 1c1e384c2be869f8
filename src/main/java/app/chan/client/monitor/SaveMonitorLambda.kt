/*
 * Captures the preferences to store, a completion callback and the monitor's states and view
 * models, then passes them to saveMonitorConfig on launch. The fields are renamed at the call:
 * enabledState becomes saving, busyState loading, statusState saveError, loadingFlow followLatest,
 * onStatus setViewedPlan and detailState recoveryMessage. Unlike the toggle classes, this one
 * passes the preferences unchanged and also passes onDone as onSaved.
 */
package app.chan.client.monitor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chan.client.alert.AlertPreferences
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/** Runs [saveMonitorConfig] with the given [preferences] and [onDone]. */
internal class SaveMonitorLambda(
    private val preferences: AlertPreferences,
    private val onDone: () -> Unit,
    private val primaryChartViewModel: PrimaryChartViewModel,
    private val secondaryChartViewModel: SecondaryChartViewModel,
    private val symbol: String,
    private val enabledState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val planState: MutableState<MonitorPlan?>,
    private val prefsState: MutableState<AlertPreferences?>,
    private val statusState: MutableState<String?>,
    private val repository: MonitorRepository,
    private val loadingFlow: MutableStateFlow<Boolean>,
    private val titleState: State<String>,
    private val onStatus: (String) -> Unit,
    private val detailState: MutableState<String?>,
) {
    /**
     * Completes only after saveMonitorConfig returns, because the call runs directly inside this
     * suspend function.
     */
    suspend fun launch(scope: CoroutineScope) {
        // Named arguments tie each field to its parameter, so the constructor's order can differ
        // from saveMonitorConfig's without mixing up same-typed states.
        saveMonitorConfig(
            chartViewModel = primaryChartViewModel, indicatorViewModel = secondaryChartViewModel,
            requestText = symbol,
            saving = enabledState, loading = busyState, plan = planState,
            pendingPreferences = prefsState, saveError = statusState, repository = repository,
            followLatest = loadingFlow, activeText = titleState, setViewedPlan = onStatus, recoveryMessage = detailState,
            preferences = preferences, onSaved = onDone,
        )
    }
}
