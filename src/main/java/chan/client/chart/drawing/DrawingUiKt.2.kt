package chan.client.chart.drawing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.HorizontalRule
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.LayersClear
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.FilterCenterFocus
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Clicking the active tool toggles back to SELECT, e.g. mode TREND plus a TREND click gives
 * SELECT. Choosing any other tool sets selectedId to -1. clearPending runs on every switch,
 * including the switch back to SELECT.
 */
private fun DrawingState.applyTo(tool: DrawingTool) {
    val target = if (mode == tool) DrawingTool.SELECT else tool
    mode = target
    if (target != DrawingTool.SELECT) selectedId = -1
    clearPending()
}

/** 画线工具条：竖排的画线工具、开关以及撤销、重做、清除等操作。 */
@Composable
fun DrawingToolbar(
    interaction: DrawingState,
    guestCount: Int,
    clearCount: Int,
    acrossCount: Int,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onClear: () -> Unit,
    onImportGuest: () -> Unit,
) {
    // The menu flags live in this composable, not in DrawingState. The helpers below only receive
    // setter lambdas, and the flags reset when the toolbar leaves composition.
    var moreMenuOpen by remember { mutableStateOf(false) }
    var clearMenuOpen by remember { mutableStateOf(false) }
    val moreMenuRequester = remember { FocusRequester() }
    val clearMenuRequester = remember { FocusRequester() }
    // Either menu being open counts as an open popup.
    interaction.trackDrawingPopup(moreMenuOpen || clearMenuOpen)
    Column(
        modifier =
            Modifier
                .width(44.dp)
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 画线工具
        listOf(
            Triple(DrawingTool.SELECT, Icons.Outlined.NearMe, "选择"),
            Triple(DrawingTool.TREND, Icons.AutoMirrored.Outlined.ShowChart, "趋势线"),
            Triple(DrawingTool.HORIZONTAL, Icons.Outlined.HorizontalRule, "水平线"),
            Triple(DrawingTool.VERTICAL, Icons.Outlined.HorizontalRule, "垂直线"),
            Triple(DrawingTool.RAY, Icons.Outlined.NorthEast, "射线"),
            Triple(DrawingTool.RECTANGLE, Icons.Outlined.CropSquare, "矩形"),
            Triple(DrawingTool.TEXT, Icons.Outlined.TextFields, "文字"),
            Triple(DrawingTool.ARROW_DOWN, Icons.Outlined.ArrowDownward, "绿色向下箭头"),
            Triple(DrawingTool.ARROW_UP, Icons.Outlined.ArrowUpward, "红色向上箭头"),
            Triple(DrawingTool.MEASURE, Icons.Outlined.Straighten, "测量"),
        ).forEach { (tool, icon, label) ->
            val tint = tool.kind?.iconColorArgb?.let { Color(it) }
            // Keyed on interaction and tool, so each button keeps the same click lambda across
            // recompositions until either key changes.
            val onClick = remember(interaction, tool) { { interaction.applyTo(tool) } }
            // Tools without a kind or colour pass a null tint and fall back to theme colours.
            // VERTICAL reuses the HORIZONTAL icon, rotated 90 degrees.
            DrawingToolButton(
                icon = icon,
                label = label,
                selected = interaction.mode == tool,
                tint = tint,
                iconRotationDegrees = if (tool == DrawingTool.VERTICAL) 90f else 0f,
                onClick = onClick,
            )
        }

        HorizontalDivider(
            modifier =
                Modifier
                    .padding(horizontal = 7.dp),
        )

        // 磁吸
        val onMagneticClick = remember(interaction) { { interaction.toggleGridLines() } }
        DrawingToolButton(
            icon = Icons.Outlined.FilterCenterFocus,
            label = "磁吸",
            selected = interaction.snapEnabled,
            onClick = onMagneticClick,
        )

        // 操作
        val onUndoClick = remember(onUndo) { { onUndo() } }
        DrawingToolButton(
            icon = Icons.AutoMirrored.Outlined.Undo,
            label = "撤销",
            onClick = onUndoClick,
        )
        val onRedoClick = remember(onRedo) { { onRedo() } }
        DrawingToolButton(
            icon = Icons.AutoMirrored.Outlined.Redo,
            label = "重做",
            onClick = onRedoClick,
        )
        // While dragging is true, this button is shown selected and labelled 显示画线.
        val dragIcon = if (interaction.dragging) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff
        val dragDesc = if (interaction.dragging) "显示画线" else "隐藏画线"
        val onDragging = remember(interaction) { { interaction.toggleSecondary() } }
        DrawingToolButton(dragIcon, dragDesc, interaction.dragging, onClick = onDragging)
        val hiddenIcon = Icons.Outlined.Repeat
        val hiddenDesc = if (interaction.persistTool) "关闭连续画线" else "开启连续画线"
        val onHiddenClick = remember(interaction) { { interaction.toggleHidden() } }
        DrawingToolButton(
            icon = hiddenIcon,
            label = hiddenDesc,
            selected = interaction.persistTool,
            onClick = onHiddenClick,
        )

        // The Box anchors the DropdownMenu at this button's position.
        Box(contentAlignment = Alignment.TopStart) {
            val clearIcon = Icons.Outlined.DeleteSweep
            val clearDesc = "清除本周期画线"
            // Opening only flips the local flag through the setter. No focus or canvas state
            // changes here.
            val onClearClick = remember(interaction) { { interaction.openMenu(clearMenuOpen = { clearMenuOpen = it }) } }
            DrawingToolButton(clearIcon, clearDesc, onClick = onClearClick)
            val onClearDismiss = remember(interaction) {
                { interaction.closeMenu(onOpenChange = { clearMenuOpen = it }) }
            }
            val onClearOverflow = remember(interaction) {
                { interaction.dismissMenu(onOpenChange = { clearMenuOpen = it }) }
            }
            // The two close paths differ. onDismissRequest only closes the menu, while Escape also
            // calls refocusCanvas.
            DropdownMenu(expanded = clearMenuOpen, onDismissRequest = onClearDismiss, modifier = Modifier.onEscapeKey(onClearOverflow)) {
                // This trailing lambda ignores its argument, so any call through it closes the
                // menu.
                ClearLinesMenuItem(clearMenuRequester, onClear, interaction, clearCount, acrossCount) { clearMenuOpen = false }
            }
        }

        // With a guestCount of zero, the button and its menu are not composed at all.
        if (guestCount > 0) {
            Box(contentAlignment = Alignment.TopStart) {
                val moreIcon = Icons.Outlined.MoreHoriz
                val moreDesc = "更多画线操作"
                val onMoreClick = remember(interaction) { { interaction.openImportMenu(moreMenuOpen = { moreMenuOpen = it }) } }
                DrawingToolButton(
                    icon = moreIcon,
                    label = moreDesc,
                    onClick = onMoreClick,
                )
                val onMoreDismiss = remember(interaction) {
                    { interaction.closeImportMenu(onOpenChange = { moreMenuOpen = it }) }
                }
                val onMoreOverflow = remember(interaction) {
                    { interaction.dismissImportMenu(onOpenChange = { moreMenuOpen = it }) }
                }
                DropdownMenu(expanded = moreMenuOpen, onDismissRequest = onMoreDismiss, modifier = Modifier.onEscapeKey(onMoreOverflow)) {
                    ImportMenuItem(moreMenuRequester, onImportGuest, interaction, guestCount) { moreMenuOpen = false }
                }
            }
        }

        HorizontalDivider(
            modifier =
                Modifier
                    .padding(horizontal = 7.dp),
        )

        val collapseIcon = Icons.Outlined.ChevronLeft
        val collapseDesc = "收起画线工具"
        // This always lands in SELECT with selectedId at -1 before clearWhileDrawing runs. Unlike
        // the tool buttons, it never toggles.
        val onDefaultClick = remember(interaction) { { interaction.resetDrawings() } }
        DrawingToolButton(collapseIcon, collapseDesc, onClick = onDefaultClick)
    }
}

