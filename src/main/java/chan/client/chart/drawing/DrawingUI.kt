/*
 * Renders and edits chart drawings in Compose. It draws the drawings on a canvas, offers a
 * vertical tool strip, a text editor popup, a floating properties panel and a sync status area.
 * The code reads and writes a shared DrawingState: mode, selectedId, anchors, pendingAnchor,
 * pendingDrawing, measureAnchors, snapEnabled, dragging, persistTool and anchorsLocked. Edits to a
 * drawing do not change it in place. They leave through callbacks, as an (old, new) pair, a
 * delete, or an (id, keepLocal) conflict choice. Each menu raises anchorsLocked while it is open,
 * either directly or through trackDrawingPopup, and its close and Escape paths lower it again.
 */
package chan.client.chart.drawing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.withMask
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.rememberTextMeasurer
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.util.LogHolder
import co.touchlab.kermit.Logger
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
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
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.rotate
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import app.chan.client.mobile.drawText
import dzx.chan.client.ext.format.formatNumber
import kotlin.math.abs
import kotlin.math.min
import androidx.compose.foundation.clickable
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.filled.Close
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LineStyle
import androidx.compose.material.icons.outlined.LineWeight
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.ui.platform.LocalDensity

// Content of DrawingTextEditor: a caption, the text field and the cancel / confirm buttons.
@Composable
private fun DrawingTextEditorContent(
    focusRequester: FocusRequester,
    text: MutableState<String>,
    onSubmit: (String) -> Unit,
    drawingState: DrawingState
) {
    // Keyed on the requester, so focus is requested once per requester. DrawingTextEditor makes a
    // new requester whenever pendingAnchor changes, so each new pending anchor puts the caret back
    // into the field.
    LaunchedEffect(focusRequester) {
        focusRequester.requestFocus()
    }
    Column(
        modifier = Modifier
            .width(240.dp)
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(6.dp))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(6.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Caption above the field. The text is a fixed literal and is not derived from the drawing
        // kind.
        MobileCompatibleText(
            text = "画线文字",
            style = MaterialTheme.typography.labelMedium,
        )
        // Reads through the private `text` accessor, which is the state's value. Reading it here
        // makes the field recompose whenever the state changes.
        val value = text.text
        // Keyed on the state object, so the same lambda survives recompositions. DrawingTextEditor
        // replaces the state when the pending anchor or drawing changes, and that yields a fresh
        // lambda bound to it.
        val onValueChange: (String) -> Unit = remember(text) {
            DrawingUiLambdas.onValueChangeLambda(text)
        }
        // Order matters here. The 8dp vertical padding sits outside the border, and the 6dp
        // padding sits inside it. The focus requester comes last, so it attaches to the field
        // itself.
        val textModifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant)
            .padding(6.dp)
            .focusRequester(focusRequester)
        val textMask = textModifier.withMask()

        val textStyle = MaterialTheme.typography.bodyMedium.copy(
            color = MaterialTheme.colorScheme.onSurface,
        )
        // Done on the soft keyboard goes to onDone below, which submits the same way the confirm
        // button does.
        val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
        // Submits the current text as it stands. Nothing here clears pendingAnchor, so the popup
        // stays open until onSubmit's caller clears that field.
        val onDone: (KeyboardActionScope) -> Unit = remember(onSubmit, text) {
            DrawingUiLambdas.onDoneLambda(onSubmit, text)
        }
        val keyboardActions = KeyboardActions(onDone = onDone)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = textMask,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
        )

        // Aligns the button row to the right edge of the 240dp column, independent of the column's
        // Start alignment.
        val actionsModifier = Modifier.align(Alignment.End)
        Row(
            modifier = actionsModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel clears pendingAnchor and pendingDrawing without calling onSubmit.
            // DrawingTextEditor shows the popup only while pendingAnchor is non-null, so this
            // closes the editor.
            val cancel: () -> Unit = remember(drawingState) {
                DrawingUiLambdas.cancelLambda(drawingState)
            }
            TextButton(onClick = cancel, content = DrawingUiLambdas.textEditorCancelLambda)
            val confirm: () -> Unit = remember(onSubmit, text) {
                DrawingUiLambdas.confirmLambda(onSubmit, text)
            }
            TextButton(onClick = confirm, content = DrawingUiLambdas.textEditorConfirmLambda)
        }
    }
}

/**
 * Holds lambda factories and composable content slots as vals, so callers reuse the same instances
 * instead of allocating new lambdas in composition.
 */
internal object DrawingUiLambdas {
    // Input is capped at 500 characters.
    val onValueChangeLambda: (MutableState<String>) -> (String) -> Unit =
        { text ->
            { value ->
                text.text = value.take(500)
            }
        }
    /**
     * The KeyboardActionScope argument is ignored. Only the current text of the state is passed
     * on.
     */
    val onDoneLambda: ((String) -> Unit, MutableState<String>) -> (KeyboardActionScope) -> Unit =
        { onSubmit, text ->
            { onSubmit(text.text) }
        }
    /**
     * Serves as the popup's outside-dismiss handler. It clears only the pending text fields and
     * leaves anchors and measureAnchors alone, unlike DrawingState.clearPending.
     */
    val clearPendingLambda: (DrawingState) -> () -> Unit = { drawingState ->
        {
            drawingState.pendingAnchor = null
            drawingState.pendingDrawing = null
        }
    }
    /**
     * Clears the same two fields as clearPendingLambda. The text editor's cancel button uses it.
     */
    val cancelLambda: (DrawingState) -> () -> Unit = { drawingState ->
        {
            drawingState.pendingAnchor = null
            drawingState.pendingDrawing = null
        }
    }
    val confirmLambda: ((String) -> Unit, MutableState<String>) -> () -> Unit =
        { onSubmit, text ->
            { onSubmit(text.text) }
        }
    /**
     * Cancel and confirm labels, typed as RowScope receivers so they can be passed straight to
     * TextButton's content slot.
     */
    val textEditorCancelLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText(text = "取消")
    }
    val textEditorConfirmLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText(text = "确定")
    }
    /**
     * These three take RowScope as a plain parameter, not a receiver. The three after them take no
     * scope and serve as DropdownMenuItem text slots in DrawingActionMenu.
     */
    val retryLambda: @Composable (RowScope) -> Unit = { MobileCompatibleText("重试") }
    val importAccountLambda: @Composable (RowScope) -> Unit = { MobileCompatibleText("导入账号") }
    val pauseLambda: @Composable (RowScope) -> Unit = { MobileCompatibleText("暂不") }
    val editTextLambda: @Composable () -> Unit = { MobileCompatibleText("编辑文字") }
    val useOtherVersionLambda: @Composable () -> Unit = { MobileCompatibleText("使用其他版本") }
    val keepLocalChangesLambda: @Composable () -> Unit = { MobileCompatibleText("保留本机修改") }
}

/**
 * Used only by DrawingSyncStatus. There, background and network errors are logged instead of
 * shown.
 */
private val logger: Logger = LogHolder.factory.create("DrawingUI")

