package chan.client.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartViewModel
import dzx.chan.client.userinfo.ConfirmDialog
import dzx.chan.client.userinfo.VSpacer

// Lists every secondary chart indicator with its visibility and colours, and offers
// a confirmed reset of all of them to their defaults.
@Composable
fun SecondaryChartConfigForm(
    config: SecondaryChartConfig,
    secondaryChartViewModel: SecondaryChartViewModel,
    onSettingClick: (SecondaryChartIndicatorType) -> Unit,
    onChange: (SecondaryChartConfig) -> Unit,
    onOpenPresets: (() -> Unit)? = null,
) {
    var showResetConfirm by remember { mutableStateOf(false) }
    // A negative spacing pulls each row 10dp up into the one above it.
    Column(verticalArrangement = Arrangement.spacedBy((-10).dp)) {
        for (type in SecondaryChartIndicatorType.entries) {
            // The value is re-read only when a new config instance arrives, so a toggle shows up
            // here once the parent passes an updated config.
            val visible by remember(config) { mutableStateOf(config.getVisible(type)) }
            val colors by remember(config) { mutableStateOf(config.getColors(type)) }
            // Remembered without keys, so the lambda keeps the view model and type from the first
            // composition. Toggles go to the view model, not through onChange.
            val onToggle = remember {
                { checked: Boolean ->
                    secondaryChartViewModel.setIndicatorVisible(type, checked)
                }
            }
            // Only types with configVisible get a settings click handler. The others render
            // without one.
            if (type.configVisible) {
                ChartConfigFormItem(
                    desc = type.desc,
                    visible = visible,
                    colors = colors,
                    onToggle = onToggle,
                    onSettingClick = remember { { onSettingClick(type) } }
                )
            } else {
                ChartConfigFormItem(
                    desc = type.desc,
                    visible = visible,
                    colors = colors,
                    onToggle = onToggle,
                )
            }
        }
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))
        VSpacer(16.dp)
        ChartConfigFooter(onOpen = remember { { showResetConfirm = true } }, onOpenPresets = onOpenPresets)
    }

    if (showResetConfirm) {
        ConfirmDialog(
            title = "恢复默认值",
            message = "您确定要恢复副图中所有指标的默认值吗？",
            confirmText = "恢复",
            onConfirm = remember(onChange) {
                {
                    // Every indicator is reset to its default at once, and then the dialog is
                    // closed.
                    onChange(SecondaryChartConfig.getDefault())
                    showResetConfirm = false
                }
            },
            onDismiss = remember { { showResetConfirm = false } }
        )
    }
}
