/*
 * Builds the settings panel for the RSI secondary-chart indicator: a visibility switch, style rows
 * for three RSI lines and a crossing-label toggle, period inputs, and buttons for a description
 * dialog and for restoring defaults. The panel keeps no copy of the indicator settings. Every edit
 * calls onChange with a copy of the passed RSIIndicatorConfig that has one field replaced, so the
 * caller must store that result and recompose with it before the change shows. Only dialog state
 * lives here: which line's color picker is open and whether the description is showing. The three
 * private row composables lay out controls and forward user input to callbacks that RSIConfigCmp
 * supplies.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.rsi.RSIIndicatorConfig
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.userinfo.ColorPicker as ColorPickerDialog
import dzx.chan.client.userinfo.HSpacer
import dzx.chan.client.userinfo.IntegerInputField
import dzx.chan.client.userinfo.LineWidthSelector
import dzx.chan.client.userinfo.VSpacer

/**
 * Renders the panel from rsiIndicatorConfig and the separately held visible flag. onChange
 * defaults to a no-op, so a caller that omits it gets a panel whose style and period edits are
 * discarded.
 */
@Composable
fun RSIConfigCmp(
    visible: Boolean,
    rsiIndicatorConfig: RSIIndicatorConfig,
    onChange: (RSIIndicatorConfig) -> Unit = { _ -> },
    onChangeVisible: (Boolean) -> Unit,
) {
    // 0 = no color picker open; 1..3 = the RSI line whose color is being edited
    val selectedLine = remember { mutableIntStateOf(0) }
    // Snapshot of the chosen line's color, taken when its swatch is clicked and used as the
    // picker's starting color.
    val lineColor = remember { mutableStateOf(Color.Transparent) }
    // True while the description dialog is shown; the description button sets it and the dialog's
    // dismiss clears it.
    val showInfo = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        HorizontalDivider()

        Row(
            Modifier.fillMaxWidth().padding(end = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MobileCompatibleText(text = "显示", Modifier.weight(1f))
            // Whole-indicator visibility is not a field of RSIIndicatorConfig, so the switch
            // reports straight to onChangeVisible. The 0.65 scale shrinks the switch drawn inside
            // its 28dp box.
            Switch(
                checked = visible,
                onCheckedChange = onChangeVisible,
                modifier = Modifier.size(28.dp).scale(0.65f),
            )
        }
        VSpacer(4.dp)
        Row(
            Modifier.fillMaxWidth().padding(end = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            MobileCompatibleText("样式")
            MobileCompatibleText("")
        }
        // Each line row gets two visibility callbacks: the checkbox passes its new value, while a
        // click on the title negates the value in the current config. A click on the swatch
        // records the line's color and its number, 1 to 3, which opens the picker below.
        RSILineConfigRow(
            title = "RSI1",
            visible = rsiIndicatorConfig.rsi1Visible,
            color = rsiIndicatorConfig.rsi1LineColor,
            lineWidth = rsiIndicatorConfig.rsi1LineWidth,
            onVisibleChange = { onChange(rsiIndicatorConfig.copy(rsi1Visible = it)) },
            onToggleVisible = { onChange(rsiIndicatorConfig.copy(rsi1Visible = !rsiIndicatorConfig.rsi1Visible)) },
            onColorClick = {
                lineColor.value = rsiIndicatorConfig.rsi1LineColor
                selectedLine.intValue = 1
            },
            onLineWidthChange = { onChange(rsiIndicatorConfig.copy(rsi1LineWidth = it)) },
        )

        RSILineConfigRow(
            title = "RSI2",
            visible = rsiIndicatorConfig.rsi2Visible,
            color = rsiIndicatorConfig.rsi2LineColor,
            lineWidth = rsiIndicatorConfig.rsi2LineWidth,
            onVisibleChange = { onChange(rsiIndicatorConfig.copy(rsi2Visible = it)) },
            onToggleVisible = { onChange(rsiIndicatorConfig.copy(rsi2Visible = !rsiIndicatorConfig.rsi2Visible)) },
            onColorClick = {
                lineColor.value = rsiIndicatorConfig.rsi2LineColor
                selectedLine.intValue = 2
            },
            onLineWidthChange = { onChange(rsiIndicatorConfig.copy(rsi2LineWidth = it)) },
        )

        RSILineConfigRow(
            title = "RSI3",
            visible = rsiIndicatorConfig.rsi3Visible,
            color = rsiIndicatorConfig.rsi3LineColor,
            lineWidth = rsiIndicatorConfig.rsi3LineWidth,
            onVisibleChange = { onChange(rsiIndicatorConfig.copy(rsi3Visible = it)) },
            onToggleVisible = { onChange(rsiIndicatorConfig.copy(rsi3Visible = !rsiIndicatorConfig.rsi3Visible)) },
            onColorClick = {
                lineColor.value = rsiIndicatorConfig.rsi3LineColor
                selectedLine.intValue = 3
            },
            onLineWidthChange = { onChange(rsiIndicatorConfig.copy(rsi3LineWidth = it)) },
        )

        // Sets crossLabelVisible in the same two ways as the line rows: from the checkbox value,
        // or by negating the current value when the label is clicked.
        RSICrossLabelConfigRow(
            visible = rsiIndicatorConfig.crossLabelVisible,
            onVisibleChange = { onChange(rsiIndicatorConfig.copy(crossLabelVisible = it)) },
            onToggleVisible = { onChange(rsiIndicatorConfig.copy(crossLabelVisible = !rsiIndicatorConfig.crossLabelVisible)) },
        )

        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))

        Row(
            Modifier.fillMaxWidth().padding(end = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            MobileCompatibleText("参数")
            MobileCompatibleText("")
        }
        VSpacer(4.dp)
        // Each period row replaces only its own line's period, as an integer that the row bounds
        // to 1..999.
        RSIPeriodRow(
            title = "RSI1周期",
            value = rsiIndicatorConfig.rsi1Period,
            onValueChange = { onChange(rsiIndicatorConfig.copy(rsi1Period = it)) },
        )
        VSpacer(4.dp)
        RSIPeriodRow(
            title = "RSI2周期",
            value = rsiIndicatorConfig.rsi2Period,
            onValueChange = { onChange(rsiIndicatorConfig.copy(rsi2Period = it)) },
        )
        VSpacer(4.dp)
        RSIPeriodRow(
            title = "RSI3周期",
            value = rsiIndicatorConfig.rsi3Period,
            onValueChange = { onChange(rsiIndicatorConfig.copy(rsi3Period = it)) },
        )

        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = { showInfo.value = true }) { MobileCompatibleText("说明") }

            // The reset sends a freshly constructed RSIIndicatorConfig, so every style and period
            // field takes its constructor default. Indicator visibility lives outside that config,
            // so its default is read from a new SecondaryChartConfig and sent separately.
            RestoreDefaultButton(indicatorName = "RSI") {
                onChange(RSIIndicatorConfig())
                onChangeVisible(SecondaryChartConfig().rsiVisible)
            }
        }

        // The picker is only in composition while a line is selected, which is why visible is
        // passed as a constant true; setting selectedLine back to 0 removes it.
        if (selectedLine.intValue > 0) {
            // Dismissing without a choice only clears the selection and leaves the config
            // unchanged.
            ColorPickerDialog(
                visible = true,
                color = lineColor.value,
                onColorChange = {
                    when (selectedLine.intValue) {
                        // Routes the picked color to the line recorded when the picker opened,
                        // then clears the selection so the dialog closes. Example: after a click
                        // on the RSI2 swatch selectedLine is 2, so only rsi2LineColor changes.
                        1 -> onChange(rsiIndicatorConfig.copy(rsi1LineColor = it))
                        2 -> onChange(rsiIndicatorConfig.copy(rsi2LineColor = it))
                        3 -> onChange(rsiIndicatorConfig.copy(rsi3LineColor = it))
                    }
                    selectedLine.intValue = 0
                },
                onDismiss = { selectedLine.intValue = 0 },
            )
        }

        // Shown until its dismiss sets showInfo back to false.
        if (showInfo.value) {
            IndicatorDescriptionDialog(
                title = "RSI指标说明",
                description = "RSI相对强弱指标通过上涨幅度与下跌幅度的比例衡量价格强弱。\n指标通常在0~100之间运行，20附近偏超卖，80附近偏超买。\n短周期更灵敏，长周期更平滑，可结合趋势和背离辅助判断。",
                onDismiss = { showInfo.value = false },
            )
        }
    }
}

