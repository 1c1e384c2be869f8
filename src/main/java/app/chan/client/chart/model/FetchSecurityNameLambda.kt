/*
 * Unsubscribes the owner label from the view model's current subscribeKey through MqttManager,
 * returning its Result.
 */
package app.chan.client.chart.model

import dzx.chan.client.mqtt.MqttManager

internal class FetchSecurityNameLambda(
    private val label: String,
    private val viewModel: ChartViewModel
) {
    suspend operator fun invoke(): Result<Unit> {
        return MqttManager.unsubscribeWithOwner(label, viewModel.state.value.subscribeKey)
    }
}
