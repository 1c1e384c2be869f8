/*
 * Forwards every collected MQTT message, without filtering, to the global view model's user-state
 * handler.
 */
package app.chan.client

import dzx.chan.client.mqtt.MqttMsg
import kotlinx.coroutines.flow.FlowCollector

class UserStateCollector(private val globalViewModel: GlobalViewModel) : FlowCollector<MqttMsg> {
    override suspend fun emit(value: MqttMsg) {
        globalViewModel.acceptUserStateMessage(value)
    }
}
