/*
 * Renders the settings panel for the KDJ secondary-chart indicator. It has a visibility switch,
 * style rows for the K, D and J lines, a cross-label toggle, three period inputs, and buttons for
 * a description dialog and for restoring defaults. The composable keeps no copy of the
 * configuration. Every edit builds a new KDJIndicatorConfig with copy() from the passed-in
 * instance and hands it to onChange, so the caller must store it and recompose with it or the edit
 * is lost. Local state only tracks which line's color dialog is open, the color it opens with, and
 * whether the description dialog shows.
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
import dzx.chan.client.chart.indicator.kdj.KDJIndicatorConfig
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.userinfo.ColorPicker as ColorPickerDialog
import dzx.chan.client.userinfo.LineWidthSelector as LineWidthInput
import dzx.chan.client.userinfo.IntegerInputField as NumberInput
import dzx.chan.client.ui.widget.space
import dzx.chan.client.ui.widget.widthSpace

/**
 * Visibility is not part of KDJIndicatorConfig: it arrives as visible and changes only through
 * onChangeVisible, separately from the settings reported through onChange.
 */
@Composable
fun KDJConfigCmp(
    visible: Boolean,
    kdjIndicatorConfig: KDJIndicatorConfig,
    onChange: (KDJIndicatorConfig) -> Unit = {},
    onChangeVisible: (v: Boolean) -> Unit) {
    // 0: no line selected, 1/2/3: the K/D/J line whose color is being edited
    var selectedLine by remember { mutableIntStateOf(0) }
    // Captured from the chosen line when its swatch is tapped, so the picker opens at that line's
    // current color.
    var colorBeforeEdit by remember { mutableStateOf(Color.Transparent) }
    // Set by the description button and cleared when that dialog is dismissed.
    var showExplanation by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        HorizontalDivider()

        Row(
            modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("显示", modifier = Modifier.weight(1f))
            // scale shrinks only the drawing, so the switch still takes its full 28dp layout box.
            Switch(
                checked = visible,
                onCheckedChange = onChangeVisible,
                modifier = Modifier.size(28.dp).scale(0.65f)
            )
        }
        4.dp.space()

        Row(
            modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            MobileCompatibleText("样式")
            // An empty second child gives the SpaceBetween row two ends, matching the visibility
            // row's layout.
            MobileCompatibleText("")
        }

        // Each line row gets two visibility callbacks. The checkbox reports its new value, while
        // tapping the label negates the value read from the current config, so both produce the
        // same copy. Tapping the swatch only opens the picker; nothing is reported until a color
        // is picked.
        KDJLineConfigRow(
            title = "K",
            visible = kdjIndicatorConfig.kVisible, color = kdjIndicatorConfig.kLineColor, lineWidth = kdjIndicatorConfig.kLineWidth,
            onVisibleChange = { onChange(kdjIndicatorConfig.copy(kVisible = it)) },
            onToggleVisible = { onChange(kdjIndicatorConfig.copy(kVisible = !kdjIndicatorConfig.kVisible)) },
            onColorClick = {
                colorBeforeEdit = kdjIndicatorConfig.kLineColor
                selectedLine = 1
            },
            onLineWidthChange = { onChange(kdjIndicatorConfig.copy(kLineWidth = it)) }
        )
        KDJLineConfigRow(
            title = "D",
            visible = kdjIndicatorConfig.dVisible, color = kdjIndicatorConfig.dLineColor, lineWidth = kdjIndicatorConfig.dLineWidth,
            onVisibleChange = { onChange(kdjIndicatorConfig.copy(dVisible = it)) },
            onToggleVisible = { onChange(kdjIndicatorConfig.copy(dVisible = !kdjIndicatorConfig.dVisible)) },
            onColorClick = {
                colorBeforeEdit = kdjIndicatorConfig.dLineColor
                selectedLine = 2
            },
            onLineWidthChange = { onChange(kdjIndicatorConfig.copy(dLineWidth = it)) }
        )
        KDJLineConfigRow(
            title = "J",
            visible = kdjIndicatorConfig.jVisible, color = kdjIndicatorConfig.jLineColor, lineWidth = kdjIndicatorConfig.jLineWidth,
            onVisibleChange = { onChange(kdjIndicatorConfig.copy(jVisible = it)) },
            onToggleVisible = { onChange(kdjIndicatorConfig.copy(jVisible = !kdjIndicatorConfig.jVisible)) },
            onColorClick = {
                colorBeforeEdit = kdjIndicatorConfig.jLineColor
                selectedLine = 3
            },
            onLineWidthChange = { onChange(kdjIndicatorConfig.copy(jLineWidth = it)) }
        )
        // Same pairing of checkbox value and label toggle as the line rows, applied to
        // crossLabelVisible.
        KDJCrossLabelConfigRow(
            visible = kdjIndicatorConfig.crossLabelVisible,
            onVisibleChange = { onChange(kdjIndicatorConfig.copy(crossLabelVisible = it)) },
            onToggleVisible = { onChange(kdjIndicatorConfig.copy(crossLabelVisible = !kdjIndicatorConfig.crossLabelVisible)) }
        )

        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))

        Row(
            modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            MobileCompatibleText("参数")
            MobileCompatibleText("")
        }
        4.dp.space()
        // Period values are forwarded unchanged; KDJPeriodRow hands the input bounds of 1 and 999.
        KDJPeriodRow(title = "RSV周期", value = kdjIndicatorConfig.rsvPeriod,
            onValueChange = { onChange(kdjIndicatorConfig.copy(rsvPeriod = it)) })
        4.dp.space()
        KDJPeriodRow(title = "K周期", value = kdjIndicatorConfig.kPeriod,
            onValueChange = { onChange(kdjIndicatorConfig.copy(kPeriod = it)) })
        4.dp.space()
        KDJPeriodRow(title = "D周期", value = kdjIndicatorConfig.dPeriod,
            onValueChange = { onChange(kdjIndicatorConfig.copy(dPeriod = it)) })
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))

        Row {
            TextButton(onClick = { showExplanation = true }) {
                MobileCompatibleText("说明")
            }
            // Restore replaces the whole config with a default-constructed KDJIndicatorConfig.
            // Because visibility lives outside that config, a separate call resets it to the
            // kdjVisible default of a new SecondaryChartConfig.
            RestoreDefaultButton(indicatorName = "KDJ", onRestore = { onChange(KDJIndicatorConfig()); onChangeVisible(SecondaryChartConfig().kdjVisible) })
        }
        // The dialog is composed only while a line is selected, so visible can stay true. Picking
        // a color or dismissing resets selectedLine to 0, which removes the dialog.
        if (selectedLine > 0) {
            ColorPickerDialog(
                visible = true,
                color = colorBeforeEdit,
                onColorChange = {
                    when (selectedLine) {
                        // The stored index picks the field to update. After a tap on the D swatch
                        // selectedLine is 2, so the picked color becomes dLineColor in a fresh
                        // copy. Any other value updates nothing but still closes the dialog.
                        1 -> onChange.invoke(kdjIndicatorConfig.copy(kLineColor = it))
                        2 -> onChange.invoke(kdjIndicatorConfig.copy(dLineColor = it))
                        3 -> onChange.invoke(kdjIndicatorConfig.copy(jLineColor = it))
                    }
                    selectedLine = 0
                },
                onDismiss = { selectedLine = 0 }
            )
        }
        if (showExplanation) {
            // Shown only while showExplanation is true; dismissing clears the flag.
            IndicatorDescriptionDialog(
                title = "KDJ指标说明",
                description = "KDJ随机指标通过最高价、最低价和收盘价衡量价格在近期区间中的位置。\n" +
                    "K、D通常在0~100之间运行，J可能超出该范围。\n" +
                    "一般可结合20/80附近的超卖、超买区域以及K/D交叉变化辅助判断。",
                onDismiss = { showExplanation = false }
            )
        }
    }
}

