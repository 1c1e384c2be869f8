package chan.client.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.theme.getMarketColorMode
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.PrimaryChartIndicatorType
import dzx.chan.client.userinfo.ConfirmDialog
import dzx.chan.client.userinfo.VSpacer

@Composable
fun PrimaryChartConfigForm(
    config: PrimaryChartConfig,
    primaryChartViewModel: PrimaryChartViewModel,
    onSettingClick: (PrimaryChartIndicatorType) -> Unit,
    vipFeatureEnabled: Boolean = true,
    onVipFeatureBlocked: (() -> Unit)? = {},
    onChange: (PrimaryChartConfig) -> Unit,
    onOpenPresets: (() -> Unit)? = null,
) {
    val marketColorMode = getMarketColorMode(MaterialTheme)
    var showResetConfirm by remember { mutableStateOf(false) }
    // Negative spacing pulls the rows 10dp closer together than their own height.
    Column(verticalArrangement = Arrangement.spacedBy((-10).dp)) {
        PrimaryChartIndicatorType.entries.forEach { indicatorType ->
            val isSelected = config.getVisible(indicatorType) && (!indicatorType.requiresVipFeature() || vipFeatureEnabled)
            val type = indicatorType
            // Colors are recomputed only when the config or the market color mode changes, not on
            // every recomposition.
            val indicatorColors by remember(config, marketColorMode) {
                mutableStateOf(config.getColors(type, marketColorMode))
            }
            // The VIP flag and blocked callback go along with each toggle, so the view model is
            // not called directly from here.
            val onCheckedChange = { checked: Boolean ->
                togglePrimaryIndicator(
                    indicatorType = type,
                    vipFeatureEnabled = vipFeatureEnabled,
                    onVipFeatureBlocked = onVipFeatureBlocked,
                    primaryChartViewModel = primaryChartViewModel,
                    checked = checked,
                )
            }
            // Only types with configVisible get a settings action; the others show just the
            // checkbox and colors.
            if (type.configVisible) {
                ChartConfigFormItem(
                    label = type.desc,
                    checked = isSelected,
                    values = indicatorColors,
                    onCheckedChange = onCheckedChange,
                    onSetting = { selectPrimaryIndicatorType(onSettingClick, type) },
                )
            } else {
                ChartConfigFormItem(
                    label = type.desc,
                    checked = isSelected,
                    values = indicatorColors,
                    onCheckedChange = onCheckedChange,
                )
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(top = 4.dp),
        )
        VSpacer(16.dp)
        ChartConfigFooter(
            onReset = { showResetConfirm = true },
            onOpenPresets = onOpenPresets,
        )
    }

    if (showResetConfirm) {
        // Confirming runs the reset and then closes the dialog; dismissing closes it with no
        // change.
        ConfirmDialog(
            title = "恢复默认值",
            message = "您确定要恢复主图中所有指标的默认值吗？",
            confirmText = "恢复",
            onConfirm = {
                applyTradePointVisibility(config, onChange, vipFeatureEnabled)
                showResetConfirm = false
            },
            onDismiss = { showResetConfirm = false }
        )
    }
}
