/*
 * Bundles a fixed symbol, a period, the monitor's Compose states, both chart view models, a
 * loading flow and a status callback, then hands all of them to loadChartSeries when launch is
 * called. Nothing is computed here. The class only holds the arguments so the call can be made
 * later from a suspend context, and the states are passed as the same objects it holds.
 */
package app.chan.client.monitor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/** Runs [loadChartSeries] for [symbol] and [period] with the given states. */
internal class RefreshMonitorLambda(
    private val repository: MonitorRepository,
    private val symbol: String,
    private val period: String,
    private val enabledState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val planState: MutableState<MonitorPlan?>,
    private val statusState: MutableState<String?>,
    private val titleState: State<String>,
    private val primaryChartViewModel: PrimaryChartViewModel,
    private val secondaryChartViewModel: SecondaryChartViewModel,
    private val loadingFlow: MutableStateFlow<Boolean>,
    private val onStatus: (String) -> Unit,
) {
    /**
     * Suspends until loadChartSeries returns, so the calling coroutine waits for the whole load.
     */
    suspend fun launch(scope: CoroutineScope) {
        // Arguments go by position, so their order must match loadChartSeries; swapping two
        // same-typed states such as enabledState and busyState would still compile.
        loadChartSeries(repository, symbol, period, enabledState, busyState, planState, statusState, titleState, primaryChartViewModel, secondaryChartViewModel, loadingFlow, onStatus)
    }
}
