/*
 * Flips the sound flag and saves the result through saveMonitorConfig, using the same state wiring
 * as SaveMonitorLambda. The flip starts from the alertPreferences captured at construction, not
 * from prefsState. An instance built before a later save therefore toggles that older snapshot. No
 * onSaved callback is passed.
 */
package app.chan.client.monitor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chan.client.alert.AlertPreferences
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/** Toggles the sound preference by copying current [alertPreferences] with sound flipped. */
internal class ToggleSoundLambda(
    private val alertPreferences: AlertPreferences,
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
     * Returns only after saveMonitorConfig returns.
     */
    suspend fun launch(scope: CoroutineScope) {
        // copy changes only sound: sound true with toast false becomes sound false with toast
        // false. Repeated calls on one instance give the same result, since alertPreferences is a
        // val.
        val next = alertPreferences.copy(sound = !alertPreferences.sound)
        // Named arguments keep enabledState as saving and busyState as loading, though both are
        // MutableState<Boolean>.
        saveMonitorConfig(
            chartViewModel = primaryChartViewModel, indicatorViewModel = secondaryChartViewModel,
            requestText = symbol,
            saving = enabledState, loading = busyState, plan = planState,
            pendingPreferences = prefsState, saveError = statusState, repository = repository,
            followLatest = loadingFlow, activeText = titleState, setViewedPlan = onStatus, recoveryMessage = detailState, preferences = next,
        )
    }
}