/**
 * Stateless row for one indicator line; every interaction is forwarded to the caller's callbacks,
 * and the row shows whatever values it is given. Both halves use weight 1f, so the checkbox and
 * label share the left half of the width and the swatch and width input share the right half.
 */
@Composable
internal fun KDJLineConfigRow(
    title: String,
    visible: Boolean,
    color: Color,
    lineWidth: Float,
    onVisibleChange: (Boolean) -> Unit,
    onToggleVisible: () -> Unit,
    onColorClick: () -> Unit,
    onLineWidthChange: (Float) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = visible, onCheckedChange = onVisibleChange)
            MobileCompatibleText(title, modifier = Modifier.clickable(onClick = onToggleVisible))
        }
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The swatch is filled with the current line color; clicking it only reports the tap
            // through onColorClick.
            Box(modifier = Modifier.size(26.dp).background(color).clickable(onClick = onColorClick))
            4.dp.widthSpace()
            LineWidthInput(
                lineWidth = lineWidth,
                onChange = onLineWidthChange,
                modifier = Modifier.height(26.dp)
            )
        }
    }
}

/**
 * Like KDJLineConfigRow but with a fixed label and no style controls; it is private to this panel.
 */
@Composable
private fun KDJCrossLabelConfigRow(
    visible: Boolean,
    onVisibleChange: (Boolean) -> Unit,
    onToggleVisible: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = visible, onCheckedChange = onVisibleChange)
            MobileCompatibleText("金叉/死叉", modifier = Modifier.clickable(onClick = onToggleVisible))
        }
        // Gray hint text beside the toggle. It has no click handler, so only the checkbox and the
        // label to its left change the setting.
        MobileCompatibleText("K穿越D", modifier = Modifier.weight(1f), color = Color.Gray)
    }
}

/**
 * Stateless labelled integer input used for the three KDJ periods. It passes a minimum of 1 and a
 * maximum of 999 to the input, and reports each value the input emits through onValueChange.
 */
@Composable
internal fun KDJPeriodRow(title: String, value: Int, onValueChange: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The start padding indents period titles, which have no checkbox before them, unlike the
        // line rows.
        MobileCompatibleText(title, modifier = Modifier.weight(1f).padding(start = 16.dp))
        NumberInput(
            value = value,
            onValueChange = onValueChange,
            minValue = 1,
            maxValue = 999,
            modifier = Modifier.weight(1f).height(26.dp)
        )
    }
}
