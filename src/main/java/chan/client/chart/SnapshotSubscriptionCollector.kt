/*
 * Handles each market-data-loaded notice by first passing it to the caller's callback and then,
 * when realtime updates are monitored on an intraday frequency, subscribing to the security's MQTT
 * topic for that frequency.
 */
package chan.client.chart

import androidx.compose.runtime.State
import dzx.chan.client.chart.enum.FreqTopics
import app.chan.client.chart.model.MarketDataLoadedNotice
import app.chan.client.chart.model.StandardChartState
import dzx.chan.client.mqtt.MqttManager
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotSubscriptionCollector(
    private val onNotice: (MarketDataLoadedNotice) -> Unit,
    private val monitorRealtimeUpdate: Boolean,
    private val stateHolder: State<StandardChartState>,
) : FlowCollector<MarketDataLoadedNotice> {
    override suspend fun emit(value: MarketDataLoadedNotice) {
        onNotice(value)
        // The frequency and the subscribe key are read from the current state at emit time, and
        // frequencies that FreqTopics does not count as intraday skip the subscription.
        if (monitorRealtimeUpdate && FreqTopics.isIntradayFreq(stateHolder.value.klineFreq)) {
            val subscribeTopic = value.security.getSubscribeFreqTopic(stateHolder.value.klineFreq)
            // The subscription is registered with the state's subscribeKey as its owner.
            MqttManager.subscribeWithOwner(subscribeTopic, stateHolder.value.subscribeKey, 1)
        }
    }
}
