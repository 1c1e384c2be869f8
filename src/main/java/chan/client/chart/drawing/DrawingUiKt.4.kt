package chan.client.chart.drawing

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.drawText
import dzx.chan.client.ext.format.formatNumber
import kotlin.math.abs
import kotlin.math.min

private fun DrawScope.drawChartDrawings(
    chart: ChartSharedState,
    state: DrawingState,
    drawings: List<ChartDrawing>,
    measurer: TextMeasurer,
    selectionColor: Color
) {
    if (state.isHidden) return
    drawings.forEach { drawing ->
        val activeDrawing = if (state.editingDrawing?.id == drawing.id) state.editingDrawing ?: drawing else drawing
        val offsets = anchorOffsets(chart, activeDrawing)
        // Drawings with no anchor that maps to the screen are skipped, so later steps can rely on
        // offsets[0] existing.
        if (offsets.isEmpty()) return@forEach
        // A kind's fixed icon colour overrides the user's chosen colour.
        val lineColorArgb = activeDrawing.kind.iconColorArgb ?: activeDrawing.colorArgb
        val color = Color(lineColorArgb)
        // Locked drawings never render as selected, even when their id matches.
        val selected = activeDrawing.id == state.selectedId && !activeDrawing.locked
        // Width is clamped to 1–6 dp and then converted to pixels, e.g. 2 dp at density 3 gives 6
        // px.
        val strokeWidth = activeDrawing.lineWidthDp.coerceIn(1f, 6f) * chart.densityScale
        val pathEffect = when (activeDrawing.lineStyle) {
            DrawingLineStyle.SOLID -> null
            DrawingLineStyle.DASHED -> PathEffect.dashPathEffect(floatArrayOf(8f * chart.densityScale, 5f * chart.densityScale))
            DrawingLineStyle.DOTTED -> PathEffect.dashPathEffect(floatArrayOf(2f * chart.densityScale, 4f * chart.densityScale))
        }
        when (activeDrawing.kind) {
            DrawingKind.TREND, DrawingKind.HORIZONTAL, DrawingKind.VERTICAL -> if (offsets.size >= 2) drawLine(color, offsets[0], offsets[1], strokeWidth, pathEffect = pathEffect)
            DrawingKind.RAY -> if (offsets.size >= 2) {
                // The ray starts at the first anchor, passes through the second, and ends where it
                // meets the canvas edge.
                val end = rayEdgeIntersection(offsets[0], offsets[1], size.width, size.height)
                drawLine(color, offsets[0], end, strokeWidth, pathEffect = pathEffect)
            }
            DrawingKind.RECTANGLE -> if (offsets.size >= 2) {
                val topLeft = Offset(min(offsets[0].x, offsets[1].x), min(offsets[0].y, offsets[1].y))
                val rectSize = Size(abs(offsets[0].x - offsets[1].x), abs(offsets[0].y - offsets[1].y))
                // A faint 8% fill goes down first so the outline stays on top.
                drawRect(color.copy(alpha = 0.08f), topLeft, rectSize)
                drawRect(color, topLeft, rectSize, style = Stroke(strokeWidth, pathEffect = pathEffect))
            }
            DrawingKind.TEXT -> {
                val layout = measurer.measure(activeDrawing.text, TextStyle(color = color, fontSize = 13.sp))
                drawText(layout, topLeft = offsets[0])
            }
            DrawingKind.ARROW_DOWN, DrawingKind.ARROW_UP -> drawArrowMarker(
                offsets[0],
                11f * chart.densityScale,
                color,
                activeDrawing.kind == DrawingKind.ARROW_UP,
                if (selected) selectionColor else null
            )
        }
        // Kinds with their own icon colour get no edit handles.
        if (selected && activeDrawing.kind.iconColorArgb == null) {
            val handles = when (activeDrawing.kind) {
                // Horizontal and vertical lines get one handle at their midpoint, e.g. (0,10) and
                // (100,10) give (50,10).
                DrawingKind.HORIZONTAL, DrawingKind.VERTICAL -> listOf(Offset((offsets[0].x + offsets[1].x) / 2f, (offsets[0].y + offsets[1].y) / 2f))
                else -> offsets
            }
            handles.forEach {
                drawCircle(Color.White, 5f * chart.densityScale, it)
                drawCircle(color, 5f * chart.densityScale, it, style = Stroke(1.5f * chart.densityScale))
            }
        }
    }
    val previewStart = state.pendingAnchors.firstOrNull()
    val pointerLocation = state.pointerPosition
    // Snapping is not shown for the select or vertical tools.
    val snappedPoint = if (state.snapEnabled && state.tool != PlanPanel.SELECT && state.tool != PlanPanel.VERTICAL && pointerLocation != null) nearestPricePoint(chart, pointerLocation) else null
    snappedPoint?.let { point ->
        drawCircle(Color.White, 5f * chart.densityScale, point.position)
        drawCircle(Color(0xFF2474F5), 5f * chart.densityScale, point.position, style = Stroke(1.5f * chart.densityScale))
    }
    if (previewStart != null && pointerLocation != null) {
        // The first pending anchor is wrapped in a throwaway trend drawing so it can reuse the
        // normal anchor projection.
        anchorOffset(chart, ChartDrawing("preview", DrawingKind.TREND, chart.klineFreq, listOf(previewStart)), previewStart)?.let {
            drawLine(Color(state.time), it, snappedPoint?.position ?: pointerLocation, 1.5f * chart.densityScale, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f)))
        }
    }
    if (state.measureAnchors.size == 2) {
        val anchors = state.measureAnchors
        val points = anchorOffsets(chart, ChartDrawing("measurement", DrawingKind.TREND, chart.klineFreq, anchors))
        if (points.size == 2) {
            val start = anchors[0]
            val end = anchors[1]
            drawLine(Color(0xFF2474F5), points[0], points[1], 1.5f * chart.densityScale)
            val priceDelta = end.price - start.price
            // A zero start price shows a dash instead of dividing by zero; 100 to 105 gives 5.00%.
            val percent = if (start.price == 0.0) "—" else "${formatNumber(priceDelta / start.price * 100, 2)}%"
            val startIndex = findAnchorIndex(start, chart.klineFreq, chart.klineFreq, chart.markets)
            val endIndex = findAnchorIndex(end, chart.klineFreq, chart.klineFreq, chart.markets)
            // The bar count includes both ends, so indices 10 and 14 give 5; it is 0 if either
            // anchor isn't found.
            val bars = if (startIndex != null && endIndex != null) abs(endIndex - startIndex) + 1 else 0
            val layout = measurer.measure("变化 ${formatNumber(priceDelta, 2)}  $percent  K线 $bars", TextStyle(color = Color(0xFF2474F5), fontSize = 12.sp))
            drawText(layout, topLeft = points[1])
        }
    }
}

@Composable
private fun drawChartDrawingsWithComposer(
    chart: ChartSharedState,
    state: DrawingState,
    drawings: List<ChartDrawing>
) {
    val measurer = rememberTextMeasurer()
    // The theme colour is read here because MaterialTheme can't be read inside the draw lambda.
    val selectionColor = MaterialTheme.colorScheme.primary
    Canvas(Modifier.fillMaxSize()) {
        drawChartDrawings(chart, state, drawings, measurer, selectionColor)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DrawingToolButton(
    icon: PlanPanel,
    label: String,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = {
            PlainTooltip { MobileCompatibleText(label) }
        },
        state = rememberTooltipState()
    ) {
        IconToggleButton(
            checked = selected,
            onCheckedChange = { onClick() },
            modifier = Modifier.size(30.dp)
        ) {
            MobileCompatibleIcon(icon, modifier = Modifier.size(15.dp))
        }
    }
}
