package chan.client.chart.drawing

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.unit.dp
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.util.LogHolder
import co.touchlab.kermit.Logger

private val logger: Logger = LogHolder.factory.create("DrawingUI")

@Composable
private fun trackDrawingPopup(
  interaction: DrawingState,
  expanded: Boolean,
) {
  // Keyed on both values, so a change disposes the previous registration before a new one is made.
  DisposableEffect(interaction, expanded) {
    registerEditorEffect(expanded, interaction, this)
  }
}

private fun Modifier.onEscapeKey(onEscape: () -> Unit): Modifier =
  onPreviewKeyEvent { event ->
    if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
      onEscape()
      true
    } else {
      false
    }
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
  // Tip sits at y + dir and the stem runs to y - dir, so the marker spans 2 * size in height. For
  // size 10 the head base is 15 wide and the stem 6.4 wide.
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
  scope.drawPath(arrow, color)
  // The outline is stroked after the fill so it stays visible on top. The 1dp width is converted
  // with the scope's density.
  if (outline != null) {
    scope.drawPath(arrow, outline, style = Stroke(width = with(scope) { 1.dp.toPx() }))
  }
}

@Composable
fun DrawingCanvas(
  chart: ChartSharedState,
  interaction: DrawingState,
  drawings: List<ChartDrawing>,
) {
  val textMeasurer = rememberTextMeasurer()
  // Read here because MaterialTheme is only reachable in composition, not inside the draw lambda.
  val onSurface = MaterialTheme.colorScheme.onSurface
  // clipToBounds keeps drawings that extend past the chart from painting outside it.
  Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
    drawChartDrawings(interaction, drawings, chart, textMeasurer, onSurface, this)
  }
}

@Composable
private fun DrawingToolButton(
  icon: ImageVector,
  label: String,
  selected: Boolean = false,
  inSidebar: Boolean = true,
  iconRotation: Float = 0f,
  iconTint: Color? = null,
  onClick: () -> Unit,
) {
  TooltipBox(
    positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
      if (inSidebar) TooltipAnchorPosition.Right else TooltipAnchorPosition.Above,
    ),
    tooltip = { DrawToolButtonTooltip(label) },
    state = rememberTooltipState(),
    focusable = false,
  ) {
    DrawingToolButtonContent(
      isSelected = selected,
      onClick = onClick,
      icon = icon,
      label = label,
      iconRotation = iconRotation,
      iconTint = iconTint,
    )
  }
}