@Composable
private fun DrawingToolButton(
    icon: ImageVector,
    label: String,
    selected: Boolean = false,
    enabled: Boolean = true,
    iconRotationDegrees: Float = 0f,
    tint: Color? = null,
    onClick: () -> Unit,
) {
    // Precedence for the icon colour is disabled, then tint, then selected. A tool with a kind
    // colour keeps that colour while selected, and only the background shows the selection.
    val bg =
        if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    val fg =
        when {
            !enabled -> MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)
            tint != null -> tint
            selected -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.onSurface
        }
    SkikoTooltip(text = label, placement = TooltipPlacement.Right) {
        // A disabled button swallows clicks with an empty lambda.
        IconButton(
            onClick = if (enabled) onClick else ({} as () -> Unit),
            modifier = Modifier.padding(horizontal = 3.dp, vertical = 1.dp).size(35.dp).skikoTooltipTrigger().background(bg, CircleShape),
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = fg,
                modifier = Modifier.rotate(iconRotationDegrees),
            )
        }
    }
}

private fun DrawingState.openMenu(clearMenuOpen: (Boolean) -> Unit) = clearMenuOpen(true)
private fun DrawingState.closeMenu(onOpenChange: (Boolean) -> Unit) = onOpenChange(false)

/**
 * Same as closeMenu, plus refocusCanvas. It is used for Escape and after a menu item runs.
 */