/**
 * The effect restarts whenever interaction or expanded changes. On each start,
 * registerEditorEffect sets anchorsLocked only when expanded is true, and returns
 * ChartDisposeEffect as the dispose result.
 */
@Composable
private fun trackDrawingPopup(
  interaction: DrawingState,
  expanded: Boolean,
) {
  DisposableEffect(interaction, expanded) {
    registerEditorEffect(expanded, interaction)
  }
}

/**
 * A preview handler, so it sees Escape before the menu content does. Only KeyDown is consumed;
 * KeyUp and every other key fall through with false.
 */
private fun Modifier.onEscapeKey(onEscape: () -> Unit): Modifier =
  onPreviewKeyEvent { event ->
    if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
      onEscape()
      true
    } else {
      false
    }
  }

// Enter on a focused menu item runs its action, as a click would.
private fun Modifier.onSubmit(onSubmit: () -> Unit): Modifier =
  onPreviewKeyEvent { event ->
    if ((event.key == Key.Enter || event.key == Key.NumPadEnter) && event.type == KeyEventType.KeyDown) {
      // Returning true consumes the key-down event, so the item's own key handling does not also
      // run the action.
      onSubmit()
      true
    } else {
      false
    }
  }

/**
 * A plain tooltip around any content. Each call site gets its own remembered tooltip state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SkikoTooltip(text: String, placement: TooltipAnchorPosition, content: @Composable () -> Unit) {
  TooltipBox(
    positionProvider = TooltipDefaults.rememberTooltipPositionProvider(placement),
    tooltip = { PlainTooltip { Text(text) } },
    state = rememberTooltipState(),
    content = content,
  )
}

// Arrow whose tip lies `size` below `position` (above it when flipped), optionally outlined.
private fun drawArrowMarker(
  scope: DrawScope,
  position: Offset,
  size: Float,
  color: Color,
  flip: Boolean,
  outline: Color?,
) {
  // dir is positive for a downward tip. With size 11 and flip false, the tip is at y+11 and the
  // shaft end at y-11. The head wings reach ±8.25 and the shaft is ±3.52 wide. flip mirrors all of
  // this vertically.
  val dir = if (flip) -size else size
  val head = size * 0.75f
  val stem = size * 0.32f
  val arrow = Path().apply {
    moveTo(position.x, position.y + dir)
    lineTo(position.x + head, position.y)
    lineTo(position.x + stem, position.y)
    lineTo(position.x + stem, position.y - dir)
    lineTo(position.x - stem, position.y - dir)
    lineTo(position.x - stem, position.y)
    lineTo(position.x - head, position.y)
    close()
  }
  // The fill is drawn first, so the optional 1dp outline stroke lies on top of it.
  scope.drawPath(arrow, color)
  if (outline != null) {
    scope.drawPath(arrow, outline, style = Stroke(width = with(scope) { 1.dp.toPx() }))
  }
}

/**
 * The theme colour is read here, outside the draw lambda, because the Canvas block is not
 * composable. It is then passed in as the selection outline colour.
 */
@Composable
fun DrawingCanvas(
  chart: ChartSharedState,
  interaction: DrawingState,
  drawings: List<ChartDrawing>,
) {
  val textMeasurer = rememberTextMeasurer()
  val onSurface = MaterialTheme.colorScheme.onSurface
  // clipToBounds keeps lines and rays from painting outside the chart area.
  Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
    drawChartDrawings(chart, interaction, drawings, textMeasurer, onSurface)
  }
}

/**
 * Clicking the active tool toggles back to SELECT. For example, with mode TREND, clicking TREND
 * gives SELECT, and clicking RAY gives RAY with selectedId cleared. Any draft is discarded in
 * every case.
 */
private fun DrawingState.applyTo(tool: DrawingTool) {
    val target = if (mode == tool) DrawingTool.SELECT else tool
    mode = target
    if (target != DrawingTool.SELECT) selectedId = null
    clearPending()
}

