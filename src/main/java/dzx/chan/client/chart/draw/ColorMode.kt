/*
 * Sealed pair of color modes, each variant wrapping one Compose Color.
 */
package dzx.chan.client.chart.draw

import androidx.compose.ui.graphics.Color

internal sealed class ColorMode {
    data class Single(val color: Color) : ColorMode()
    data class Double(val color: Color) : ColorMode()
}
