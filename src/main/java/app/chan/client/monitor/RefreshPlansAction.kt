/*
 * Wraps refreshPlans as a suspend callable object, binding the repository, the account key and the
 * list, message and busy states it passes on.
 */
package app.chan.client.monitor

import androidx.compose.runtime.MutableState

internal class RefreshPlansAction(
    private val repository: MonitorRepository,
    private val accountKey: String,
    private val planList: MutableState<List<MonitorPlan>>,
    private val text: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        refreshPlans(repository, accountKey, planList, text, busy)
    }
}
