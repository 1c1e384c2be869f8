package dzx.chan.client.monitor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dzx.chan.client.mobile.components.SelectionState

internal object MonitorListPanel {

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
    private fun MonitorPlanCard(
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
        // A background luminance below 0.5 counts as a dark theme and uses scheme colors; a light
        // background uses fixed colors instead, so light-theme cards ignore the scheme's surface
        // and outline.
        val darkSurface = colors.background.luminance() < 0.5f
        val surfaceColor = if (darkSurface) colors.surface else Color.White
        val borderColor = if (darkSurface) colors.outlineVariant else Color(0xFFDEE5F0)
        val metadataColor = if (darkSurface) colors.onSurfaceVariant else Color(0xFF8590A5)
        // While busy, the card is not clickable at all. In multi-select mode, a click selects the
        // plan instead of opening it.
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = surfaceColor,
            border = BorderStroke(1.dp, borderColor),
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = false) {
                    // mergeDescendants is false, so the card's children keep their own semantics.
                    // For a Grid plan with 4 cells this reads "name，网格模式，4 个格子".
                    contentDescription = buildString {
                        append(plan.name)
                        append("，")
                        append(
                            when (plan.layoutMode) {
                                MonitorLayoutMode.Grid -> "网格模式"
                                MonitorLayoutMode.Slides -> "幻灯片模式"
                            },
                        )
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
            MonitorPlanCardContent(selecting, plan, opened, busy, onClose, checked, onSelect, colors, darkSurface, metadataColor, onEdit, onDelete)
        }
    }

    /**
     * 渲染监控格子预览。
     *
     * @param single 传给格子内容的单格标记。
     */
    @Composable
    private fun MonitorPreviewCell(
        cell: MonitorCell,
        single: Boolean,
    ) {
        val colors = MaterialTheme.colorScheme
        // This uses the same 0.5 luminance threshold as the plan card, so previews switch between
        // dark and light colors together with their card.
        val darkSurface = colors.background.luminance() < 0.5f
        Surface(
            shape = RoundedCornerShape(4.dp),
            color = if (darkSurface) colors.surfaceContainer else Color(0xFFF3F5FA),
            border = BorderStroke(1.dp, if (darkSurface) colors.outlineVariant else Color(0xFFD3DDEC)),
            modifier = Modifier.fillMaxSize(),
        ) {
            MonitorPreviewCellContent(single, cell, darkSurface, colors)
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
    private fun listContent(
        columns: Int,
        padTop: Boolean,
        onLongPress: (MonitorPlan) -> Unit,
        selecting: Boolean,
        likelyCards: List<MonitorPlan>,
        openedIDs: Collection<String>,
        onOpen: (MonitorPlan) -> Unit,
        onEdit: (MonitorPlan) -> Unit,
        onDelete: (MonitorPlan) -> Unit,
        busy: Boolean,
        selection: SelectionState,
        desktop: Boolean,
    ) {
        // GridCells.Fixed requires columns to be greater than zero, so callers must never pass
        // zero or a negative count. Spacing is 12dp in both directions.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            contentPadding = PaddingValues(top = if (padTop) 12.dp else 0.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            addMonitorPlanItems(selecting, likelyCards, openedIDs, onOpen, onEdit, onDelete, onLongPress, busy, selection, desktop, this)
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
}