// Drops the draft, the pending text anchor and the measurement; the selection is left alone.
private fun DrawingState.clearPending() {
    // Drops the in-progress anchors, the pending text anchor and pending drawing, and the
    // measurement points.
    anchors = emptyList()
    pendingAnchor = null
    pendingDrawing = null
    measureAnchors = emptyList()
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
    // Two local flags for the clear menu and the import menu. trackDrawingPopup receives their OR,
    // so anchors stay locked while either menu is open.
    var moreMenuOpen by remember { mutableStateOf(false) }
    var clearMenuOpen by remember { mutableStateOf(false) }
    // The requesters are handed to the menu items so each item carries a focus target.
    val moreMenuRequester = remember { FocusRequester() }
    val clearMenuRequester = remember { FocusRequester() }
    trackDrawingPopup(interaction, moreMenuOpen || clearMenuOpen)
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
            // Keyed on interaction and tool, so each tool button keeps a stable click lambda
            // across recompositions.
            val onClick = remember(interaction, tool) { { interaction.applyTo(tool) } }
            // VERTICAL reuses the horizontal-rule icon rotated 90°. A tool whose kind has an
            // iconColorArgb gets that fixed tint instead of the selection colour.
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
        // The snap button flips snapEnabled through toggleGridLines. drawChartDrawings then shows
        // the snapped marker for drawing modes other than SELECT and VERTICAL.
        DrawingToolButton(
            icon = Icons.Outlined.FilterCenterFocus,
            label = "磁吸",
            selected = interaction.snapEnabled,
            onClick = onMagneticClick,
        )

        // 操作
        val onUndoClick = remember(onUndo) { { onUndo() } }
        // Undo and redo are forwarded unchanged. This toolbar keeps no history of its own.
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
        // While dragging is true, drawChartDrawings returns at once and hides every drawing. The
        // icon and label therefore offer to show them again.
        val dragIcon = if (interaction.dragging) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff
        val dragDesc = if (interaction.dragging) "显示画线" else "隐藏画线"
        val onDragging = remember(interaction) { { interaction.toggleSecondary() } }
        DrawingToolButton(dragIcon, dragDesc, interaction.dragging, onClick = onDragging)
        val hiddenIcon = Icons.Outlined.Repeat
        // persistTool is the continuous-drawing switch. The label names the action a click
        // performs, and the selected highlight mirrors the current value.
        val hiddenDesc = if (interaction.persistTool) "关闭连续画线" else "开启连续画线"
        val onHiddenClick = remember(interaction) { { interaction.toggleHidden() } }
        DrawingToolButton(
            icon = hiddenIcon,
            label = hiddenDesc,
            selected = interaction.persistTool,
            onClick = onHiddenClick,
        )

        // The Box anchors the dropdown to the clear button's position.
        Box(contentAlignment = Alignment.TopStart) {
            val clearIcon = Icons.Outlined.DeleteSweep
            val clearDesc = "清除本周期画线"
            // openMenu only sets the local flag. The anchor lock comes from trackDrawingPopup,
            // which sees the flag change.
            val onClearClick = remember(interaction) { { interaction.openMenu(clearMenuOpen = { clearMenuOpen = it }) } }
            DrawingToolButton(clearIcon, clearDesc, onClick = onClearClick)
            // An outside tap only closes the menu. The Escape path below also calls refocusCanvas.
            val onClearDismiss = remember(interaction) {
                { interaction.closeMenu(onOpenChange = { clearMenuOpen = it }) }
            }
            val onClearOverflow = remember(interaction) {
                { interaction.dismissMenu(onOpenChange = { clearMenuOpen = it }) }
            }
            DropdownMenu(expanded = clearMenuOpen, onDismissRequest = onClearDismiss, modifier = Modifier.onEscapeKey(onClearOverflow)) {
                // The trailing lambda ignores its Boolean and always closes the menu. Both
                // dismissMenu and the Enter path therefore end with the menu closed.
                ClearLinesMenuItem(clearMenuRequester, onClear, interaction, clearCount, acrossCount) { clearMenuOpen = false }
            }
        }

        // The more-actions button and its import menu exist only while there is at least one guest
        // drawing.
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
        // The collapse button resets mode and selection, then calls toggleActive.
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
    // Colour precedence for the icon is disabled, then tint, then selected, then the default. A
    // tinted tool keeps its tint even when selected; only the background shows the selection.
    val bg =
        if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    val fg =
        when {
            !enabled -> MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)
            tint != null -> tint
            selected -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.onSurface
        }
    SkikoTooltip(text = label, placement = TooltipAnchorPosition.Right) {
        IconButton(
            onClick = if (enabled) onClick else ({} as () -> Unit),
            modifier = Modifier.padding(horizontal = 3.dp, vertical = 1.dp).size(35.dp).background(bg, CircleShape),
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
 * The Escape path closes the clear menu and calls refocusCanvas. The outside-dismiss path,
 * closeMenu, does not call refocusCanvas.
 */
private fun DrawingState.dismissMenu(onOpenChange: (Boolean) -> Unit) {
    closeMenu(onOpenChange)
    refocusCanvas()
}

private fun DrawingState.openImportMenu(moreMenuOpen: (Boolean) -> Unit) = moreMenuOpen(true)

private fun DrawingState.closeImportMenu(onOpenChange: (Boolean) -> Unit) = onOpenChange(false)

private fun DrawingState.dismissImportMenu(onOpenChange: (Boolean) -> Unit) {
    closeImportMenu(onOpenChange)
    refocusCanvas()
}

/**
 * Runs the action, then calls refocusCanvas. The toggles below pass an empty action only to get
 * the refocus.
 */
private fun DrawingState.runDismissAction(action: () -> Unit) {
    action()
    refocusCanvas()
}

/**
 * Flips dragging, which hides or shows all drawings in drawChartDrawings.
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
    // Mode and selection are reset before toggleActive runs, so they are already cleared when it
    // is called.
    mode = DrawingTool.SELECT
    selectedId = null
    // The toolbar shows only while active, so this closes it and clears the drafts.
    toggleActive()
}

/**
 * The Popup menu item for importing guest drawings. A click and Enter take the same path: close
 * the menu, call refocusCanvas, then import.
 */
@Composable
private fun ImportMenuItem(
    moreMenuRequester: FocusRequester,
    onImportGuest: () -> Unit,
    skDrawingState: DrawingState,
    skGuestDrawingCount: Int,
    onMoreMenuOpen: (Boolean) -> Unit,
) {
    // Keyed only on the drawing state. The callbacks captured the first time are reused while that
    // state object stays the same.
    val clickImportItem = remember(skDrawingState) {
        {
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

/**
 * The clear menu's content. The first item deletes this period's drawings. The second item is
 * disabled and only displays the count for other periods.
 */
@Composable
private fun ColumnScope.ClearLinesMenuItem(
    clearMenuRequester: FocusRequester,
    onClear: () -> Unit,
    skDrawingState: DrawingState,
    skLocalDrawingCount: Int,
    skOtherTypesCount: Int,
    onClearMenuOpen: (Boolean) -> Unit,
) {
    // Closes the menu and calls refocusCanvas before calling onClear, as the import item does.
    val clickClearLocal = remember(skDrawingState) {
        {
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
    // This item is built with enabled = false, so this handler cannot be triggered from the UI.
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

/*
 * Shows a focusable popup for editing the text of the pending drawing while an
 * anchor is pending.
 */
@Composable
fun DrawingTextEditor(interaction: DrawingState, onSubmit: (String) -> Unit) {
    // Both pending values are read here so they can key the text state below.
    val pending = interaction.pendingAnchor
    val pendingDrawing = interaction.pendingDrawing
    // A new text state is created whenever the anchor or pending drawing changes. It starts from
    // the pending drawing's text, or empty when there is none, so opening the editor for another
    // drawing never shows stale input.
    val text = remember(pending, pendingDrawing) { mutableStateOf(interaction.pendingDrawing?.text ?: "") }
    // A fresh requester per anchor restarts the focus effect in DrawingTextEditorContent.
    val focusRequester = remember(interaction.pendingAnchor) { FocusRequester() }
    if (interaction.pendingAnchor != null) {
        // The popup is focusable so keyboard input reaches the field. Dismissing it from outside
        // clears the pending anchor and drawing.
        Popup(
            alignment = Alignment.Center,
            onDismissRequest = remember(interaction) { DrawingUiLambdas.clearPendingLambda(interaction) },
            properties = PopupProperties(focusable = true),
        ) { DrawingTextEditorContent(focusRequester, text, onSubmit, interaction) }
    }
}

/**
 * These accessors only rename the state's value. Each menu family below uses a different one:
 * submitted for conflicts, focused for import, dragging for properties and visible for colour.
 */
private var MutableState<Boolean>.showPopup: Boolean
    get() = value
    set(it) { value = it }
private var MutableState<Boolean>.focused: Boolean
    get() = value
    set(it) { value = it }
private var MutableState<Boolean>.submitted: Boolean
    get() = value
    set(it) { value = it }
private var MutableState<Boolean>.dragging: Boolean
    get() = value
    set(it) { value = it }
private var MutableState<Boolean>.visible: Boolean
    get() = value
    set(it) { value = it }
private var MutableState<Boolean>.expanded: Boolean
    get() = value
    set(it) { value = it }
private var MutableState<String>.text: String
    get() = value
    set(it) { value = it }

/**
 * The lock is set only when a popup is expanded. Unlocking on collapse is left to the returned
 * ChartDisposeEffect and to the menus' own close handlers.
 */
private fun DisposableEffectScope.registerEditorEffect(locked: Boolean, interaction: DrawingState): DisposableEffectResult {
    if (locked) interaction.anchorsLocked = true
    return ChartDisposeEffect(locked, interaction)
}

/**
 * Paints every drawing, then the snap marker, then the dashed preview from the first pending
 * anchor, then the measurement line and label. Screen positions come from anchorOffsets using the
 * chart state.
 */
private fun DrawScope.drawChartDrawings(
    chart: ChartSharedState,
    state: DrawingState,
    drawings: List<ChartDrawing>,
    measurer: TextMeasurer,
    selectionColor: Color
) {
    // The hide switch suppresses everything in this function: drawings, snap marker, preview and
    // measurement.
    if (state.dragging) return
    drawings.forEach { drawing ->
        val activeDrawing = if (state.measureDrawing?.id == drawing.id) state.measureDrawing ?: drawing else drawing
        val offsets = anchorOffsets(chart, activeDrawing)
        // Drawings whose anchors yield no offsets are skipped. The other drawings are still
        // painted.
        if (offsets.isEmpty()) return@forEach
        // A kind's fixed icon colour overrides the drawing's own colorArgb.
        val lineColorArgb = activeDrawing.kind.iconColorArgb ?: activeDrawing.colorArgb
        val color = Color(lineColorArgb)
        // A locked drawing never shows selection handles or an outline, even when its id is
        // selected.
        val selected = activeDrawing.id == state.selectedId && !activeDrawing.locked
        // The width is clamped to 1–6 and then scaled. For example, lineWidthDp 8 with
        // densityScale 2 gives 12px, and 0.5 gives 2px.
        val strokeWidth = activeDrawing.lineWidthDp.coerceIn(1f, 6f) * chart.densityScale
        val pathEffect = when (activeDrawing.lineStyle) {
            DrawingLineStyle.SOLID -> null
            // Dash intervals are given as [on, off] lengths in pixels and scaled by density, like
            // the stroke width.
            DrawingLineStyle.DASHED -> PathEffect.dashPathEffect(floatArrayOf(8f * chart.densityScale, 5f * chart.densityScale))
            DrawingLineStyle.DOTTED -> PathEffect.dashPathEffect(floatArrayOf(2f * chart.densityScale, 4f * chart.densityScale))
        }
        when (activeDrawing.kind) {
            // Two-point kinds draw nothing when fewer than two offsets are available.
            DrawingKind.TREND, DrawingKind.HORIZONTAL, DrawingKind.VERTICAL -> if (offsets.size >= 2) drawLine(color, offsets[0], offsets[1], strokeWidth, pathEffect = pathEffect)
            DrawingKind.RAY -> if (offsets.size >= 2) {
                // The ray runs from the first anchor, past the second, to the end point
                // rayEdgeIntersection computes from the canvas size.
                val end = rayEdgeIntersection(offsets[0], offsets[1], size.width, size.height)
                drawLine(color, offsets[0], end, strokeWidth, pathEffect = pathEffect)
            }
            DrawingKind.RECTANGLE -> if (offsets.size >= 2) {
                // Normalises the two corners in any order. For example, (100,50) and (40,90) give
                // topLeft (40,50) and size 60×40.
                val topLeft = Offset(min(offsets[0].x, offsets[1].x), min(offsets[0].y, offsets[1].y))
                val rectSize = Size(abs(offsets[0].x - offsets[1].x), abs(offsets[0].y - offsets[1].y))
                // A faint translucent fill goes under the outline stroke, which carries the line
                // style.
                drawRect(color.copy(alpha = 0.08f), topLeft, rectSize)
                drawRect(color, topLeft, rectSize, style = Stroke(strokeWidth, pathEffect = pathEffect))
            }
            DrawingKind.TEXT -> {
                val layout = measurer.measure(activeDrawing.text, TextStyle(color = color, fontSize = 13.sp))
                // The first anchor is the text's top-left corner. The font size is fixed at 13sp
                // whatever lineWidthDp is.
                drawText(layout, topLeft = offsets[0])
            }
            // ARROW_UP passes flip true, so its tip points up. Only a selected arrow gets the
            // outline, drawn in the theme selection colour.
            DrawingKind.ARROW_DOWN, DrawingKind.ARROW_UP -> drawArrowMarker(
                this,
                offsets[0],
                11f * chart.densityScale,
                color,
                activeDrawing.kind == DrawingKind.ARROW_UP,
                if (selected) selectionColor else null
            )
        }
        // Kinds with their own icon colour get no edit handles.
        if (selected && activeDrawing.kind.iconColorArgb == null) {
            // Horizontal and vertical lines show one handle at their midpoint, and this assumes
            // two offsets. For example, (0,100) and (400,100) give a handle at (200,100). Other
            // kinds show one handle per anchor.
            val handles = when (activeDrawing.kind) {
                DrawingKind.HORIZONTAL, DrawingKind.VERTICAL -> listOf(Offset((offsets[0].x + offsets[1].x) / 2f, (offsets[0].y + offsets[1].y) / 2f))
                else -> offsets
            }
            handles.forEach {
                drawCircle(Color.White, 5f * chart.densityScale, it)
                drawCircle(color, 5f * chart.densityScale, it, style = Stroke(1.5f * chart.densityScale))
            }
        }
    }
    // The preview starts at the first pending anchor and ends at the pointer.
    val previewStart = state.anchors.firstOrNull()
    val pointerLocation = state.pointerOffset
    // A snapped point is looked up only when snapping is on, the pointer is known, and the mode is
    // a drawing tool other than VERTICAL. nearestPricePoint can still return null, and then no
    // marker is drawn.
    val snappedPoint = if (state.snapEnabled && state.mode != DrawingTool.SELECT && state.mode != DrawingTool.VERTICAL && pointerLocation != null) nearestPricePoint(chart, pointerLocation) else null
    snappedPoint?.let { point ->
        drawCircle(Color.White, 5f * chart.densityScale, point.position)
        drawCircle(Color(0xFF2474F5), 5f * chart.densityScale, point.position, style = Stroke(1.5f * chart.densityScale))
    }
    if (previewStart != null && pointerLocation != null) {
        // Wraps the single anchor in a throwaway TREND drawing to reuse the same projection. A
        // null offset skips the preview.
        anchorOffset(chart, ChartDrawing("preview", DrawingKind.TREND, chart.klineFreq, listOf(previewStart)), previewStart)?.let {
            // The preview takes its colour from state.time, which onColorSelected sets to the last
            // picked swatch. It ends at the snapped point when there is one. Its dash lengths are
            // not scaled by density.
            drawLine(Color(state.time), it, snappedPoint?.position ?: pointerLocation, 1.5f * chart.densityScale, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f)))
        }
    }
    // The measurement is drawn only with exactly two anchors. While it has one anchor, nothing
    // shows.
    if (state.measureAnchors.size == 2) {
        val anchors = state.measureAnchors
        val points = anchorOffsets(chart, ChartDrawing("measurement", DrawingKind.TREND, chart.klineFreq, anchors))
        if (points.size == 2) {
            val start = anchors[0]
            val end = anchors[1]
            drawLine(Color(0xFF2474F5), points[0], points[1], 1.5f * chart.densityScale)
            val priceDelta = end.price - start.price
            // The percent is relative to the start price. For example, start 10 and end 12 give a
            // delta of 2, and 20 is passed to formatNumber. A start of 0 shows a dash instead of
            // dividing.
            val percent = if (start.price == 0.0) "—" else "${formatNumber(priceDelta / start.price * 100, 2)}%"
            val startIndex = findAnchorIndex(start, chart.klineFreq, chart.klineFreq, chart.markets)
            val endIndex = findAnchorIndex(end, chart.klineFreq, chart.klineFreq, chart.markets)
            // The bar count is inclusive. Indices 5 and 9 give 5 bars. If either anchor has no
            // matching index, the count is 0.
            val bars = if (startIndex != null && endIndex != null) abs(endIndex - startIndex) + 1 else 0
            val layout = measurer.measure("变化 ${formatNumber(priceDelta, 2)}  $percent  K线 $bars", TextStyle(color = Color(0xFF2474F5), fontSize = 12.sp))
            // The label is placed with its top-left corner at the end point.
            drawText(layout, topLeft = points[1])
        }
    }
}

/**
 * A composable wrapper that draws with the theme primary colour as the selection outline. Unlike
 * DrawingCanvas, it does not clip to bounds.
 */
@Composable
private fun drawChartDrawingsWithComposer(
    chart: ChartSharedState,
    state: DrawingState,
    drawings: List<ChartDrawing>
) {
    val measurer = rememberTextMeasurer()
    val selectionColor = MaterialTheme.colorScheme.primary
    Canvas(Modifier.fillMaxSize()) {
        drawChartDrawings(chart, state, drawings, measurer, selectionColor)
    }
}

@Composable
private fun RowScope.syncConflictNotice(conflicts: List<LocalDrawingRecord>) {
    MobileCompatibleText("画线同步冲突 ${conflicts.size}")
}

@Composable
private fun DrawingState.syncConflictMenu(conflicts: List<LocalDrawingRecord>, onResolveConflict: (String, Boolean) -> Unit) {
    // Local open flag and focus target for the conflict dropdown.
    val menuOpen = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Opening locks the anchors directly. Dismissing the menu unlocks them, and so does every
    // resolve item.
    TextButton(onClick = {
        anchorsLocked = true
        menuOpen.value = true
    }) {
        syncConflictNotice(conflicts)
    }
    DropdownMenu(expanded = menuOpen.value, onDismissRequest = {
        menuOpen.value = false
        anchorsLocked = false
    }) {
        syncConflictMenuItems(conflicts, focusRequester, onResolveConflict, this@syncConflictMenu, menuOpen)
    }
}

@Composable
private fun ColumnScope.syncConflictMenuItems(conflicts: List<LocalDrawingRecord>, shouldFocusMenu: FocusRequester, onResolveConflict: (String, Boolean) -> Unit, drawingState: DrawingState, menuOpen: MutableState<Boolean>) {
    // Runs when the items enter composition, that is, each time the menu opens. It focuses the
    // first entry.
    LaunchedEffect(Unit) { shouldFocusMenu.requestFocus() }
    conflicts.forEachIndexed { index, record ->
        val pendingActionLabel = conflictLabel(record)
        // Only the first entry takes the focus requester, so the menu opens focused on it.
        val itemModifier = if (index == 0) Modifier.focusRequester(shouldFocusMenu) else Modifier
        // The Boolean passed to onResolveConflict tells whether the local change is kept.
        DropdownMenuItem(text = { MobileCompatibleText("$pendingActionLabel：使用其他版本") }, onClick = {
            onResolveConflict(record.drawing.id, false)
            menuOpen.value = false
            drawingState.anchorsLocked = false
        }, modifier = itemModifier)
        DropdownMenuItem(text = { MobileCompatibleText("$pendingActionLabel：保留本机修改") }, onClick = {
            onResolveConflict(record.drawing.id, true)
            menuOpen.value = false
            drawingState.anchorsLocked = false
        })
    }
}

// The drawing's kind and first anchor time, e.g. "趋势线 2024-01-02".
private fun conflictLabel(record: LocalDrawingRecord): String {
    val pendingKind = when (record.drawing.kind) {
        DrawingKind.TREND -> "趋势线"
        DrawingKind.HORIZONTAL -> "水平线"
        DrawingKind.VERTICAL -> "垂直线"
        DrawingKind.RAY -> "射线"
        DrawingKind.RECTANGLE -> "矩形"
        DrawingKind.TEXT -> "文字"
        DrawingKind.ARROW_DOWN -> "绿色向下箭头"
        DrawingKind.ARROW_UP -> "红色向上箭头"
    }
    // A drawing with no anchors gives an empty time, so the label ends with a space.
    val pendingTime = record.drawing.anchors.firstOrNull()?.time ?: ""
    return "$pendingKind $pendingTime"
}

/**
 * Plain pass-through runners; neither calls refocusCanvas.
 */
private fun runAction(action: () -> Unit) {
    action()
}

private fun runDismissAction(action: () -> Unit) {
    action()
}

/**
 * Overloads that take the flag as a parameter, unlike the DrawingState extensions above. They lock
 * the anchors on open and unlock them on close or dismiss, storing the flag through the
 * `submitted` accessor.
 */
private fun openMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    drawingState.anchorsLocked = true
    state.submitted = true
}

private fun closeMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    state.submitted = false
    drawingState.anchorsLocked = false
}

/**
 * Same effect as closeMenu. Callers use it for the Escape and close-button paths.
 */
private fun dismissMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    state.submitted = false
    drawingState.anchorsLocked = false
}

@Composable
private fun ConfirmClearText(
    sameCycleCount: Int,
    crossCycleCount: Int
) {
    // The two counts are spliced between the escaped text pieces, sameCycleCount first and
    // crossCycleCount second.
    MobileCompatibleText(
        "\u786e\u8ba4\u6e05\u9664\u672c\u5468\u671f " +
            "$sameCycleCount \u6761\u753b\u7ebf\uff1b\u8de8\u5468\u671f " +
            "$crossCycleCount \u6761\u5c06\u4ece\u5176\u4ed6\u5468\u671f\u6d88\u5931\uff08\u9501\u5b9a\u753b\u7ebf\u4fdd\u7559\uff09"
    )
}

/**
 * The action runs before the menu closes and the anchors unlock.
 */
private fun onMenuItemClick(
    action: () -> Unit,
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    action()
    state.submitted = false
    drawingState.anchorsLocked = false
}

/**
 * Overload that takes the flag and the scope as parameters. It focuses its single item when it
 * enters composition. The scope parameter is not read.
 */
@Composable
private fun ClearLinesMenuItem(
    requester: FocusRequester,
    action: () -> Unit,
    drawingState: DrawingState,
    sameCycleCount: Int,
    crossCycleCount: Int,
    state: MutableState<Boolean>,
    scope: ColumnScope
) {
    LaunchedEffect(Unit) { requester.requestFocus() }
    // Keyed on action and drawingState only. The state object is captured the first time.
    val onClick = remember(action, drawingState) {
        { onMenuItemClick(action, drawingState, state) }
    }
    DropdownMenuItem(
        text = { ConfirmClearText(sameCycleCount, crossCycleCount) },
        onClick = onClick,
        modifier = Modifier.focusRequester(requester)
    )
}

/**
 * Same open, close and dismiss pattern as the conflict menu, storing the flag through the
 * `focused` accessor.
 */
private fun openImportMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    drawingState.anchorsLocked = true
    state.focused = true
}

private fun closeImportMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    state.focused = false
    drawingState.anchorsLocked = false
}

private fun dismissImportMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    state.focused = false
    drawingState.anchorsLocked = false
}

