/*
 * Deletes the chosen backtest records on the IO dispatcher. It then removes the succeeded ids from
 * screen state, passes them to onDeleted and shows a toast.
 */
package quant.chan.client.screen.backtest

import app.chan.client.AppDispatchers
import dzx.chan.client.userinfo.ToasterViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class DeleteSelectedLambda(private val isActive: () -> Boolean, private val vm: BacktestViewModel, private val onDeleted: (Set<String>) -> Unit, private val ids: List<String>, private val enabled: Boolean, private val detailId: String) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val flow = vm.stateFlow
        try {
            // A null batch result ends the run early, but the finally block still clears the
            // deleting flag.
            val result = withContext(AppDispatchers.ioDispatcher) { BatchDeleteLambda(ids, isActive, enabled, vm, detailId).runSuspend(scope) } ?: return
            if (!isActive()) return
            // Cancels the running backtest job when the currently selected record was among those
            // deleted.
            if (result.succeededIds.contains(flow.value.selectedRecordId)) vm.backtestJob?.cancel()
            flow.update { current -> removeRecords(current, result.succeededIds) }
            onDeleted(result.succeededIds)
            val message = "已删除 ${result.succeededIds.size} 条回测记录"
            // With 3 deleted and 1 failed, a warning reports both counts. With no failures, an
            // info toast shows.
            if (result.failedIds.isEmpty()) ToasterViewModel.showInfo(message)
            else ToasterViewModel.showWarning("$message，${result.failedIds.size} 条失败，请重试")
        } finally {
            // Clears the in-progress flag whatever the outcome
            if (isActive()) flow.update { it.copy(deletingRecords = false) }
        }
    }
}
