/*
 * Shows a visibility checkbox and one radio button per ChartAxisLabelPosition entry, with a
 * restore button. Holds no state: the radio shown as selected is the position passed in, and each
 * callback goes straight to the caller.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.chart.enum.ChartAxisLabelPosition

/**
 * Scale label settings: visibility and where the price axis labels sit. Stateless; the restore
 * button hands the reset to onRestore.
 */
@Composable
fun ScaleConfigCmp(
    visible: Boolean,
    axisLabelPosition: ChartAxisLabelPosition,
    onVisibleChange: (Boolean) -> Unit,
    onAxisLabelPositionChange: (ChartAxisLabelPosition) -> Unit,
    onRestore: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = visible, onCheckedChange = onVisibleChange)
            MobileCompatibleText("显示刻度标签")
        }
        MobileCompatibleText("价格轴标签位置")
        // The when below is exhaustive over the enum, so adding an entry needs a label here before
        // this compiles.
        ChartAxisLabelPosition.entries.forEach { position ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Clicking the already selected position still calls onAxisLabelPositionChange.
                RadioButton(selected = position == axisLabelPosition, onClick = { onAxisLabelPositionChange(position) })
                MobileCompatibleText(
                    when (position) {
                        ChartAxisLabelPosition.AUTO -> "自动"
                        ChartAxisLabelPosition.RIGHT_OUTSIDE -> "右侧（图外）"
                        ChartAxisLabelPosition.LEFT_OVERLAY -> "左侧（叠加在图上）"
                    }
                )
            }
        }
        HorizontalDivider()
        // The reset itself is left to onRestore; this component does not know the defaults.
        RestoreDefaultButton(indicatorName = "刻度标签", onRestore = onRestore)
    }
}
