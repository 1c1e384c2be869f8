/*
 * Saves one plan. It sets busy, clears the message and awaits savePlan, and then acts only if the
 * same account is still logged in: it clears busy and either deselects the plan and reloads the
 * list or shows the error message.
 */
package app.chan.client.monitor

import androidx.compose.runtime.MutableState
import app.chan.client.GlobalViewModel

internal class SubmitPlanAction(
    private val repository: MonitorRepository,
    private val plan: MonitorPlan,
    private val accountKey: String,
    private val busy: MutableState<Boolean>,
    private val text: MutableState<String?>,
    private val selectedPlan: MutableState<MonitorPlan?>,
    private val planList: MutableState<List<MonitorPlan>>,
    private val confirmShown: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        busy.value = true
        text.value = null
        repository.savePlan(plan).also {
            // Ignore the result if the account changed while saving
            if (GlobalViewModel.account != accountKey || !GlobalViewModel.isLoggedIn) return@also
            // Reached only for the unchanged account; otherwise busy stays true.
            busy.value = false
            it.onSuccess {
                selectedPlan.value = null
                refreshPlans(repository, accountKey, planList, text, confirmShown)
            }.onFailure { err -> text.value = err.message }
        }
    }
}
