package app.chan.client.monitor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Deletes a log on the server. On success it updates the local logs sharing its
 * signal key or id and bumps the page index.
 */
internal class RemoveMatchingLogLambda(
    private val repository: MonitorRepository,
    private val runtime: MonitorLocalRuntime,
    private val log: MonitorLog,
    private val scope: CoroutineScope,
    private val pageIndex: MutableIntState,
    private val planKey: String,
    private val enabled: MutableState<Boolean>,
    private val query: MutableState<String?>,
    private val title: State<String>,
    private val duration: MutableLongState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(effectScope: CoroutineScope) {
        // The server receives the id from runtime.resolveId, not log.id itself.
        runLogOperation(runtime, planKey, enabled, query, title, duration, {
            repository.markLogRead(runtime.resolveId(log))
        }, {
            run {
        // Not awaited, so pageIndex is bumped before markRead may have finished.
        scope.launch {
            // Other logs sharing this signal key are updated too, not only the deleted one.
            runtime.markRead { current -> current.signalKey == log.signalKey || current.id == log.id } // logs matching by signal key or id
        }
        pageIndex.intValue++
    }
        })
    }
}
