package app.chan.client.monitor

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.ViewModelStore
import dzx.chan.client.chart.timeshare.ChartBinder
import dzx.chan.client.mqtt.MqttManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MonitorDisposeEffect(
    private val store: ViewModelStore,
    private val binder: ChartBinder,
    private val topic: String
) : DisposableEffectResult {
    override fun dispose() {
        // The store is cleared right away; the launched job is not awaited, so dispose returns
        // first.
        store.clear()
        // Runs in its own scope so it outlives the disposed composition.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            // The binder is released before the owner's subscriptions are dropped.
            binder.release()
            MqttManager.notifyTopicChanged(topic)
        }
    }
}