/**
 * Left half holds the checkbox and clickable label for the crossing marks; right half holds a gray
 * note naming the crossing as RSI1 crossing RSI2. Both halves are weighted 1f, so they split the
 * width equally.
 */
@Composable
private fun RSICrossLabelConfigRow(
    visible: Boolean,
    onVisibleChange: (Boolean) -> Unit,
    onToggleVisible: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(end = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = visible, onCheckedChange = onVisibleChange)
            MobileCompatibleText(
                text = "金叉/死叉",
                Modifier.clickable { onToggleVisible() },
            )
        }

        MobileCompatibleText(
            text = "RSI1穿越RSI2",
            Modifier.weight(1f),
            color = Color.Gray,
        )
    }
}

/**
 * One row per RSI line: the left half holds the visibility checkbox and title, the right half the
 * color swatch and the line width selector. It keeps no state. The title click calls
 * onToggleVisible rather than onVisibleChange because a label has no new value to pass, so the
 * caller does the negation.
 */
@Composable
private fun RSILineConfigRow(
    title: String,
    visible: Boolean,
    color: Color,
    lineWidth: Float,
    onVisibleChange: (Boolean) -> Unit,
    onToggleVisible: () -> Unit,
    onColorClick: () -> Unit,
    onLineWidthChange: (Float) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(end = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = visible, onCheckedChange = onVisibleChange)
            MobileCompatibleText(title, Modifier.clickable { onToggleVisible() })
        }

        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The swatch is filled with the line's current color and only signals the caller on
            // click; the color is chosen in the panel's picker, not here.
            Box(modifier = Modifier.size(26.dp).background(color).clickable { onColorClick() })
            HSpacer(4.dp)
            // Width changes pass through unchanged, as Float, to onLineWidthChange.
            LineWidthSelector(
                lineWidth = lineWidth,
                onChange = onLineWidthChange,
                modifier = Modifier.height(26.dp),
            )
        }
    }
}

/**
 * Labeled integer input for one period. The title is indented 16dp so it sits under the section
 * header.
 */
@Composable
private fun RSIPeriodRow(
    title: String,
    value: Int,
    onValueChange: (Int) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(end = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MobileCompatibleText(text = title, Modifier.weight(1f).padding(start = 16.dp))
        // The bounds 1 and 999 are handed to IntegerInputField, which decides how input outside
        // them is handled.
        IntegerInputField(
            value = value,
            onValueChange = onValueChange,
            minValue = 1,
            maxValue = 999,
            modifier = Modifier.weight(1f).height(26.dp),
        )
    }
}
