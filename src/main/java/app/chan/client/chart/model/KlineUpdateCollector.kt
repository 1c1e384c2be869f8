/*
 * Applies one queued MQTT message to the chart view model. Stale messages are discarded first, and
 * when the item is flagged, the charts and intraday confirmation klines are reloaded before the
 * message is applied.
 */
package app.chan.client.chart.model

import dzx.chan.client.chart.enum.FreqTopics
import kotlin.Pair

internal class KlineUpdateCollector(
    private val item: BoundedEntryQueue.Item<Pair<Long, ChartAction.HandleMqttMsg>>,
    private val viewModel: ChartViewModel
) {

    suspend fun startSuspend() {
        // pair.first is compared with requestCounter, so a message tagged 4 is dropped once the
        // counter reads 5.
        val pair = item.entry.value

        // Drop messages that belong to an outdated request
        if (pair.first != viewModel.requestCounter.value) return

        // Reload the configs and the intraday confirmation freqs before applying the message
        if (item.needsReconcile) {
            // state.value is reread at each use, so the loads below see whatever configs
            // refreshChart left in state.
            viewModel.refreshChart(viewModel.state.value.primaryChartConfig, viewModel.state.value.secondaryChartConfig)

            val confirmationFreqs = IntervalNestingFactory
                .listConfirmationFreqs(viewModel.state.value.klineFreq, viewModel.state.value.primaryChartConfig)
                .filter { FreqTopics.isIntradayFreq(it) }

            confirmationFreqs.forEach { confirmationFreq ->
                viewModel.loadKlines(
                    confirmationFreq, viewModel.state.value.primaryChartConfig,
                    viewModel.state.value.secondaryChartConfig
                )
            }
        }

        viewModel.handleRequest(pair.second)
    }
}