@Composable
private fun ImportText(count: Int) {
    MobileCompatibleText("\u5bfc\u5165\u672c\u673a\u8bbf\u5ba2\u753b\u7ebf ($count)")
}

/**
 * Imports first, then closes the menu and unlocks the anchors.
 */
private fun onImportClick(
    action: () -> Unit,
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    action()
    state.focused = false
    drawingState.anchorsLocked = false
}

@Composable
private fun ImportMenuItem(
    requester: FocusRequester,
    action: () -> Unit,
    drawingState: DrawingState,
    count: Int,
    state: MutableState<Boolean>,
    scope: ColumnScope
) {
    LaunchedEffect(Unit) { requester.requestFocus() }
    val onClick = remember(action, drawingState) {
        { onImportClick(action, drawingState, state) }
    }
    DropdownMenuItem(
        text = { ImportText(count) },
        onClick = onClick,
        modifier = Modifier.focusRequester(requester)
    )
}

// The density is not needed; the pixel values are only rounded.
private fun toIntOffset(x: Float, y: Float, density: Density): IntOffset = IntOffset(x.roundToInt(), y.roundToInt())

/**
 * Properties-panel menus use this pattern. The flag is stored through the `dragging` accessor,
 * which is unrelated to DrawingState.dragging.
 */
