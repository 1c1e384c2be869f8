package dzx.chan.client.chart.drawing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.util.LogHolder
import co.touchlab.kermit.Logger
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LineStyle
import androidx.compose.material.icons.outlined.LineWeight
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import app.chan.client.chart.model.ChartSharedState
import kotlin.math.roundToInt

private val logger: Logger = LogHolder.LoggerFactory.create("DrawingUI")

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
    val records = state.document.records
    val conflicts = records.filter { it.conflict != null }
    val showPopup = remember { mutableStateOf(false) }
    val closeFocusRequester = remember { FocusRequester() }
    // Keyboard tracking is on only while the menu is open and has conflicts to show, so an open
    // flag left behind with an empty list is not tracked.
    TrackDrawingPopupKeyboard(interaction, showPopup.value && conflicts.isNotEmpty())

    // Only one status is shown, in this order: local error, background data error, conflicts,
    // network error, guest prompt. Each branch returns, so a local error hides pending conflicts
    // and the guest prompt.
    if (state.isLocalError) {
        Row(
            modifier = modifier
                .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MobileCompatibleText(
                text = if (state.isReadError) "画线本地读取失败" else "画线未安全保存，请重试后退出",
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

    // Renders nothing, and it also hides conflicts. The warning sits in the composition body, so
    // it is logged again on every recomposition while the flag holds.
    if (state.isDataError) {
        logger.w {
            "后台画线数据异常，已保留本机数据"
        }
        return
    }

    if (conflicts.isNotEmpty()) {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            TextButton(
                onClick = { setStateEnabled(interaction, showPopup) },
                content = { SyncConflictNotice(conflicts) },
            )
            DropdownMenu(
                expanded = showPopup.value,
                onDismissRequest = { clearStateDisabled(interaction, showPopup) },
                modifier = Modifier.onEscapeKey { dismissState(interaction, showPopup) },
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

    if (state.isNetworkError) {
        // The message depends on whether any record still has a pendingOperation. Either way it is
        // only logged.
        val message = if (state.document.records.any { it.pendingOperation != null }) "画线未同步，联网后重试" else "无法连接后台，当前显示本机画线"
        logger.w { message }
        return
    }

    // The guest prompt is reached only when no error or conflict branch returned first. It needs a
    // positive count that has not been dismissed.
    if (state.guestCount > 0 && !state.isGuestPromptDismissed) {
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
    // onDispose runs the same cleanup as onDismissRequest when the menu content leaves
    // composition. This covers the menu closing or the Box vanishing once the last conflict
    // resolves, when no dismiss request is ever sent.
    DisposableEffect(interaction, showPopup) {
        onDispose { clearStateDisabled(interaction, showPopup) }
    }
    Column(
        modifier = Modifier
            .widthIn(max = 430.dp)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MobileCompatibleText("画线冲突", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            IconButton(
                onClick = { dismissState(interaction, showPopup) },
                modifier = Modifier
                    .size(24.dp)
                    .focusRequester(closeFocusRequester)
                    .focusable(),
            ) {
                Icon(Icons.Filled.Close, "关闭画线冲突")
            }
        }
        // Each conflict gets its own actions, and the resolution is keyed by that record's
        // sourceKey.
        records.forEach { record ->
            DrawingStateSavedActions(
                info = record,
                saveText = "保留本机并重试",
                discardText = "使用服务器版本",
                conflict = true,
                copy = true,
                modifier = Modifier.fillMaxWidth(),
                onResolve = { keep -> onResolve(record.sourceKey, keep) },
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
    val points = shared.anchorOffsets(drawing)
    // With no anchor offsets there is nowhere to place the panel, so nothing is composed.
    if (points.isEmpty()) return
    // A vertical line is anchored at the midpoint of its two points.
    val anchor = if (drawing.kind == DrawingKind.VERTICAL) {
        (points[0] + points[1]) / 2f
    } else points[0]
    var colorMenuVisible by remember { mutableStateOf(false) }
    var lineStyleMenuVisible by remember { mutableStateOf(false) }
    var editorExpanded by remember { mutableStateOf(false) }
    val colorFocusRequester = remember { FocusRequester() }
    val lineStyleFocusRequester = remember { FocusRequester() }
    val editorFocusRequester = remember { FocusRequester() }
    // Passes whether any of the three menus is open, so the interaction state knows a popup is
    // showing.
    trackDrawingPopup(interaction, colorMenuVisible || lineStyleMenuVisible || editorExpanded)

    // These are the panel's nominal size in pixels and are used only for clamping. The drawn width
    // comes from its contents, capped below.
    val panelWidth = 245f * shared.densityScale
    val panelHeight = 42f * shared.densityScale
    // coerceIn throws when its upper bound is below its lower one, so the bound is floored at 0. A
    // chart narrower than the panel then pins it at x = 0. Example: anchor.x = 1000, densityScale
    // 2 and a chart 1200 wide give panelWidth 490 and an upper bound of 710, so 1024 is clamped to
    // 710.
    val offsetX = (anchor.x + 12f * shared.densityScale).coerceIn(
        0f,
        (shared.chartSize.width.toFloat() - panelWidth).coerceAtLeast(0f)
    )
    // The panel sits 45 scaled units above the anchor and is clamped to the chart's top and bottom
    // edges in the same way.
    val offsetY = (anchor.y - 45f * shared.densityScale).coerceIn(
        0f,
        (shared.chartSize.height.toFloat() - panelHeight).coerceAtLeast(0f)
    )
    val density = LocalDensity.current
    // The Row is capped at the chart's width in dp. horizontalScroll lets controls that no longer
    // fit be scrolled into view.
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
        // Colour, line-style and line-width controls appear only for kinds without a fixed
        // iconColorArgb.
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
                            interaction.openPropertyMenu(colorMenuVisible) { colorMenuVisible = it }
                        }
                )
                DropdownMenu(
                    expanded = colorMenuVisible,
                    onDismissRequest = {
                        interaction.closePropertyMenu(colorMenuVisible) { colorMenuVisible = it }
                    },
                    modifier = Modifier.onEscapeKey {
                        // Escape goes through dismissPropertyMenu, while an outside tap goes
                        // through closePropertyMenu.
                        interaction.dismissPropertyMenu { colorMenuVisible = it }
                    }
                ) {
                    ColorMenuItems(colorFocusRequester, interaction, onUpdate, drawing) { colorMenuVisible = it }
                }
            }
            Box {
                drawingToolButton(Icons.Outlined.LineStyle, "线型", false, false) {
                    interaction.openPropertyMenu(lineStyleMenuVisible) { lineStyleMenuVisible = it }
                }
                DropdownMenu(
                    expanded = lineStyleMenuVisible,
                    onDismissRequest = {
                        interaction.closePropertyMenu(lineStyleMenuVisible) { lineStyleMenuVisible = it }
                    },
                    modifier = Modifier.onEscapeKey {
                        interaction.dismissPropertyMenu { lineStyleMenuVisible = it }
                    }
                ) {
                    LineStyleMenu(lineStyleFocusRequester, onUpdate, drawing, interaction) { lineStyleMenuVisible = it }
                }
            }
            drawingToolButton(Icons.Outlined.LineWeight, "线宽", false, false) {
                // Each press replaces the drawing with one whose line width has moved to the next
                // step. The old and new drawings are both passed to onUpdate.
                onUpdate(drawing, drawing.cycleLineWidth())
            }
        }
        drawingToolButton(
            if (drawing.locked) Icons.Outlined.Lock else Icons.Outlined.LockOpen,
            if (drawing.locked) "解锁画线" else "锁定画线",
            drawing.locked,
            false
        ) {
            // Locking is applied as an update, like the other property changes, rather than as a
            // separate callback.
            onUpdate(drawing, drawing.toggleLocked())
        }
        drawingToolButton(Icons.Outlined.Delete, "删除当前画线", false, false) {
            onDelete(drawing)
        }
        Box {
            drawingToolButton(Icons.Outlined.MoreHoriz, "画线更多设置", false, false) {
                interaction.startEditing(editorExpanded) { editorExpanded = it }
            }
            DropdownMenu(
                expanded = editorExpanded,
                onDismissRequest = {
                    interaction.closeEditor(editorExpanded) { editorExpanded = it }
                },
                modifier = Modifier.onEscapeKey {
                    // Escape closes the editor through dismissEditor rather than closeEditor.
                    interaction.dismissEditor { editorExpanded = it }
                }
            ) {
                DrawingActionMenu(drawing, editorFocusRequester, interaction, onUpdate, record, onResolve, { editorExpanded = it }, account, scopeState)
            }
        }
    }
}
