/*
 * Watches MQTT result states and starts a channel sync each time Loading arrives while logged in.
 * Every other result is ignored.
 */
package app.chan.client

import dzx.chan.client.mqtt.MqttResult
import kotlinx.coroutines.flow.FlowCollector

class StateChangeCollector(private val globalViewModel: GlobalViewModel) : FlowCollector<MqttResult> {
    override suspend fun emit(value: MqttResult) {
        if (value == MqttResult.Loading && globalViewModel.isLoggedIn) {
            globalViewModel.syncChannel.sync()
        }
    }
}