private fun openPropertyMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    drawingState.anchorsLocked = true
    state.dragging = true
}

private fun closePropertyMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    state.dragging = false
    drawingState.anchorsLocked = false
}

private fun dismissPropertyMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    state.dragging = false
    drawingState.anchorsLocked = false
}

/**
 * A 22dp square filled with the given ARGB value.
 */
@Composable
private fun ColorSwatch(color: Long) {
    Box(Modifier.size(22.dp).background(Color(color)))
}

/**
 * Stores the picked colour in drawingState.time, which the preview line in drawChartDrawings
 * reads. It then emits the old drawing and a copy with the new colour, closes the menu and unlocks
 * the anchors.
 */
private fun onColorSelected(
    drawingState: DrawingState,
    color: Long,
    onChange: (ChartDrawing, ChartDrawing) -> Unit,
    drawing: ChartDrawing,
    state: MutableState<Boolean>
) {
    drawingState.time = color
    onChange(drawing, drawing.copy(colorArgb = color))
    state.dragging = false
    drawingState.anchorsLocked = false
}

@Composable
private fun ColorMenuItems(
    requester: FocusRequester,
    drawingState: DrawingState,
    onChange: (ChartDrawing, ChartDrawing) -> Unit,
    drawing: ChartDrawing,
    state: MutableState<Boolean>,
    scope: ColumnScope
) {
    // Focuses the first swatch when the menu content enters composition.
    LaunchedEffect(Unit) { requester.requestFocus() }
    // ARGB values of the selectable swatches; the first one takes the focus.
    val colors = listOf(4280579317L, 4293749822L, 4282427259L, 4286601941L, 4281545523L)
    for ((index, color) in colors.withIndex()) {
        val modifier = if (index == 0) {
            Modifier.focusRequester(requester)
        } else {
            Modifier
        }
        // Keyed on everything the click uses except the flag state, so each swatch keeps a stable
        // handler.
        val onClick = remember(drawingState, color, onChange, drawing) {
            { onColorSelected(drawingState, color, onChange, drawing, state) }
        }
        DropdownMenuItem(
            text = { ColorSwatch(color) },
            onClick = onClick,
            modifier = modifier
        )
    }
}

