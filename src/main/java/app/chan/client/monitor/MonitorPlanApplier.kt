/*
 * Applies a pending monitor plan. It raises the loading flag, snapshots both chart configs and
 * runs loadMonitorData. When that returns true, it copies the applied plan's configs into the view
 * models only where the user left them untouched, then clears the active flag. Loading is reset in
 * a finally block, so it cannot stay set after an exception or cancellation.
 */
package app.chan.client.monitor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

internal class MonitorPlanApplier(
	private val primaryViewModel: PrimaryChartViewModel,
	private val secondaryViewModel: SecondaryChartViewModel,
	private val plan: MonitorPlan,
	private val loading: MutableState<Boolean>,
	private val repository: MonitorRepository,
	private val flow: MutableStateFlow<Boolean>,
	private val symbol: String,
	private val symbolState: State<String>,
	private val onMessage: (String) -> Unit,
	private val planState: MutableState<MonitorPlan?>,
	private val messageState: MutableState<String?>,
	private val activeState: MutableState<Boolean>
) {
	suspend fun run(scope: CoroutineScope) {
		loading.value = true
		try {
			// Snapshots taken before the suspending load; comparing against them afterwards shows
			// whether the user edited a config while the load ran.
			val previousPrimary = primaryViewModel.config.value
			val previousSecondary = secondaryViewModel.configState.value
			if (loadMonitorData(
					repository = repository,
					followLatest = flow,
					pendingPlan = plan,
					requestText = symbol,
					activeText = symbolState,
					chartViewModel = primaryViewModel,
					indicatorViewModel = secondaryViewModel,
					setViewedPlan = onMessage,
					plan = planState,
					recoveryMessage = messageState,
				)
			) {
				// planState is read after the load, so it holds whatever loadMonitorData wrote; if
				// it is null no config is applied, but activeState is still cleared.
				planState.value?.let { appliedPlan ->
					// Only replace configs the user did not change while loading
					if (primaryViewModel.config.value == previousPrimary) {
						primaryViewModel.applyConfig(appliedPlan.primaryConfig)
					}
					if (secondaryViewModel.configState.value == previousSecondary) {
						secondaryViewModel.setConfig(appliedPlan.secondaryConfig)
					}
				}
				// Reached only when loadMonitorData returns true; on false, activeState keeps its
				// previous value.
				activeState.value = false
			}
		} finally {
			loading.value = false
		}
	}
}
