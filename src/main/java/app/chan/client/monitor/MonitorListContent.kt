/*
 * Renders a list of monitor plans as a grid of cards, with an empty state and optional
 * pull-to-refresh, and provides the pieces of a batch-delete confirmation. MonitorListLayout picks
 * a column count from the available width, then either shows the empty state or hands the plans to
 * renderListContent, which feeds monitorGridPlanItems and in turn one MonitorPlanGridCell per
 * plan. Each card previews its plan through MonitorGrid, which places weighted panes for the
 * plan's MonitorLayout. Batch deletion shares one MutableState: requestDeleteSelected fills it
 * from the selection, the confirm button clears it before calling the delete callback, and the
 * cancel button only clears it.
 */
package app.chan.client.monitor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CandlestickChart
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dzx.chan.client.mobile.components.MobileListEmptyState
import dzx.chan.client.mobile.components.MobilePullToRefreshBox
import dzx.chan.client.mobile.components.SelectionState



/**
 * Fixed 20dp refresh icon drawn in the tint the caller passes.
 */
@Composable
private fun RefreshIcon(tint: Color) {
    Icon(
        Icons.Outlined.Refresh,
        contentDescription = "\u5237\u65b0\u5217\u8868",
        modifier = Modifier.size(20.dp),
        tint = tint,
    )
}

/**
 * Runs as an extension of BoxWithConstraintsScope so that maxWidth, the width offered to the list,
 * can drive the number of grid columns.
 */
@Composable
internal fun BoxWithConstraintsScope.MonitorListLayout(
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
    // Selection mode always forces a single column; otherwise a 720dp width gives 2 columns, 900dp
    // or more gives 3, and 599dp gives 1.
    val columns = when {
        selectionMode -> 1
        maxWidth >= 900.dp -> 3
        maxWidth >= 600.dp -> 2
        else -> 1
    }

    // Typed as a BoxScope extension so the same lambda can be passed as the pull-to-refresh box's
    // content or run directly here, since BoxWithConstraintsScope is itself a BoxScope.
    val content: @Composable (BoxScope.() -> Unit) = {
        if (plans.isEmpty() || !loggedIn) {
            // Shown both when there are no plans and when logged out, even if plans exist; the
            // extra description line is appended only when logged out, and the action always calls
            // onCreate.
            MobileListEmptyState(
                title = "\u6682\u65e0\u76ef\u76d8",
                description = "\u81ea\u7531\u7ec4\u5408\u5206\u65f6\u4e0e\u5468\u671f\u56fe\u8868\uff0c\u4ee5\u7f20\u8bba\u7684\u89c6\u89d2\u5b9e\u65f6\u63d0\u9192\u4e70\u5356\u70b9\u3002\u901a\u8fc7\uff08https://monitor-app.example/\uff09\u7f51\u7ad9\u4f7f\u7528Web\u7aef\u6216\u4e0b\u8f7d\u684c\u9762\u7aef\u4f53\u9a8c\u66f4\u597d\u7684\u591a\u5c4f\u76ef\u76d8\uff01" +
                    if (!loggedIn) "\n\u767b\u5f55\u540e\u5373\u53ef\u521b\u5efa\u548c\u7ba1\u7406\u81ea\u5df1\u7684\u76ef\u76d8\u3002" else "",
                refreshing,
                actionLabel = "\u521b\u5efa\u76ef\u76d8",
                onAction = onCreate,
            )
        } else {
            // Arguments are positional: selectionMode lands in padTop, selectedPlans in
            // openedPlans, onPlanClick in onOpen, onToggle in onSelect and multiSelect in
            // selecting.
            renderListContent(
                columns, selectionMode, onPlanClick, loggedIn, plans,
                selectedPlans, onEdit, onDelete, onToggle,
                editable, selection, multiSelect,
            )
        }
    }

    // Refresh is offered only in this branch, and the gesture is enabled only when logged in and
    // multiSelect is false.
    if (selectionMode) {
        MobilePullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = onRefresh,
            enabled = loggedIn && !multiSelect,
            content = content,
        )
    } else {
        // Outside selection mode the content is drawn straight into this scope, with no refresh
        // gesture.
        content()
    }
}

