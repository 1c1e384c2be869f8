/*
 * One candle body rectangle in untranslated chart pixels, with its color and paint style.
 */
package dzx.chan.client.chart.draw

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color

internal data class KLineBodyGeometry(
    val color: Color,
    val topLeft: Offset,
    val size: Size,
    val style: BodyStyle,
)
