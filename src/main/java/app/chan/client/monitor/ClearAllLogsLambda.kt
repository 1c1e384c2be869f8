package app.chan.client.monitor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Clears the logs for a key on the server. On success it updates every local log
 * and bumps the page index.
 */
internal class ClearAllLogsLambda(
    private val repository: MonitorRepository,
    private val key: String,
    private val scope: CoroutineScope,
    private val runtime: MonitorLocalRuntime,
    private val pageIndex: MutableIntState,
    private val planKey: String,
    private val enabled: MutableState<Boolean>,
    private val query: MutableState<String?>,
    private val title: State<String>,
    private val duration: MutableLongState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(effectScope: CoroutineScope) {
        runLogOperation(runtime, planKey, enabled, query, title, duration, {
            // Only key goes to the server; the local update below applies no key filter.
            repository.markAllLogsRead(key)
        }, {
            run {
        // Launched and not awaited, so pageIndex changes before markRead may have finished.
        scope.launch {
            runtime.markRead { true } // every local log matches
        }
        pageIndex.intValue++
    }
        })
    }
}
