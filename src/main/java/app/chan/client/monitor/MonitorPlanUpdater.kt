/*
 * Collects triples of primary config, secondary config and follow flag. When a plan is loaded and
 * any of the three differs from it, it reloads monitor data for an updated copy of that plan. The
 * constructor's states, view models and callbacks pass unchanged into loadMonitorData.
 */
package app.chan.client.monitor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartViewModel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class MonitorPlanUpdater(
    private val planState: State<MonitorPlan?>,
    private val repository: MonitorRepository,
    private val flow: MutableStateFlow<Boolean>,
    private val symbol: String,
    private val statusState: State<String>,
    private val primaryViewModel: PrimaryChartViewModel,
    private val secondaryViewModel: SecondaryChartViewModel,
    private val onStatus: (String) -> Unit,
    private val planMutable: MutableState<MonitorPlan?>,
    private val mutableStatus: MutableState<String?>
) : FlowCollector<Triple<PrimaryChartConfig, SecondaryChartConfig, Boolean>> {
    override suspend fun emit(value: Triple<PrimaryChartConfig, SecondaryChartConfig, Boolean>) {
        updatePlanFromConfigs(value)
    }

    // Reloads monitor data only when the chart configuration or follow flag actually changed.
    private suspend fun updatePlanFromConfigs(values: Triple<PrimaryChartConfig, SecondaryChartConfig, Boolean>) {
        val (primaryConfig, secondaryConfig, followLatest) = values
        // The state is read on every emission, and with no plan loaded the triple is dropped, not
        // kept for later.
        val currentPlan = planState.value ?: return

        // For example, if the plan has followLatest true and the triple brings the same configs
        // with false, this test fails and a reload runs.
        if (currentPlan.primaryConfig == primaryConfig &&
            currentPlan.secondaryConfig == secondaryConfig &&
            currentPlan.followLatest == followLatest
        ) {
            return
        }

        // Other plan fields are carried over, and currentPlan itself is left unchanged.
        val nextPlan = currentPlan.copy(
            primaryConfig = primaryConfig,
            secondaryConfig = secondaryConfig,
            followLatest = followLatest,
        )

        // emit returns only after this call returns, so the next triple is handled only after
        // that.
        loadMonitorData(
            repository = repository,
            followLatest = flow,
            requestText = symbol,
            activeText = statusState,
            chartViewModel = primaryViewModel,
            indicatorViewModel = secondaryViewModel,
            setViewedPlan = onStatus,
            plan = planMutable,
            recoveryMessage = mutableStatus,
            pendingPlan = nextPlan,
        )
    }
}
