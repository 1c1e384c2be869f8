/*
 * Runs one log operation for symbol through runLogOperation. The operation deletes, in the
 * repository, the logs that match filter for query, and the refreshNow callback updates the local
 * state to match. The loading flag, status text, current title and durationState are passed in as
 * its busy, status, current-key and refresh-ticket states.
 */
package app.chan.client.monitor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 加载监控计划数据；远端删除后清理本地匹配的日志与选中项，并更新分页状态。
 */
class MonitorLoadCoroutine(
    private val repository: MonitorRepository,
    private val query: String,
    private val filter: MonitorLogFilter,
    private val launchScope: CoroutineScope,
    private val runtime: MonitorLocalRuntime,
    private val selectedLog: MutableState<MonitorLog?>,
    private val queryState: MutableState<String?>,
    private val detailState: MutableState<String?>,
    private val enabledState: MutableState<Boolean>,
    private val pageIndexState: MutableIntState,
    private val symbol: String,
    private val loadingState: MutableState<Boolean>,
    private val statusState: MutableState<String?>,
    private val titleState: State<String>,
    private val durationState: MutableLongState,
) {
    /**
     * 调用数据加载流程，并传入仓库请求与删除后的本地清理回调。
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        // refreshNow starts the local removal on launchScope without waiting for it to finish. It
        // clears the selected log if the filter matches it, then calls latestLogs with the query,
        // detail, enabled and page-index states.
        runLogOperation(
            runtime = runtime,
            requestKey = symbol,
            logBusyState = loadingState,
            statusState = statusState,
            currentKeyState = titleState,
            refreshTicketState = durationState,
            operation = {
                repository.deleteMatchingLogs(query, filter)
            },
            refreshNow = {
            launchScope.launch { runtime.removeLogs(filter::matches) }
            if (selectedLog.value?.let(filter::matches) == true) selectedLog.value = null
            latestLogs(queryState, detailState, enabledState, pageIndexState)
        },
        )
    }
}
