/*
 * Collects MQTT messages and turns each one into a HandleMqttMsg action for the chart view model,
 * together with the primary and secondary chart configs.
 */
package chan.client.chart

import androidx.compose.runtime.State
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.model.ChartAction
import app.chan.client.chart.model.ChartViewModel
import dzx.chan.client.mqtt.MqttMessage2
import kotlinx.coroutines.flow.FlowCollector

internal class ChartConfigEmitter(
    private val viewModel: ChartViewModel,
    private val primaryState: State<PrimaryChartConfig>,
    private val secondaryState: State<SecondaryChartConfig>,
) : FlowCollector<MqttMessage2> {
    /**
     * Both configs are read from their State on each emit, so every message goes out with the
     * configs that are current at that moment.
     */
    override suspend fun emit(value: MqttMessage2) {
        viewModel.handleAction(
            ChartAction.HandleMqttMsg(value, primaryState.value, secondaryState.value),
        )
    }
}
