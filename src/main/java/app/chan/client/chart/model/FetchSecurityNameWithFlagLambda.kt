/*
 * Subscribes the owner label to the view model's current subscribeKey through MqttManager, passing
 * 1, and returns its Result.
 */
package app.chan.client.chart.model

import dzx.chan.client.mqtt.MqttManager

internal class FetchSecurityNameWithFlagLambda(
    private val label: String,
    private val viewModel: ChartViewModel
) {
    suspend operator fun invoke(): Result<Unit> {
        return MqttManager.subscribeWithOwner(label, viewModel.state.value.subscribeKey, 1)
    }
}
