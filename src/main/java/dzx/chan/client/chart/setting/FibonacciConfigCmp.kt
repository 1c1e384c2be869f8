/*
 * Renders the Fibonacci indicator settings panel as a stateless editor: every control reads its
 * value from the passed-in config, and every edit sends a modified copy through onChange instead
 * of changing anything locally. Visibility is held outside the config, so it arrives and leaves
 * through its own parameter and callback. The only local state is which dialog is open: the
 * description text, or a color picker for one level. Private helpers draw the switch rows and the
 * per-level color swatches.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.chan.client.chart.indicator.PrimaryChartConfig
import chan.client.chart.indicator.fibonacci.FibonacciIndicatorConfig
import chan.client.chart.indicator.fibonacci.FibonacciLevel
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.userinfo.ColorPicker as ColorPickerDialog
import dzx.chan.client.userinfo.IntegerInputField
import dzx.chan.client.userinfo.LineWidthSelector

@Composable
fun FibonacciConfigCmp(
    visible: Boolean,
    fibonacciIndicatorConfig: FibonacciIndicatorConfig,
    onChange: (FibonacciIndicatorConfig) -> Unit = {},
    onChangeVisible: (Boolean) -> Unit
) {
    // Holds the level whose color is being edited; null means no color picker is shown. A swatch
    // click sets it, and both dismissing and picking a color clear it.
    val selectedLevel = remember { mutableStateOf<FibonacciLevel?>(null) }
    val enableFibonacciDescriptionDialog = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        HorizontalDivider()
        // Visibility is not part of FibonacciIndicatorConfig, so this switch reports straight to
        // onChangeVisible rather than building a config copy.
        FibonacciSwitchRow("显示", visible, onChangeVisible)
        FibonacciSwitchRow("显示百分比与价格", fibonacciIndicatorConfig.labelVisible) {
            // Controls show a new value only after the caller feeds the copied config back in; if
            // the caller ignores onChange, the switch stays where it was.
            onChange(fibonacciIndicatorConfig.copy(labelVisible = it))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .padding(end = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("线体长度(dp)", Modifier.weight(0.45f))
            // The field is given the range 20 to 1000. The 0.45 and 0.55 weights split the row
            // between label and input.
            IntegerInputField(
                value = fibonacciIndicatorConfig.lineLengthDp,
                onValueChange = { onChange(fibonacciIndicatorConfig.copy(lineLengthDp = it)) },
                minValue = 20,
                maxValue = 1000,
                modifier = Modifier
                    .weight(0.55f)
                    .fillMaxHeight()
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .padding(end = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("线宽", Modifier.weight(0.6f))
            // The width row uses a 0.6 and 0.4 weight split instead, which leaves the selector a
            // narrower share than the length input gets.
            LineWidthSelector(
                lineWidth = fibonacciIndicatorConfig.lineWidth,
                onChange = { onChange(fibonacciIndicatorConfig.copy(lineWidth = it)) },
                modifier = Modifier
                    .weight(0.4f)
                    .fillMaxHeight()
            )
        }
        HorizontalDivider()
        MobileCompatibleText("级别颜色")
        // Draws one row per entry in FibonacciLevel.baseLevels, each reading its current color
        // from the config. A click only records the level; the picker opens further down, outside
        // the Column.
        FibonacciLevel.baseLevels.forEach { level ->
            FibonacciLevelColorRow(
                level = level,
                color = fibonacciIndicatorConfig.colorOf(level),
                onColorClick = { selectedLevel.value = level }
            )
        }
        HorizontalDivider(Modifier.padding(top = 4.dp))
        Row(verticalAlignment = Alignment.Top) {
            TextButton(
                onClick = { enableFibonacciDescriptionDialog.value = true }
            ) {
                MobileCompatibleText("Fibonacci说明")
            }
            // Defaults come from a freshly built PrimaryChartConfig, so restoring resets both the
            // indicator config and its visibility, and both callbacks fire.
            RestoreDefaultButton("Fibonacci") {
                val defaultConfig = PrimaryChartConfig()
                onChange(defaultConfig.fibonacciIndicatorConfig)
                onChangeVisible(defaultConfig.fibonacciVisible)
            }
        }

    }
    // The dialog stays composed while the flag is true. Its closing lambda clears the flag, which
    // is the only way it goes away.
    if (enableFibonacciDescriptionDialog.value) IndicatorDescriptionDialog(
        "Fibonacci指标说明",
        """
可在主图中切换笔或线段，以倒数第二个元素（已完成的笔或线段）为基准。
适合大盘权重、宽基指数以及大周期，不适合小盘股、冷门妖股、低成交、小周期。

0.236：回调区，浅回撤
0.382：回调区，标准回撤，第一核心支撑
0.5：回调区，半分位，多空平衡分水岭
0.618：回调区，黄金分割深度回撤（趋势最后的防守线）
0.786：回调区，极深回撤，反转博弈区，风险高
1.0：完整波段基准线，趋势彻底终结
1.382：扩展区，第一扩展目标（短线第一压力）
1.618：扩展区，主升浪核心目标（主升浪终极止盈位）
2.0：扩展区，翻倍扩展，超强透支行情
            """.trimIndent()
    ) { enableFibonacciDescriptionDialog.value = false }
    // The picker's presence is decided by this let, which is why visible is always passed as true.
    // Choosing a color sends copyLevelColor for that one level and closes the picker in the same
    // step.
    selectedLevel.value?.let { level ->
        ColorPickerDialog(
            visible = true,
            onDismiss = { selectedLevel.value = null },
            color = fibonacciIndicatorConfig.colorOf(level),
            onColorChange = {
                onChange(fibonacciIndicatorConfig.copyLevelColor(level, it))
                selectedLevel.value = null
            }
        )
    }
}

/**
 * The title takes all width left over through weight(1f). The switch is laid out in a 28dp box and
 * drawn at 0.65 scale, so it fits the short rows used elsewhere in the panel.
 */
@Composable
private fun FibonacciSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        MobileCompatibleText(title, Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier
                .size(28.dp)
                .scale(0.65f)
        )
    }
}

/**
 * A stateless row: the swatch shows the given color inside a theme-outlined 28dp box and passes
 * clicks to onColorClick. Any change of color comes from the caller.
 */
@Composable
private fun FibonacciLevelColorRow(
    level: FibonacciLevel,
    color: Color,
    onColorClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .padding(end = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        MobileCompatibleText(level.label, Modifier.weight(1f))
        Box(
            Modifier
                .size(28.dp)
                .border(1.dp, MaterialTheme.colorScheme.outline)
                .background(color)
                .clickable(onClick = onColorClick)
        )
    }
}
