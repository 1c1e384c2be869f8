/*
 * Renders one monitor plan cell of a lazy grid by index. Its opened and checked flags come from
 * shared collections, and the plan actions are passed unchanged to MonitorPlanGridCell. The plan
 * list is untyped, so each item is cast when its cell is drawn.
 */
package app.chan.client.monitor

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dzx.chan.client.mobile.components.SelectionState

internal class LazyGridItemContent(
    private val plans: List<Any?>,
    private val keepIds: Collection<String>,
    private val onOpen: (MonitorPlan) -> Unit,
    private val onEdit: (MonitorPlan) -> Unit,
    private val onDelete: (MonitorPlan) -> Unit,
    private val onToggle: (MonitorPlan) -> Unit,
    private val selectionMode: Boolean,
    private val selection: SelectionState,
    private val readOnly: Boolean,
) {
    @Composable
    fun planItem(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Throws if the element is not a MonitorPlan, and index must lie within plans.
        val plan = plans[index] as MonitorPlan
        MonitorPlanGridCell(
            plan = plan,
            opened = keepIds.contains(plan.id),
            onOpen = onOpen,
            onEdit = onEdit,
            onDelete = onDelete,
            onClose = onToggle,
            selecting = selectionMode,
            checked = selection.selectedItems.orEmpty().contains(plan.id),
            busy = readOnly,
            onSelect = remember(selection, plan) { PlanIdCallback(selection, plan) },
        )
    }
}