/**
 * Builds the pending-delete list from the current selection; plans keep their list order, and only
 * those whose id is in selectedItems are kept.
 */
internal fun requestDeleteSelected(
    plans: List<MonitorPlan>,
    selection: SelectionState,
    pendingDelete: MutableState<List<MonitorPlan>?>,
) {
    // A null selectedItems is treated as an empty set, so the state becomes an empty list rather
    // than null; null alone means nothing is pending.
    pendingDelete.value = plans.filter { plan -> (selection.selectedItems ?: emptySet()).contains(plan.id) }
}

/**
 * Setting null marks that no deletion is waiting for confirmation.
 */
internal fun clearPendingDelete(pendingDelete: MutableState<List<MonitorPlan>?>) {
    pendingDelete.value = null
}

// Passes the result reported by the delete callback on to the selection, together with the ids of the given plans.
private fun applyDeleteResult(selection: SelectionState, plans: List<MonitorPlan>, result: Set<String>) {
    selection.updateSelection(result, plans.map { it.id }.toSet())
}

/**
 * Closes the confirmation and starts deletion; when onDelete is null, only the pending state is
 * cleared.
 */
internal fun confirmDelete(
    onDelete: ((List<MonitorPlan>, (Set<String>) -> Unit) -> Unit)?,
    toDelete: List<MonitorPlan>,
    pendingDelete: MutableState<List<MonitorPlan>?>,
    selection: SelectionState,
    plans: List<MonitorPlan>,
) {
    // Cleared before the callback runs, so the confirmation goes away even if the callback never
    // reports back.
    pendingDelete.value = null
    // The reported set goes to the selection together with the ids of the whole plans list, not
    // just the plans being deleted.
    onDelete?.invoke(toDelete) { result -> applyDeleteResult(selection, plans, result) }
}

@Composable
private fun RowScope.DeleteLabel(colorScheme: ColorScheme) {
    // Button label drawn in the theme's error color.
    Text("\u5220\u9664", color = colorScheme.error)
}

/**
 * Confirm action for the delete dialog; it is disabled while deleting is true, so a second tap
 * cannot start another deletion.
 */
