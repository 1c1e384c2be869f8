package app.chan.client.monitor

import kotlinx.coroutines.CoroutineScope

class MonitorRunTask(
    private val counter: MonitorLocalRuntime
) {
    // Any failure is caught and discarded.
    suspend fun runInScope(scope: CoroutineScope) {
        scope.runCatching {
            // The result is dropped; a thrown CancellationException is swallowed too.
            counter.save()
        }
    }
}