private fun DrawingState.dismissMenu(onOpenChange: (Boolean) -> Unit) {
    closeMenu(onOpenChange)
    refocusCanvas()
}

private fun DrawingState.openImportMenu(moreMenuOpen: (Boolean) -> Unit) = moreMenuOpen(true)

private fun DrawingState.closeImportMenu(onOpenChange: (Boolean) -> Unit) = onOpenChange(false)

/**
 * Same as closeImportMenu, plus refocusCanvas. It is used for Escape and after the import item
 * runs.
 */
private fun DrawingState.dismissImportMenu(onOpenChange: (Boolean) -> Unit) {
    closeImportMenu(onOpenChange)
    refocusCanvas()
}

private fun DrawingState.runDismissAction(action: () -> Unit) {
    dismissAfter(action)
}

/**
 * Each toggle flips one flag and then goes through dismissAfter with an empty action.
 */
private fun DrawingState.toggleSecondary() {
    dragging = !dragging
    runDismissAction {}
}

private fun DrawingState.toggleHidden() {
    persistTool = !persistTool
    runDismissAction {}
}

private fun DrawingState.toggleGridLines() {
    snapEnabled = !snapEnabled
    runDismissAction {}
}

private fun DrawingState.resetDrawings() {
    mode = DrawingTool.SELECT
    selectedId = -1
    clearWhileDrawing()
}

@Composable
private fun DrawingState.trackDrawingPopup(open: Boolean) {
}

@Composable
private fun ImportMenuItem(
    moreMenuRequester: FocusRequester,
    onImportGuest: () -> Unit,
    skDrawingState: DrawingState,
    skGuestDrawingCount: Int,
    onMoreMenuOpen: (Boolean) -> Unit,
) {
    val clickImportItem = remember(skDrawingState) {
        {
            // The menu is dismissed and the canvas refocused before onImportGuest runs.
            skDrawingState.dismissImportMenu(onMoreMenuOpen)
            onImportGuest()
        }
    }
    DropdownMenuItem(
        text = { Text("显示 $skGuestDrawingCount 条画线") },
        onClick = clickImportItem,
        leadingIcon = {
            Icon(
                Icons.Outlined.Visibility,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        },
        modifier = Modifier.focusRequester(moreMenuRequester).onSubmit { clickImportItem() },
    )
}

@Composable
private fun ColumnScope.ClearLinesMenuItem(
    clearMenuRequester: FocusRequester,
    onClear: () -> Unit,
    skDrawingState: DrawingState,
    skLocalDrawingCount: Int,
    skOtherTypesCount: Int,
    onClearMenuOpen: (Boolean) -> Unit,
) {
    val clickClearLocal = remember(skDrawingState) {
        {
            // The menu is dismissed and the canvas refocused before onClear runs.
            skDrawingState.dismissMenu(onClearMenuOpen)
            onClear()
        }
    }
    DropdownMenuItem(
        text = { Text("删除 $skLocalDrawingCount 条本周期画线") },
        onClick = clickClearLocal,
        leadingIcon = {
            Icon(
                Icons.Outlined.DeleteSweep,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        },
        modifier = Modifier.focusRequester(clearMenuRequester).onSubmit { clickClearLocal() },
    )
    val clickClearAll = remember(skDrawingState) { { skDrawingState.dismissMenu(onClearMenuOpen) } }
    DropdownMenuItem(
        enabled = false,
        text = { Text("删除 $skOtherTypesCount 条其他周期画线") },
        onClick = clickClearAll,
        leadingIcon = {
            Icon(
                Icons.Outlined.LayersClear,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        },
    )
}