@Composable
internal fun ConfirmDeleteButton(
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
 * Has the same effect as clearPendingDelete: null means nothing awaits confirmation.
 */
private fun cancelPendingDelete(pendingDelete: MutableState<List<MonitorPlan>?>) {
    pendingDelete.value = null
}

@Composable
internal fun CancelDeleteButton(pendingDelete: MutableState<List<MonitorPlan>?>) {
    TextButton(onClick = { cancelPendingDelete(pendingDelete) }) {
        Text("\u53d6\u6d88")
    }
}

@Composable
internal fun DeleteConfirmText(toDelete: List<MonitorPlan>) {
    // The count is toDelete.size, so the message matches the list that confirmDelete will pass on.
    Text("\u5220\u9664\u9009\u4e2d\u7684 ${toDelete.size} \u4e2a\u76ef\u76d8\u53ca\u5176\u65e5\u5fd7\uff0c\u5e76\u505c\u6b62\u5bf9\u5e94\u76d1\u6d4b\uff1f\u5220\u9664\u540e\u65e0\u6cd5\u6062\u590d\u3002")
}

/**
 * Sets the accessibility description of the selection checkbox from the plan's id.
 */
private fun selectPlanDescription(plan: MonitorPlan, s: SemanticsPropertyReceiver) {
    s.contentDescription = "\u9009\u62e9\u76ef\u76d8 ${plan.id}"
}

/**
 * Sets an accessibility description built from the plan's id.
 */
private fun setPlanDescription(plan: MonitorPlan, s: SemanticsPropertyReceiver) {
    s.contentDescription = "\u76ef\u76d8 ${plan.id}"
}

/**
 * In selection mode the no-argument callback runs; otherwise the plan goes to onAction.
 */
private fun handlePlanAction(
    selectionMode: Boolean,
    onPlanClick: () -> Unit,
    onAction: (MonitorPlan) -> Unit,
    plan: MonitorPlan,
) {
    if (selectionMode) onPlanClick() else onAction(plan)
}

private fun runAction(fn: () -> Unit, condition: Boolean) {
    fn()
}

// Card content for one monitor plan: selection box, name, open badge, close button,
// grid preview, creation line and the two action buttons.
@Composable
internal fun MonitorPlanCard(
    plan: MonitorPlan,
    opened: Boolean,
    selected: Boolean,
    busy: Boolean,
    selectMode: Boolean,
    scheme: ColorScheme,
    darkTheme: Boolean,
    tint: Color,
    onOpen: (MonitorPlan) -> Unit,
    onDelete: (MonitorPlan) -> Unit,
    onEdit: (MonitorPlan) -> Unit,
    onSelect: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header row is 48dp tall in selection mode, leaving room for the checkbox, and 24dp
        // otherwise.
        Row(
            modifier = Modifier.fillMaxWidth().height(if (selectMode) 48.dp else 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Takes all width left over by the close button, so that button keeps its 24dp at the
            // right edge.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                if (selectMode) {
                    Checkbox(
                        checked = selected,
                        onCheckedChange = { onSelect() },
                        modifier = Modifier.semantics { selectPlanDescription(plan, this) },
                        enabled = !busy,
                    )
                }
                // weight with fill = false lets the name shrink and ellipsize only when space runs
                // short, so the badge sits right after a short name instead of at the far edge.
                Text(
                    text = plan.name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = scheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.Bold),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The badge and its 10dp spacer appear only for an opened plan; the badge
                // background follows darkTheme.
                if (opened) {
                    Spacer(modifier = Modifier.width(10.dp))
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = if (darkTheme) Color(0xFF163D2C) else Color(0xFFE1F5EB),
                    ) { OpenedBadge(darkTheme) }
                }
            }
            // The close button is hidden in selection mode and while busy; from
            // MonitorPlanGridCell, onOpen here holds the close callback.
            if (opened && !selectMode && !busy) {
                IconButton(onClick = { onOpen(plan) }, modifier = Modifier.size(24.dp)) { CloseIcon(plan = plan, tint = tint) }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        val layout = plan.layout
        // A 140dp preview of the plan's layout; MonitorGrid asks for each slot index, and PlanCell
        // draws that slot.
        MonitorGrid(layout = layout, modifier = Modifier.fillMaxWidth().height(140.dp)) { index ->
            PlanCell(plan = plan, index = index)
        }

        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth().height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The creation time goes through formatTime, so unparseable text is shown as stored.
            Text(
                text = "创建于 ${formatTime(plan.createdAt)}",
                modifier = Modifier.weight(1f),
                color = tint,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Edit and delete are both disabled in selection mode and while busy.
            IconButton(
                onClick = { onEdit(plan) },
                modifier = Modifier.size(40.dp),
                enabled = !selectMode && !busy,
            ) { EditIcon(darkTheme, scheme) }
            IconButton(
                onClick = { onDelete(plan) },
                modifier = Modifier.size(40.dp),
                enabled = !selectMode && !busy,
            ) { DeleteIcon(tint = tint) }
        }
    }
}

/**
 * One preview slot; a null cell draws an empty slot with an outline-colored icon.
 */
