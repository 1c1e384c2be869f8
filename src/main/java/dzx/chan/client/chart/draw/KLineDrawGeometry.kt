/*
 * Built candle output: body rectangles, plus hairline paths split by up and down color.
 */
package dzx.chan.client.chart.draw

import androidx.compose.ui.graphics.Path

internal data class KLineDrawGeometry(
    val bodies: List<KLineBodyGeometry>,
    val upStrokePath: Path,
    val downStrokePath: Path,
)
