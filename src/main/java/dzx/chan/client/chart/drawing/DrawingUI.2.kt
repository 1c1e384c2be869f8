package dzx.chan.client.chart.drawing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LineStyle
import androidx.compose.material.icons.outlined.LineWeight
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.chan.client.chart.model.ChartSharedState
import kotlin.math.roundToInt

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
