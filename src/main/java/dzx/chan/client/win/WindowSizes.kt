/*
 * Computes an initial window content size from an AWT screen rectangle and optional insets,
 * clamping the insets so the usable area and the result each stay at least 1.
 */
package dzx.chan.client.win

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import java.awt.Insets
import java.awt.Rectangle

object WindowSizes {
// 85% of the screen area left after subtracting the insets
fun contentSize(
  screen: Rectangle,
  insets: Insets?,
): DpSize {
  val screenWidth = screen.width.coerceAtLeast(1)
  val screenHeight = screen.height.coerceAtLeast(1)
  // Each inset is clamped so that opposite sides leave at least 1 px; e.g. width 100, left 80,
  // right 50 gives right 19 and a usable width of 1.
  val left = (insets?.left ?: 0).coerceIn(0, screenWidth - 1)
  val right = (insets?.right ?: 0).coerceIn(0, screenWidth - left - 1)
  val top = (insets?.top ?: 0).coerceIn(0, screenHeight - 1)
  val bottom = (insets?.bottom ?: 0).coerceIn(0, screenHeight - top - 1)

  // Long arithmetic keeps the multiply from overflowing Int; e.g. width 1920 with no insets gives
  // 1920*85/100 = 1632.
  val width = ((screenWidth - left - right).toLong() * 85 / 100).toInt().coerceAtLeast(1)
  val height = ((screenHeight - top - bottom).toLong() * 85 / 100).toInt().coerceAtLeast(1)

  // Pixel counts are used unchanged as dp values.
  return DpSize(width.dp, height.dp)
}
}
