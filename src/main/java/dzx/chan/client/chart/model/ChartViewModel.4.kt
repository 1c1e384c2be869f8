package dzx.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import app.chan.client.util.MutexLocker

@Stable
class ChartViewModel : ViewModel() {
    /**
     * One instance per view model, so every message goes through the same withLock.
     */
    private val coroutineExecutor = MutexLocker()

    // Passes an incoming MQTT message to the request processing through the coroutine executor.
    private suspend fun handleMqttMsg(message: HandleMqttMsg) {
        coroutineExecutor.withLock {
            processRequest(message)
        }
    }
}