/**
 * Same pattern again, storing the flag through the `visible` accessor.
 */
private fun openColorMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    drawingState.anchorsLocked = true
    state.visible = true
}

private fun closeColorMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    state.visible = false
    drawingState.anchorsLocked = false
}

private fun dismissColorMenu(
    drawingState: DrawingState,
    state: MutableState<Boolean>
) {
    state.visible = false
    drawingState.anchorsLocked = false
}

@Composable
internal fun LineStyleMenu(
    focusRequester: FocusRequester,
    editDrawing: (ChartDrawing, ChartDrawing) -> Unit,
    drawing: ChartDrawing,
    state: DrawingState,
    expanded: MutableState<Boolean>,
    focusScope: ColumnScope,
) {
    // requestFocus throws when the requester is not yet attached to a node. runCatching swallows
    // that, so opening the menu cannot crash on focus.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    val options = listOf(
        DrawingLineStyle.SOLID to "\u5b9e\u7ebf",
        DrawingLineStyle.DASHED to "\u865a\u7ebf",
        DrawingLineStyle.DOTTED to "\u70b9\u7ebf",
    )
    // Each option emits a copy with the chosen line style, closes the menu and unlocks the
    // anchors. The first option carries the focus requester.
    options.forEachIndexed { index, option ->
        DropdownMenuItem(
            text = { StyleLabel(option.second) },
            onClick = {
                editDrawing(drawing, drawing.copy(lineStyle = option.first))
                expanded.value = false
                state.anchorsLocked = false
            },
            modifier = if (index == 0) Modifier.focusRequester(focusRequester) else Modifier,
        )
    }
}

@Composable
private fun StyleLabel(label: String) {
    MobileCompatibleText(label)
}

private fun cycleLineWidth(drawing: ChartDrawing, editDrawing: (ChartDrawing, ChartDrawing) -> Unit) {
    // Steps the width up by one and wraps to 1 from 4 or above, so 1→2→3→4→1. A stored 2.5 goes
    // 3.5, then 4.5, then 1. Drawing clamps widths to 1–6 anyway.
    val nextWidth = if (drawing.lineWidthDp >= 4f) 1f else drawing.lineWidthDp + 1f
    editDrawing(drawing, drawing.copy(lineWidthDp = nextWidth))
}

private fun toggleLocked(editDrawing: (ChartDrawing, ChartDrawing) -> Unit, drawing: ChartDrawing) {
    // Emits a copy with the lock flipped. drawChartDrawings then stops showing selection for the
    // locked drawing.
    editDrawing(drawing, drawing.copy(locked = !drawing.locked))
}

private fun notifyDrawing(afterDrawingEditFinished: (ChartDrawing) -> Unit, drawing: ChartDrawing) {
    afterDrawingEditFinished(drawing)
}

/**
 * Open, dismiss and close for the more-settings menu. They use the state's value directly instead
 * of an accessor.
 */
private fun openActionMenu(state: DrawingState, expanded: MutableState<Boolean>) {
    state.anchorsLocked = true
    expanded.value = true
}

private fun dismissActionMenu(state: DrawingState, expanded: MutableState<Boolean>) {
    expanded.value = false
    state.anchorsLocked = false
}

private fun closeActionMenu(state: DrawingState, expanded: MutableState<Boolean>) {
    expanded.value = false
    state.anchorsLocked = false
}