@Composable
private fun MonitorPreviewCell(
    cell: MonitorCell?,
    stacked: Boolean,
) {
    val colors = MaterialTheme.colorScheme
    val empty = cell == null
    // A background luminance below 0.5 counts as a dark theme and switches to theme colors;
    // otherwise fixed light colors are used.
    val darkSurface = colors.background.luminance() < 0.5f
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = if (darkSurface) colors.surfaceContainer else Color(0xFFF3F5FA),
        border = BorderStroke(1.dp, if (darkSurface) colors.outlineVariant else Color(0xFFD3DDEC)),
        modifier = Modifier.fillMaxSize(),
    ) {
        // maxWidth and maxHeight are measured inside the 8dp padding, which the stacking check
        // below relies on.
        BoxWithConstraints(
            modifier = Modifier.padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Tall, narrow cells put the icon above the text
            val cellStacked = stacked || (maxHeight > 100.dp && maxWidth < 220.dp)
            val iconVector = Icons.Outlined.CandlestickChart
            val iconTint = if (empty) colors.outline else Color(0xFFAAB8CE)
            // A null cell or missing fields leave either side blank, so an empty slot still reads
            // as the separator alone.
            val displayText = "${cell?.security?.name ?: ""} · ${cell?.period?.let(::freqLabel) ?: ""}"
            val textStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium)
            // In a 140dp GRID preview each row is 68dp, so the inner height is 52dp and the row
            // form is used unless stacked; a SINGLE plan always stacks.
            if (cellStacked) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        imageVector = iconVector,
                        contentDescription = null,
                        tint = iconTint,
                        modifier = Modifier.size(30.dp),
                    )
                    Text(
                        text = displayText,
                        style = textStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(
                        imageVector = iconVector,
                        contentDescription = null,
                        tint = iconTint,
                        modifier = Modifier.size(24.dp),
                    )
                    Text(
                        text = displayText,
                        style = textStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Adds one grid item per plan; when showPlans is false no items are added.
 */
private fun LazyGridScope.monitorGridPlanItems(
    showPlans: Boolean,
    plans: List<MonitorPlan>,
    selectedIds: Collection<String>,
    openedIds: Collection<String>,
    onOpenPlan: (MonitorPlan) -> Unit,
    onEditPlan: (MonitorPlan) -> Unit,
    onDeletePlan: (MonitorPlan) -> Unit,
    onSelectPlan: (MonitorPlan) -> Unit,
    selectionMode: Boolean,
    onEnterSelection: SelectionState,
    bulkActionInFlight: Boolean,
) {
    val visiblePlans = if (showPlans) plans else emptyList()
    // Items are keyed by plan id, so ids must be unique in the list, and a card keeps its state
    // when plans are reordered.
    items(
        visiblePlans,
        key = { plan -> plan.id }) { plan ->
        // In selection mode a click selects the plan; the close button closes an opened plan's window.
        MonitorPlanGridCell(
            plan = plan,
            opened = plan.id in openedIds,
            onOpen = onOpenPlan,
            onEdit = onEditPlan,
            onDelete = onDeletePlan,
            onClose = { closeWindow(it.id) },
            selecting = selectionMode,
            checked = plan.id in selectedIds,
            busy = bulkActionInFlight,
            onSelect = { onSelectPlan(plan) },
        )
    }
}

@Composable
private fun OpenedBadge(active: Boolean) {
    // Green dot plus label; the label color switches on active, which callers pass as the
    // dark-theme flag.
    Row(Modifier.padding(horizontal = 10.dp, vertical = 3.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(6.dp).background(Color(0xFF169B52), RoundedCornerShape(3.dp)))
        Spacer(Modifier.width(6.dp))
        Text("已打开", color = if (active) Color(0xFF7BDFA5) else Color(0xFF228A50), style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp))
    }
}

private fun invokeOpenAction(action: (MonitorPlan) -> Unit, plan: MonitorPlan) {
    action(plan)
}

@Composable
private fun CloseIcon(plan: MonitorPlan, tint: Color) {
    // The close icon's accessibility description includes the plan name.
    Icon(Icons.Outlined.Close, "\u5173\u95ED${plan.name}", Modifier.size(18.dp), tint = tint)
}

@Composable
private fun PlanCell(plan: MonitorPlan, index: Int) {
    // getOrNull gives null for slots beyond the plan's cells, so a short cells list draws empty
    // slots instead of throwing.
    val cell = plan.cells.getOrNull(index)
    // Stacked form is forced only for the SINGLE layout, whose one slot fills the whole preview.
    MonitorPreviewCell(cell, plan.layout == MonitorLayout.SINGLE)
}

private fun invokeDeleteAction(action: (MonitorPlan) -> Unit, plan: MonitorPlan) {
    action(plan)
}

@Composable
private fun EditIcon(active: Boolean, scheme: ColorScheme) {
    // Uses the theme's primary color when active, otherwise a fixed blue.
    Icon(Icons.Outlined.Edit, "编辑盯盘", Modifier.size(19.dp), tint = if (active) scheme.primary else Color(0xFF005DBB))
}

private fun invokeEditAction(action: (MonitorPlan) -> Unit, plan: MonitorPlan) {
    action(plan)
}

@Composable
private fun DeleteIcon(tint: Color) {
    Icon(Icons.Outlined.Delete, "删除盯盘", Modifier.size(19.dp), tint = tint)
}

/**
 * 监控方案入口卡片。点击后打开方案；多选模式下改为选择该方案。
 *
 * @param plan 监控方案。
 * @param opened 当前是否已经打开该方案。
 * @param selecting 是否处于多选模式。
 * @param checked 该方案是否已被选中。
 * @param busy 是否禁止交互。
 */
@Composable
internal fun MonitorPlanGridCell(
    plan: MonitorPlan,
    opened: Boolean,
    onOpen: (MonitorPlan) -> Unit,
    onEdit: (MonitorPlan) -> Unit,
    onDelete: (MonitorPlan) -> Unit,
    onClose: (MonitorPlan) -> Unit,
    selecting: Boolean,
    checked: Boolean,
    busy: Boolean,
    onSelect: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Same luminance test as the preview cells, so card and slots switch between dark and light
    // together.
    val darkSurface = colors.background.luminance() < 0.5f
    val surfaceColor = if (darkSurface) colors.surface else Color.White
    val borderColor = if (darkSurface) colors.outlineVariant else Color(0xFFDEE5F0)
    val metadataColor = if (darkSurface) colors.onSurfaceVariant else Color(0xFF8590A5)
    // The whole card is one click target, disabled while busy; its click label and action depend
    // on selecting.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = surfaceColor,
        border = BorderStroke(1.dp, borderColor),
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                // mergeDescendants is false, so the card's children keep their own semantics.
                // For a GRID plan with 4 cells this reads "name，四图等分，4 个格子".
                contentDescription = buildString {
                    append(plan.name)
                    append("，")
                    append(plan.layout.title)
                    append("，")
                    append(plan.cells.size)
                    append(" 个格子")
                }
            }
            .clickable(
                enabled = !busy,
                onClickLabel = if (selecting) "选择${plan.name}" else "打开${plan.name}",
                onClick = {
                    if (selecting) onSelect() else onOpen(plan)
                },
            ),
    ) {
        // Positional: onClose lands in MonitorPlanCard's onOpen and drives its close button,
        // darkSurface becomes darkTheme and metadataColor becomes tint.
        MonitorPlanCard(plan, opened, checked, busy, selecting, colors, darkSurface, metadataColor, onClose, onDelete, onEdit, onSelect)
    }
}

