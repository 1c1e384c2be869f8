package app.chan.client.monitor

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.ViewModelStore
import chan.client.alert.AlertPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Disposable handle for the monitor. On dispose it closes [channel], stops [alertPlayer],
 * clears [viewModelStore] and closes [chanCounter]. When [ShutdownRegistry.unregister]
 * returns true for [id], it then launches a finishing coroutine for [chanCounter] in a new
 * supervisor scope on the main dispatcher and returns without waiting for it.
 */
internal class MonitorDisposable(
    private val channel: Channel<MonitorSoundCue>,
    private val alertPlayer: AlertPlayer,
    private val viewModelStore: ViewModelStore,
    private val chanCounter: MonitorLocalRuntime,
    private val id: String,
) : DisposableEffectResult {

    override fun dispose() {
        channel.close()
        alertPlayer.stop()
        viewModelStore.clear()
        chanCounter.close()
        // Only a true result launches the finishing cycle; a false one ends dispose after the
        // closing steps.
        val claimed = ShutdownRegistry.unregister(id)
        if (claimed) {
            // A new scope is created because the effect being disposed has none of its own;
            // nothing keeps or cancels it.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
            // Runs after chanCounter.close() above, so the final save runs on an already
            // closed counter.
            scope.launch { MonitorRunTask(chanCounter).runInScope(this) }
        }
    }
}