@Composable
internal fun DrawingActionMenu(
    drawing: ChartDrawing,
    focusRequester: FocusRequester,
    state: DrawingState,
    editDrawing: (ChartDrawing, ChartDrawing) -> Unit,
    localDrawingRecord: LocalDrawingRecord,
    requestSyncRepair: (String, Boolean) -> Unit,
    expanded: MutableState<Boolean>,
    syncStatus: String,
    scopeState: DrawingScopeState?,
    focusScope: ColumnScope,
) {
    // Exactly one item takes this requester: the edit item for TEXT drawings, otherwise the
    // across-periods item.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    if (drawing.kind == DrawingKind.TEXT) {
        DropdownMenuItem(
            text = DrawingUiLambdas.editTextLambda,
            onClick = {
                state.beginTextEdit(drawing)
                expanded.value = false
                state.anchorsLocked = false
            },
            modifier = Modifier.focusRequester(focusRequester),
        )
    }
    // Toggles whether the drawing shows across periods, emitting the old drawing and a copy with
    // the flag inverted.
    DropdownMenuItem(
        text = {
            AcrossPeriodsLabel(drawing)
        },
        onClick = {
            editDrawing(
                drawing,
                drawing.copy(acrossPeriods = !drawing.acrossPeriods),
            )
            expanded.value = false
            state.anchorsLocked = false
        },
        modifier = if (drawing.kind == DrawingKind.TEXT) Modifier else Modifier.focusRequester(focusRequester),
    )
    // Status row only; clicking it does nothing.
    DropdownMenuItem(
        text = { SyncStatusLabel(syncStatus, localDrawingRecord, scopeState) },
        onClick = {},
    )
    // The two resolve options appear only when this record has a conflict. The Boolean tells
    // requestSyncRepair whether to keep the local change.
    if (localDrawingRecord.conflict != null) {
        DropdownMenuItem(
            text = DrawingUiLambdas.useOtherVersionLambda,
            onClick = {
                requestSyncRepair(drawing.id, false)
                expanded.value = false
                state.anchorsLocked = false
            },
        )
        DropdownMenuItem(
            text = DrawingUiLambdas.keepLocalChangesLambda,
            onClick = {
                requestSyncRepair(drawing.id, true)
                expanded.value = false
                state.anchorsLocked = false
            },
        )
    }
}

@Composable
private fun AcrossPeriodsLabel(drawing: ChartDrawing) {
    MobileCompatibleText(if (drawing.acrossPeriods) "\u2713 \u8de8\u5468\u671f\u663e\u793a" else "\u8de8\u5468\u671f\u663e\u793a")
}

@Composable
private fun SyncStatusLabel(
    syncStatus: String,
    localDrawingRecord: LocalDrawingRecord,
    scopeState: DrawingScopeState?,
) {
    // The first match wins. The "anonymous" status is checked first, then conflict, pending
    // operation, data error, network error and sync-checked, with a fallback label. A null
    // scopeState skips the three scope checks.
    val text = when {
        syncStatus == "anonymous" -> "\u4ec5\u4fdd\u5b58\u5728\u672c\u673a"
        localDrawingRecord.conflict != null -> "\u540c\u6b65\u51b2\u7a81"
        localDrawingRecord.pendingOperation != null -> "\u672a\u540c\u6b65"
        scopeState?.dataError == true -> "\u540e\u53f0\u6570\u636e\u5f02\u5e38"
        scopeState?.networkError == true -> "\u79bb\u7ebf\uff0c\u672c\u673a\u7f13\u5b58"
        scopeState?.syncChecked == true -> "\u5df2\u540c\u6b65"
        else -> "\u6b63\u5728\u540c\u6b65"
    }
    MobileCompatibleText(text)
}

/**
 * Shows the sync status of the chart drawings: a local error banner, a conflict menu
 * or the prompt to import guest drawings. Background and network errors are only logged.
 */
@Composable
internal fun DrawingSyncStatus(
    state: DrawingScopeState,
    interaction: DrawingState,
    onRetryLocal: () -> Unit,
    onResolve: (String, Boolean) -> Unit,
    onImportGuest: () -> Unit,
    onDismissGuest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only one status is shown, in this order: local error banner, data error log, conflict menu,
    // network error log, guest prompt. Each branch that applies returns before the later ones.
    val records = state.document.records
    val conflicts = records.filter { it.conflict != null }
    val showPopup = remember { mutableStateOf(false) }
    val closeFocusRequester = remember { FocusRequester() }
    // Anchors are tracked as locked only while the conflict menu is open and there are conflicts
    // to show.
    trackDrawingPopup(interaction, showPopup.value && conflicts.isNotEmpty())

    if (state.localError) {
        Row(
            modifier = modifier
                .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MobileCompatibleText(
                text = if (state.readError) "画线本地读取失败" else "画线未安全保存，请重试后退出",
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.labelSmall,
            )
            TextButton(
                onClick = onRetryLocal,
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
            ) { MobileCompatibleText(text = "重试") }
        }
        return
    }

    if (state.dataError) {
        // Logged on every recomposition while dataError holds; nothing is drawn.
        logger.w {
            "后台画线数据异常，已保留本机数据"
        }
        return
    }

    if (conflicts.isNotEmpty()) {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            TextButton(
                onClick = { openMenu(interaction, showPopup) },
                content = { syncConflictNotice(conflicts) },
            )
            DropdownMenu(
                expanded = showPopup.value,
                onDismissRequest = { closeMenu(interaction, showPopup) },
                modifier = Modifier.onEscapeKey { dismissMenu(interaction, showPopup) },
            ) {
                drawingSyncStatus(
                    records = conflicts,
                    closeFocusRequester = closeFocusRequester,
                    interaction = interaction,
                    showPopup = showPopup,
                    onResolve = onResolve,
                )
            }
        }
        return
    }

    if (state.networkError) {
        // The warning names unsynced drawings when any record has a pending operation, otherwise
        // the fallback to local drawings.
        val message = if (state.document.records.any { it.pendingOperation != null }) "画线未同步，联网后重试" else "无法连接后台，当前显示本机画线"
        logger.w { message }
        return
    }

    // The guest import prompt shows only when there are guest drawings and the prompt has not been
    // dismissed.
    if (state.guestCount > 0 && !state.guestPromptDismissed) {
        Row(
            modifier = modifier
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(4.dp))
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MobileCompatibleText(
                text = "发现本机访客画线 ${state.guestCount} 条",
                style = MaterialTheme.typography.labelSmall,
            )
            TextButton(
                onClick = onImportGuest,
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
            ) { MobileCompatibleText("导入到当前账号") }
            TextButton(
                onClick = onDismissGuest,
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
            ) { MobileCompatibleText("暂不处理") }
        }
    }
}

@Composable
private fun ColumnScope.drawingSyncStatus(
    records: List<LocalDrawingRecord>,
    closeFocusRequester: FocusRequester,
    interaction: DrawingState,
    showPopup: MutableState<Boolean>,
    onResolve: (String, Boolean) -> Unit,
) {
    // When the menu content leaves composition, for example after the last conflict is resolved
    // and this branch disappears, the flag and the anchor lock are reset so the menu cannot reopen
    // by itself.
    DisposableEffect(interaction, showPopup) {
        onDispose { closeMenu(interaction, showPopup) }
    }
    Column(
        modifier = Modifier
            .widthIn(max = 430.dp)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MobileCompatibleText("画线冲突", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // The close button carries the requester and is made focusable so the keyboard can
            // reach it.
            IconButton(
                onClick = { dismissMenu(interaction, showPopup) },
                modifier = Modifier
                    .size(24.dp)
                    .focusRequester(closeFocusRequester)
                    .focusable(),
            ) {
                Icon(Icons.Filled.Close, "关闭画线冲突")
            }
        }
        // One row per conflicted record. Resolving calls onResolve with the record's id but does
        // not close the menu itself.
        records.forEach { record ->
            DrawingStateSavedActions(
                info = record,
                saveText = "保留本机并重试",
                discardText = "使用服务器版本",
                modifier = Modifier.fillMaxWidth(),
                onResolve = { keep -> onResolve(record.drawing.id, keep) },
            )
        }
    }
}