/**
 * 渲染方案卡片网格。
 *
 * @param padTop 是否在网格顶部留出 12dp 内边距。
 * @param selecting 是否处于多选模式。
 * @param selection 当前的选择状态。
 * @param busy 是否禁止交互。
 */
@Composable
private fun renderListContent(
    columns: Int,
    padTop: Boolean,
    onOpen: (MonitorPlan) -> Unit,
    loggedIn: Boolean,
    plans: List<MonitorPlan>,
    openedPlans: Collection<MonitorPlan>,
    onEdit: (MonitorPlan) -> Unit,
    onDelete: (MonitorPlan) -> Unit,
    onSelect: (MonitorPlan) -> Unit,
    editable: Boolean,
    selection: SelectionState,
    selecting: Boolean,
) {
    // Uses a fixed column count from the caller, with 12dp gaps both ways.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        contentPadding = PaddingValues(top = if (padTop) 12.dp else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // loggedIn decides whether any items appear, openedPlans is reduced to ids for membership
        // checks, and !editable is passed as the busy flag, so a non-editable list disables every
        // card.
        monitorGridPlanItems(
            loggedIn, plans, selection.selectedItems.orEmpty(), openedPlans.map { it.id }, onOpen, onEdit, onDelete,
            onSelect, selecting, selection, !editable,
        )
    }
}

// 读写方案列表状态。
private fun readPlans(state: MutableState<List<MonitorPlan>>): List<MonitorPlan> =
    state.value

private fun writePlans(
    state: MutableState<List<MonitorPlan>>,
    value: List<MonitorPlan>,
) {
    state.value = value
}

// 空操作回调。
private fun noOpFirst() { }

// 空操作回调。
private fun noOpSecond() { }

// 读取状态中保存的最新回调。
private fun readFirstCallback(state: State<() -> Unit>): () -> Unit =
    state.value

// 读取状态中保存的最新回调。
private fun readSecondCallback(state: State<() -> Unit>): () -> Unit =
    state.value

