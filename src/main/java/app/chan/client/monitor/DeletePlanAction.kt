/*
 * Deletes one monitor plan through the repository. On success it drops the plan's id from the
 * selection, clears the pending plan and reloads the list through refreshPlans; on failure it
 * shows the error message.
 */
package app.chan.client.monitor

import androidx.compose.runtime.MutableState

internal class DeletePlanAction(
    private val repository: MonitorRepository,
    private val plan: MonitorPlan,
    private val pendingPlan: MutableState<MonitorPlan?>,
    private val accountKey: String,
    private val planList: MutableState<List<MonitorPlan>>,
    private val text: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        repository.deleteMonitor(plan.id, null)
            .onSuccess {
                MonitorSelection.removeSelectedItem(plan.id)
                // Cleared only after a successful delete, so a failed delete keeps the pending
                // plan.
                pendingPlan.value = null
                refreshPlans(repository, accountKey, planList, text, busy)
            }
            .onFailure { text.value = it.message }
    }
}
