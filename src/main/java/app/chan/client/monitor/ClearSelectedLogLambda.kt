package app.chan.client.monitor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Deletes a single log on the server. On success it removes the log locally,
 * drops the selection if it pointed at that log, and reloads the latest logs.
 */
internal class ClearSelectedLogLambda(
    private val repository: MonitorRepository,
    private val logKey: String,
    private val runtime: MonitorLocalRuntime,
    private val log: MonitorLog,
    private val scope: CoroutineScope,
    private val selectedLog: MutableState<MonitorLog?>,
    private val status: MutableState<String?>,
    private val message: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val pageIndex: MutableIntState,
    private val planKey: String,
    private val enabled: MutableState<Boolean>,
    private val query: MutableState<String?>,
    private val title: State<String>,
    private val duration: MutableLongState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The server delete runs first; the local clear, selection drop and refresh run only in the
     * second block passed to runLogOperation.
     */
    override suspend fun invoke(effectScope: CoroutineScope) {
        runLogOperation(runtime, planKey, enabled, query, title, duration, {
            repository.deleteLog(logKey, runtime.resolveId(log))
        }, {
            run {
        // Launched in scope and not awaited, so the selection check and refresh below may run
        // before the local clear finishes.
        scope.launch {
            runtime.removeLogs { logItem -> logItem.id == log.id } // clear matching logs locally
        }
        // Compared by id, not by instance, so a copy of the removed log also clears the selection.
        if (selectedLog.value?.id == log.id) selectedLog.value = null // drop the selection if it is the removed log
        latestLogs(status, message, loading, pageIndex)
    }
        })
    }
}
