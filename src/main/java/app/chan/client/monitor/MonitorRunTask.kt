package app.chan.client.monitor

import kotlinx.coroutines.CoroutineScope

class MonitorRunTask(
    private val counter: MonitorLocalRuntime
) {
    // Any failure is rethrown to the caller.
    suspend fun runInScope(scope: CoroutineScope) {
        scope.runCatching {
            // A thrown CancellationException is rethrown too.
            counter.save()
        }.getOrThrow()
    }
}
