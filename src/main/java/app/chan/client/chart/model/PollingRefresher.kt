/*
 * Applies a secondary chart config change once any load in progress has ended. It polls the
 * loading flag every 16 ms. Then, under the view model's mutex, it builds a snapshot from the
 * current markets and both configs and passes it to applyUpdate with a copied state.
 */
package app.chan.client.chart.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class PollingRefresher(private val viewModel: ChartViewModel, private val action: ChartAction.ChangeSecondaryChartConfig) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // Wait until the current load has finished
        while (viewModel.state.value.isLoading) {
            delay(16)
        }
        viewModel.mutex.withLock {
            val m = viewModel.state.value
            val chart = viewModel.loadSnapshot(m.markets, action.primaryChartConfig, action.secondaryChartConfig)
            viewModel.applyUpdate(chart) { applyConfig(chart, action, it) }
        }
    }

    /**
     * Keeps every other field of the state but always sets resetChart to false, whereas a full
     * load takes resetChart from its request.
     */
    private fun applyConfig(chart: Chan, config: ChartAction.ChangeSecondaryChartConfig, m: StandardChartState): StandardChartState {
        return m.copy(
            resetChart = false,
            chan = chart,
            primaryChartConfig = config.primaryChartConfig,
            secondaryChartConfig = config.secondaryChartConfig,
        )
    }
}
