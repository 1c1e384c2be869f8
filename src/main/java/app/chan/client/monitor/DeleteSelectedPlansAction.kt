/*
 * Deletes several monitor plans in one batch, then removes the deleted ids from the selection and
 * the shown list, reports them through onDeleted and shows an info or warning toast. The account
 * check runs again after the batch and in finally, so results that arrive after an account switch
 * change nothing.
 */
package app.chan.client.monitor

import androidx.compose.runtime.MutableState
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.BatchDeleter.deleteBatch

internal class DeleteSelectedPlansAction(
    private val plans: List<MonitorPlan>,
    private val isAccountValid: () -> Boolean,
    private val onDeleted: (Set<String>) -> Unit,
    private val repository: MonitorRepository,
    private val accountKey: String,
    private val planList: MutableState<List<MonitorPlan>>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val result = deleteBatch(plans.map { it.id }, isAccountValid) { id ->
                repository.deleteMonitor(id, null)
            }
            // A null result or a changed account leaves the list, selection and toast untouched.
            if (result == null || !isAccountValid()) return

            result.succeededIds.forEach(MonitorSelection::removeSelectedItem)
            planList.value = planList.value.filterNot { it.id in result.succeededIds }
            onDeleted(result.succeededIds)

            val message = "已删除 ${result.succeededIds.size} 个盯盘"
            if (result.failedIds.isEmpty()) {
                ToasterViewModel.showInfo(message)
            } else {
                ToasterViewModel.showWarning("$message，${result.failedIds.size} 个失败，请重试")
            }
        } finally {
            if (isAccountValid()) busy.value = false
        }
    }
}
