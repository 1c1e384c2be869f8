/*
 * Holds a fixed-text composable label. Being a RowScope extension, it can only be called inside a
 * Row's content.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

internal object VolumeIndicatorConfigCmpSingletons {
  @Composable
  fun RowScope.indicatorDescriptionLabel() {
    MobileCompatibleText("指标说明", style = MaterialTheme.typography.bodyLarge)
  }
}
