/*
 * When invoked, unsubscribes from the given MQTT topic, passing the state's subscribeKey as the
 * owner.
 */
package app.chan.client.chart.model

import dzx.chan.client.mqtt.MqttManager
import kotlinx.coroutines.CoroutineScope

class SettingSaver(private val topic: String, private val state: StandardChartState,) {

    suspend operator fun invoke(scope: CoroutineScope) {
        MqttManager.unsubscribeWithOwner(topic, state.subscribeKey)
    }
}
