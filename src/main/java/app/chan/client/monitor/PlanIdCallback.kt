/*
 * A callback that toggles the plan's id in the shared SelectionState each time it is invoked.
 */
package app.chan.client.monitor

import dzx.chan.client.mobile.components.SelectionState

internal class PlanIdCallback(
    private val selection: SelectionState,
    private val plan: MonitorPlan,
) : () -> Unit {
    override fun invoke() {
        selection.toggle(plan.id)
    }
}
