/*
 * Supplies an empty sequence of crosshair configurations, so previews using this provider get no
 * sample values.
 */
package dzx.chan.client.chart.setting

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import app.chan.client.chart.indicator.CrosshairConfig

class CrosshairConfigPreviewProvider : PreviewParameterProvider<CrosshairConfig> {
  override val values: Sequence<CrosshairConfig> = emptySequence()
}
