/*
 * Shows two checkboxes, one for interval selection and one for its Ctrl+click shortcut, plus a
 * restore button. Holds no state: each control sends a copy of primaryConfig with one field
 * changed, and the checkboxes show whatever config the caller passes back.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.mobile.MobileCompatibleText

/**
 * Interval selection switches: selecting an interval by click, and the Ctrl+click shortcut.
 * Every edit hands the whole primary config to onIntervalSelectionChange.
 */
@Composable
fun IntervalSelectionConfigCmp(
    primaryConfig: PrimaryChartConfig,
    onIntervalSelectionChange: (PrimaryChartConfig) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unchecking interval selection does not touch the shortcut flag; the two are stored
            // independently.
            Checkbox(
                checked = primaryConfig.intervalSelectionEnabled,
                onCheckedChange = { onIntervalSelectionChange(primaryConfig.copy(intervalSelectionEnabled = it)) }
            )
            MobileCompatibleText("启用区间选择")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = primaryConfig.intervalSelectionShortcutEnabled,
                onCheckedChange = { onIntervalSelectionChange(primaryConfig.copy(intervalSelectionShortcutEnabled = it)) }
            )
            MobileCompatibleText("Ctrl+点击快捷选择")
        }
        HorizontalDivider()
        // A default config is built only to read its two interval-selection fields. All other
        // fields of primaryConfig pass through unchanged.
        RestoreDefaultButton(indicatorName = "区间选择", onRestore = {
            val default = PrimaryChartConfig()
            onIntervalSelectionChange(
                primaryConfig.copy(
                    intervalSelectionEnabled = default.intervalSelectionEnabled,
                    intervalSelectionShortcutEnabled = default.intervalSelectionShortcutEnabled,
                )
            )
        })
    }
}