// 接收方案的空操作回调。
private fun consumePlan(plan: MonitorPlan) { }

/**
 * Places the [MonitorLayout.count] cells of [layout] in reading order; [cell] draws the cell of
 * one index. The big pane of the 3-cell layouts takes half the space, the two small ones share the
 * other half.
 */
@Composable
internal fun MonitorGrid(
    layout: MonitorLayout,
    modifier: Modifier = Modifier,
    cell: @Composable (Int) -> Unit,
) {
    // Every weighted pane and row takes an equal share after the 4dp gaps; in the 140dp preview
    // two rows get 68dp each.
    val gap = MonitorGridGap
    when (layout) {
        // The single slot gets the whole area.
        MonitorLayout.SINGLE -> Box(modifier) { cell(0) }
        MonitorLayout.COLUMNS, MonitorLayout.LEFT, MonitorLayout.RIGHT ->
            Row(modifier, horizontalArrangement = Arrangement.spacedBy(gap)) {
                when (layout) {
                    // LEFT puts slot 0 as a full-height pane on the left and stacks slots 1 and 2
                    // on the right.
                    MonitorLayout.LEFT -> { gridPane(cell, 0); gridColumn(cell, 1, 2) }
                    // RIGHT mirrors LEFT: slots 0 and 1 stacked on the left, slot 2 full height on
                    // the right.
                    MonitorLayout.RIGHT -> { gridColumn(cell, 0, 1); gridPane(cell, 2) }
                    else -> { gridPane(cell, 0); gridPane(cell, 1) }
                }
            }
        else -> Column(modifier, verticalArrangement = Arrangement.spacedBy(gap)) {
            when (layout) {
                MonitorLayout.ROWS -> { gridPane(cell, 0); gridPane(cell, 1) }
                MonitorLayout.TOP -> { gridPane(cell, 0); gridRow(cell, 1, 2) }
                MonitorLayout.BOTTOM -> { gridRow(cell, 0, 1); gridPane(cell, 2) }
                // GRID is two rows of two, slots 0 and 1 on top.
                MonitorLayout.GRID -> { gridRow(cell, 0, 1); gridRow(cell, 2, 3) }
                else -> { gridRow(cell, 0, 1, 2); gridRow(cell, 3, 4, 5) }
            }
        }
    }
}

/**
 * Shared by the outer arrangement and the nested rows and columns, so all gaps in a preview match.
 */
private val MonitorGridGap = 4.dp

@Composable
private fun RowScope.gridPane(cell: @Composable (Int) -> Unit, index: Int) = Box(Modifier.weight(1f).fillMaxHeight()) { cell(index) }

@Composable
private fun ColumnScope.gridPane(cell: @Composable (Int) -> Unit, index: Int) = Box(Modifier.weight(1f).fillMaxWidth()) { cell(index) }

@Composable
private fun ColumnScope.gridRow(cell: @Composable (Int) -> Unit, vararg indices: Int) =
    Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(MonitorGridGap)) { indices.forEach { gridPane(cell, it) } }

@Composable
private fun RowScope.gridColumn(cell: @Composable (Int) -> Unit, vararg indices: Int) =
    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(MonitorGridGap)) { indices.forEach { gridPane(cell, it) } }

/** An ISO instant as local "yyyy-MM-dd HH:mm"; any other text is shown as it is. */
private fun formatTime(value: String): String =
    runCatching {
        // Converts to the device's default time zone at the moment of the call; any parse failure
        // is caught by runCatching, and the input text is returned.
        java.time.Instant.parse(value).atZone(java.time.ZoneId.systemDefault())
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    }.getOrDefault(value)

/** A small outline drawing of [layout]'s cells, for the layout picker. */
@Composable
internal fun monitorLayoutThumbnail(layout: MonitorLayout, color: Color) {
    // A 40 by 28dp outline; for GRID each box is (40 - 4) / 2 = 18dp wide and (28 - 4) / 2 = 12dp
    // tall.
    MonitorGrid(layout, Modifier.size(40.dp, 28.dp)) {
        // Every slot draws the same bordered box, since the slot index is not used.
        Box(Modifier.fillMaxSize().border(1.dp, color, RoundedCornerShape(2.dp)))
    }
}