/**
 * Floating properties panel for one drawing, placed next to its anchor point and kept inside
 * the chart: colour, line style, line width, lock, delete and more-settings controls.
 */
@Composable
fun DrawingProperties(
    shared: ChartSharedState,
    interaction: DrawingState,
    record: LocalDrawingRecord,
    account: String,
    scopeState: DrawingScopeState?,
    onUpdate: (ChartDrawing, ChartDrawing) -> Unit,
    onDelete: (ChartDrawing) -> Unit,
    onResolve: (String, Boolean) -> Unit
) {
    val drawing = record.drawing
    val points = anchorOffsets(shared, drawing)
    // Nothing is shown when the drawing has no on-screen points. A VERTICAL drawing needs two
    // points for the midpoint below.
    if (points.isEmpty()) return
    // A vertical line is anchored at the midpoint of its two points.
    val anchor = if (drawing.kind == DrawingKind.VERTICAL) {
        (points[0] + points[1]) / 2f
    } else points[0]
    val colorMenuVisible = remember { mutableStateOf(false) }
    val lineStyleMenuVisible = remember { mutableStateOf(false) }
    val editorExpanded = remember { mutableStateOf(false) }
    val colorFocusRequester = remember { FocusRequester() }
    val lineStyleFocusRequester = remember { FocusRequester() }
    val editorFocusRequester = remember { FocusRequester() }
    // Anchors stay locked while any of the three panel menus is open.
    trackDrawingPopup(interaction, colorMenuVisible.value || lineStyleMenuVisible.value || editorExpanded.value)

    // The panel sits 12 units right of and 45 above the anchor, clamped into the chart. With
    // densityScale 2, chart width 800 and anchor x 700, the wanted 724 is clamped to 800−490=310.
    // coerceAtLeast(0) keeps the range valid when the chart is narrower than the panel.
    val panelWidth = 245f * shared.densityScale
    val panelHeight = 42f * shared.densityScale
    val offsetX = (anchor.x + 12f * shared.densityScale).coerceIn(
        0f,
        (shared.chartSize.width.toFloat() - panelWidth).coerceAtLeast(0f)
    )
    val offsetY = (anchor.y - 45f * shared.densityScale).coerceIn(
        0f,
        (shared.chartSize.height.toFloat() - panelHeight).coerceAtLeast(0f)
    )
    val density = LocalDensity.current
    // The panel is capped at the chart width in dp. Content that does not fit scrolls horizontally
    // instead of overflowing.
    val maxPanelWidth = with(density) { shared.chartSize.width.toFloat().toDp() }
    Row(
        modifier = Modifier
            .offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }
            .widthIn(max = maxPanelWidth.coerceAtLeast(0.dp))
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(5.dp))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(5.dp))
            .horizontalScroll(rememberScrollState())
            .padding(2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Colour, line style and width controls appear only for kinds without a fixed icon colour.
        // Lock, delete and more are always shown.
        if (drawing.kind.iconColorArgb == null) {
            Box {
                Box(
                    Modifier
                        .size(32.dp)
                        .padding(6.dp)
                        .background(
                            Color(drawing.colorArgb),
                            RoundedCornerShape(50)
                        )
                        .clickable {
                            // Opens the colour menu and locks the anchors until a swatch is picked
                            // or the menu is dismissed.
                            openPropertyMenu(interaction, colorMenuVisible)
                        }
                )
                DropdownMenu(
                    expanded = colorMenuVisible.value,
                    onDismissRequest = {
                        closePropertyMenu(interaction, colorMenuVisible)
                    },
                    modifier = Modifier.onEscapeKey {
                        dismissPropertyMenu(interaction, colorMenuVisible)
                    }
                ) {
                    ColorMenuItems(colorFocusRequester, interaction, onUpdate, drawing, colorMenuVisible, this)
                }
            }
            Box {
                // The trailing lambda is the button's onClick. It opens the line-style menu.
                DrawingToolButton(Icons.Outlined.LineStyle, "线型") {
                    openPropertyMenu(interaction, lineStyleMenuVisible)
                }
                DropdownMenu(
                    expanded = lineStyleMenuVisible.value,
                    onDismissRequest = {
                        closePropertyMenu(interaction, lineStyleMenuVisible)
                    },
                    modifier = Modifier.onEscapeKey {
                        dismissPropertyMenu(interaction, lineStyleMenuVisible)
                    }
                ) {
                    LineStyleMenu(lineStyleFocusRequester, onUpdate, drawing, interaction, lineStyleMenuVisible, this)
                }
            }
            // Each click steps the width through cycleLineWidth's sequence and emits the update.
            DrawingToolButton(Icons.Outlined.LineWeight, "线宽") {
                cycleLineWidth(drawing, onUpdate)
            }
        }
        // The lock button is highlighted while the drawing is locked, and its label names the
        // opposite action.
        DrawingToolButton(
            if (drawing.locked) Icons.Outlined.Lock else Icons.Outlined.LockOpen,
            if (drawing.locked) "解锁画线" else "锁定画线",
            drawing.locked,
        ) {
            toggleLocked(onUpdate, drawing)
        }
        // Deletion is forwarded straight away, with no confirmation step.
        DrawingToolButton(Icons.Outlined.Delete, "删除当前画线") {
            onDelete(drawing)
        }
        Box {
            DrawingToolButton(Icons.Outlined.MoreHoriz, "画线更多设置") {
                openActionMenu(interaction, editorExpanded)
            }
            DropdownMenu(
                expanded = editorExpanded.value,
                onDismissRequest = {
                    closeActionMenu(interaction, editorExpanded)
                },
                modifier = Modifier.onEscapeKey {
                    dismissActionMenu(interaction, editorExpanded)
                }
            ) {
                // The account value is passed as syncStatus, so SyncStatusLabel's "anonymous"
                // check compares against it.
                DrawingActionMenu(drawing, editorFocusRequester, interaction, onUpdate, record, onResolve, editorExpanded, account, scopeState, this)
            }
        }
    }
}

// One conflicted drawing with its two choices; onResolve gets true when the local change is kept.
@Composable
private fun DrawingStateSavedActions(
    info: LocalDrawingRecord,
    saveText: String,
    discardText: String,
    modifier: Modifier,
    onResolve: (Boolean) -> Unit,
) {
    // The discard choice comes first and sends false; the keep choice sends true. The label reuses
    // conflictLabel's kind-and-time text.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        MobileCompatibleText(conflictLabel(info), style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
        TextButton(onClick = { onResolve(false) }) { MobileCompatibleText(discardText) }
        TextButton(onClick = { onResolve(true) }) { MobileCompatibleText(saveText) }
    }
}
