/*
 * Builds the MACD settings panel: a visibility switch, rows for the DIF and DEA lines, the MACD
 * bars and the cross labels, the three periods, and buttons for the explanation and a restore. It
 * holds only UI state, namely which line colour is being picked and whether the explanation is
 * open. Every edit sends onChange a copy of the current config with one field replaced. The colour
 * picker and explanation dialog are composed after the column, so they appear over it only while
 * their state is set.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.chart.indicator.macd.MACDIndicatorConfig
import dzx.chan.client.userinfo.ColorPicker
import dzx.chan.client.userinfo.LineWidthSelector

/**
 * MACD settings, laid out like the KDJ panel: DIF/DEA lines, MACD bars, cross labels and the
 * three periods. Holds no copy of the config; every edit goes to onChange.
 */
@Composable
fun MACDConfig(
    visible: Boolean,
    macdIndicatorConfig: MACDIndicatorConfig,
    onChange: (MACDIndicatorConfig) -> Unit,
    onChangeVisible: (Boolean) -> Unit,
) {
    // Every copy starts from the config passed in this composition. Two quick edits before the
    // caller recomposes both start from the same c.
    val c = macdIndicatorConfig
    // 0: none, 1: DIF, 2: DEA line colour being edited
    var selectedLine by remember { mutableIntStateOf(0) }
    // Set by the explanation button and cleared by the dialog's dismiss.
    var showExplanation by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        HorizontalDivider()
        Row(Modifier.fillMaxWidth().padding(end = 8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            MobileCompatibleText("显示", modifier = Modifier.weight(1f))
            Switch(checked = visible, onCheckedChange = onChangeVisible, modifier = Modifier.size(28.dp).scale(0.65f))
        }
        MobileCompatibleText("样式")
        // The KDJ row is reused. Its two visibility callbacks differ: onVisibleChange takes the
        // checkbox value, while onToggleVisible flips the current one.
        KDJLineConfigRow(
            title = "DIF", visible = c.difVisible, color = c.difLineColor, lineWidth = c.difLineWidth,
            onVisibleChange = { onChange(c.copy(difVisible = it)) },
            onToggleVisible = { onChange(c.copy(difVisible = !c.difVisible)) },
            onColorClick = { selectedLine = 1 },
            onLineWidthChange = { onChange(c.copy(difLineWidth = it)) }
        )
        KDJLineConfigRow(
            title = "DEA", visible = c.deaVisible, color = c.deaLineColor, lineWidth = c.deaLineWidth,
            onVisibleChange = { onChange(c.copy(deaVisible = it)) },
            onToggleVisible = { onChange(c.copy(deaVisible = !c.deaVisible)) },
            onColorClick = { selectedLine = 2 },
            onLineWidthChange = { onChange(c.copy(deaLineWidth = it)) }
        )
        // The bars take their colours from the market colour mode, so only visibility and width.
        Row(Modifier.fillMaxWidth().padding(end = 8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = c.macdVisible, onCheckedChange = { onChange(c.copy(macdVisible = it)) })
                MobileCompatibleText("MACD")
            }
            // The chosen width is capped at the candle width when the bars are drawn.
            LineWidthSelector(c.macdLineWidth, { onChange(c.copy(macdLineWidth = it)) }, Modifier.weight(1f).height(26.dp))
        }
        Row(Modifier.fillMaxWidth().padding(end = 8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // This switches the 金叉/死叉 labels drawn in the MACD pane.
                Checkbox(checked = c.crossLabelVisible, onCheckedChange = { onChange(c.copy(crossLabelVisible = it)) })
                MobileCompatibleText("金叉/死叉")
            }
            MobileCompatibleText("DIF穿越DEA", modifier = Modifier.weight(1f), color = Color.Gray)
        }
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))
        MobileCompatibleText("参数")
        // Periods go to onChange as entered; this panel does no range checking.
        KDJPeriodRow(title = "DIF周期", value = c.difPeriod, onValueChange = { onChange(c.copy(difPeriod = it)) })
        KDJPeriodRow(title = "DEA周期", value = c.deaPeriod, onValueChange = { onChange(c.copy(deaPeriod = it)) })
        KDJPeriodRow(title = "MACD周期", value = c.macdPeriod, onValueChange = { onChange(c.copy(macdPeriod = it)) })
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))
        Row {
            // The button's content comes from MacdConfigLambdas. Clicking it only opens the
            // explanation dialog.
            TextButton(onClick = { showExplanation = true }, content = MacdConfigLambdas.getCachedLambda())
            // Restore sends two callbacks: a full default MACDIndicatorConfig, then the default
            // macdVisible of SecondaryChartConfig.
            RestoreDefaultButton(indicatorName = "MACD", onRestore = {
                onChange(MACDIndicatorConfig()); onChangeVisible(SecondaryChartConfig().macdVisible)
            })
        }
    }
    // One picker serves both lines, chosen by selectedLine. Picking a colour writes it and closes
    // the picker; dismissing closes it with no change.
    if (selectedLine > 0) {
        ColorPicker(
            visible = true,
            color = if (selectedLine == 1) c.difLineColor else c.deaLineColor,
            onColorChange = {
                onChange(if (selectedLine == 1) c.copy(difLineColor = it) else c.copy(deaLineColor = it))
                selectedLine = 0
            },
            onDismiss = { selectedLine = 0 }
        )
    }
    // The dialog stays open until onDismiss clears the flag.
    if (showExplanation) {
        IndicatorDescriptionDialog(
            title = "MACD指标说明",
            description = "MACD由快慢两条指数移动平均线之差（DIF）及其平滑线（DEA）构成，柱状图为两者之差。\n" +
                "DIF上穿DEA为金叉，下穿为死叉；柱状图由负转正或由正转负可辅助判断趋势变化。",
            onDismiss = { showExplanation = false }
        )
    }
}
