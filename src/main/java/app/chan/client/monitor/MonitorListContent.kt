package app.chan.client.monitor

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import dzx.chan.client.mobile.components.MobileListEmptyState
import dzx.chan.client.mobile.components.MobilePullToRefreshBox
import dzx.chan.client.mobile.components.SelectionState

@Composable
private fun RefreshIcon(tint: Color) {
    Icon(
        Icons.Outlined.Refresh,
        contentDescription = "\u5237\u65b0\u5217\u8868",
        modifier = Modifier.size(20.dp),
        tint = tint,
    )
}

@Composable
private fun BoxWithConstraintsScope.MonitorListLayout(
    plans: List<MonitorPlan>,
    selectedPlans: Collection<MonitorPlan>,
    selectionMode: Boolean,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onCreate: () -> Unit,
    onPlanClick: (MonitorPlan) -> Unit,
    onEdit: (MonitorPlan) -> Unit,
    onDelete: (MonitorPlan) -> Unit,
    onToggle: (MonitorPlan) -> Unit,
    loggedIn: Boolean,
    editable: Boolean,
    multiSelect: Boolean,
    selection: SelectionState,
) {
    // Selection mode always uses one column; otherwise the width decides, e.g. 700dp gives 2 and
    // 950dp gives 3.
    val columns = when {
        selectionMode -> 1
        maxWidth >= 900.dp -> 3
        maxWidth >= 600.dp -> 2
        else -> 1
    }

    // Not being logged in shows the empty state even when plans exist, and adds a second line to
    // its description.
    val content: @Composable (BoxScope.() -> Unit) = {
        if (plans.isEmpty() || !loggedIn) {
            MobileListEmptyState(
                title = "\u6682\u65e0\u76ef\u76d8",
                description = "\u81ea\u7531\u7ec4\u5408\u5206\u65f6\u4e0e\u5468\u671f\u56fe\u8868\uff0c\u4ee5\u7f20\u8bba\u7684\u89c6\u89d2\u5b9e\u65f6\u63d0\u9192\u4e70\u5356\u70b9\u3002\u901a\u8fc7\uff08https://monitor-app.example/\uff09\u7f51\u7ad9\u4f7f\u7528Web\u7aef\u6216\u4e0b\u8f7d\u684c\u9762\u7aef\u4f53\u9a8c\u66f4\u597d\u7684\u591a\u5c4f\u76ef\u76d8\uff01" +
                    if (!loggedIn) "\n\u767b\u5f55\u540e\u5373\u53ef\u521b\u5efa\u548c\u7ba1\u7406\u81ea\u5df1\u7684\u76ef\u76d8\u3002" else "",
                refreshing,
                actionLabel = "\u521b\u5efa\u76ef\u76d8",
                onAction = onCreate,
            )
        } else {
            renderListContent(
                columns, selectionMode, onPlanClick, loggedIn, plans,
                selectedPlans, onEdit, onDelete, onToggle,
                editable, selection, multiSelect,
            )
        }
    }

    if (selectionMode) {
        MobilePullToRefreshBox(
            refreshing = refreshing,
            onRefresh = onRefresh,
            enabled = loggedIn && !multiSelect,
            content = content,
        )
    } else {
        renderListContent(
            columns, selectionMode, onPlanClick, loggedIn, plans,
            selectedPlans, onEdit, onDelete, onToggle,
            editable, selection, multiSelect,
        )
    }
}

private fun requestDeleteSelected(
    plans: List<MonitorPlan>,
    selection: SelectionState,
    pendingDelete: MutableState<List<MonitorPlan>?>,
) {
    // A null selectedIds counts as nothing selected, so this stores an empty list rather than
    // null. The result keeps the order of plans, and selected ids with no matching plan are
    // dropped.
    pendingDelete.value = plans.filter { plan -> (selection.selectedIds ?: emptySet()).contains(plan.id) }
}

private fun clearPendingDelete(pendingDelete: MutableState<List<MonitorPlan>?>) {
    pendingDelete.value = null
}

// Passes the result reported by the delete callback on to the selection, together with the ids of the given plans.
private fun applyDeleteResult(selection: SelectionState, plans: List<MonitorPlan>, result: Set<String>) {
    selection.applyDeleteResult(result, plans.map { it.id }.toSet())
}

private fun confirmDelete(
    onDelete: ((List<MonitorPlan>, (Set<String>) -> Unit) -> Unit)?,
    toDelete: List<MonitorPlan>,
    pendingDelete: MutableState<List<MonitorPlan>?>,
    selection: SelectionState,
    plans: List<MonitorPlan>,
) {
    // The pending list is cleared before the callback runs, so it is cleared even when onDelete is
    // null.
    pendingDelete.value = null
    // The result is applied against the ids of all plans, not only the ones being deleted.
    onDelete?.invoke(toDelete) { result -> applyDeleteResult(selection, plans, result) }
}

@Composable
private fun RowScope.DeleteLabel(colorScheme: ColorScheme) {
    Text("\u5220\u9664", color = colorScheme.error)
}

@Composable
private fun ConfirmDeleteButton(
    pendingDelete: MutableState<List<MonitorPlan>?>,
    onDelete: ((List<MonitorPlan>, (Set<String>) -> Unit) -> Unit)?,
    toDelete: List<MonitorPlan>,
    selection: SelectionState,
    plans: List<MonitorPlan>,
    deleting: Boolean,
    colorScheme: ColorScheme,
) {
    TextButton(
        onClick = { confirmDelete(onDelete, toDelete, pendingDelete, selection, plans) },
        enabled = !deleting,
    ) {
        DeleteLabel(colorScheme)
    }
}

/**
 * Null means no delete is pending; cancelling deletes nothing and leaves the selection untouched.
 */
private fun cancelPendingDelete(pendingDelete: MutableState<List<MonitorPlan>?>) {
    pendingDelete.value = null
}

@Composable
private fun CancelDeleteButton(pendingDelete: MutableState<List<MonitorPlan>?>) {
    TextButton(onClick = { cancelPendingDelete(pendingDelete) }) {
        Text("\u53d6\u6d88")
    }
}

@Composable
private fun DeleteConfirmText(toDelete: List<MonitorPlan>) {
    // The count shown is the size of the pending list, not the number of selected ids.
    Text("\u5220\u9664\u9009\u4e2d\u7684 ${toDelete.size} \u4e2a\u76ef\u76d8\u53ca\u5176\u65e5\u5fd7\uff0c\u5e76\u505c\u6b62\u5bf9\u5e94\u76d1\u6d4b\uff1f\u5220\u9664\u540e\u65e0\u6cd5\u6062\u590d\u3002")
}

private fun selectPlanDescription(plan: MonitorPlan, s: SemanticsPropertyReceiver) {
    s.contentDescription = "\u9009\u62e9\u76ef\u76d8 ${plan.id}"
}

private fun setPlanDescription(plan: MonitorPlan, s: SemanticsPropertyReceiver) {
    s.contentDescription = "\u76ef\u76d8 ${plan.id}"
}

private fun handlePlanAction(
    selectionMode: Boolean,
    onPlanClick: () -> Unit,
    onAction: (MonitorPlan) -> Unit,
    plan: MonitorPlan,
) {
    // In selection mode a tap goes to onPlanClick; otherwise the plan goes to onAction.
    if (selectionMode) onPlanClick() else onAction(plan)
}

private fun runAction(fn: () -> Unit, condition: Boolean) {
    fn()
}
