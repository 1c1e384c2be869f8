/*
 * Builds the settings panel for the BOLL indicator: a show switch, period and standard-deviation
 * multiplier inputs, one row per band for visibility, colour and line width, a description dialog
 * and a restore-defaults button. The panel keeps no copy of the config. Each edit builds a new
 * BOLLIndicatorConfig with copy() and passes it to onChange, so the caller must pass the updated
 * config back in before the panel shows the change. Local state only records whether the
 * description dialog is open, which band's colour picker is open and the colour that picker starts
 * from. A private stepper field edits the decimal multiplier, backed by helpers that round to two
 * decimals, format for display and strip non-numeric characters.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.chan.client.chart.indicator.PrimaryChartConfig
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.withMask
import dzx.chan.client.userinfo.ColorPicker as ColorPickerDialog
import dzx.chan.client.userinfo.HSpacer
import dzx.chan.client.userinfo.IntegerInputField
import dzx.chan.client.userinfo.LineWidthSelector
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Every control reads its current value from bollIndicatorConfig and reports changes as a whole
 * new config through onChange, or as a Boolean through onChangeVisible. Because the config is a
 * parameter and not state, two quick edits based on the same config each start from that config,
 * so the caller has to apply each one before the next recomposition reads it.
 */
@Composable
fun BOLLConfigCmp(
    visible: Boolean,
    bollIndicatorConfig: BOLLIndicatorConfig,
    onChange: (BOLLIndicatorConfig) -> Unit = { },
    onChangeVisible: (Boolean) -> Unit,
) {
    // Null means no colour picker is open. A non-null value both opens the picker at the end of
    // this function and decides which band's colour field the chosen colour is written to.
    var selectedLine: PivotPosition? by remember {
        mutableStateOf(null)
    }
    // The colour the picker opens with. Each band's onColorClick sets it together with
    // selectedLine, so the picker starts from that band's current colour.
    var selectedColor: Color by remember {
        mutableStateOf(Color.Transparent)
    }
    var detailsVisible: Boolean by remember {
        mutableStateOf(false)
    }

    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        HorizontalDivider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives the label all the spare width, which pushes the switch to the right
            // edge of the row.
            MobileCompatibleText(
                "显示",
                Modifier.weight(1f),
            )
            Switch(
                visible,
                onChangeVisible,
                modifier = Modifier
                    .size(28.dp)
                    .scale(0.65f)
            )
        }
        HorizontalDivider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .padding(end = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText(
                "周期",
                Modifier
                    .weight(0.45f)
            )
            // The period is an integer from 1 to 1000. Only the period field is replaced, and
            // every other setting is carried over unchanged by copy().
            IntegerInputField(
                value = bollIndicatorConfig.period,
                modifier = Modifier
                    .weight(0.55f)
                    .fillMaxHeight(),
                onValueChange = {
                    onChange(
                        bollIndicatorConfig.copy(
                            period = it
                        )
                    )
                },
                minValue = 1,
                maxValue = 1000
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
            MobileCompatibleText(
                "标准差倍数",
                Modifier
                    .weight(0.45f)
            )
            // The multiplier can go from 0.1 to 10.0 and the +/- buttons move it by 0.1. Values
            // typed outside that range are shown but never reported, as handled inside
            // DecimalStepInputField.
            DecimalStepInputField(
                value = bollIndicatorConfig.standardDeviationMultiplier,
                modifier = Modifier
                    .weight(0.55f)
                    .fillMaxHeight(),
                onValueChange = {
                    onChange(
                        bollIndicatorConfig.copy(
                            standardDeviationMultiplier = it
                        )
                    )
                },
                minValue = 0.1,
                maxValue = 10.0,
                step = 0.1
            )
        }
        HorizontalDivider()
        MobileCompatibleText("轨道样式")
        // The three band rows differ only in which visible, colour and width fields they read and
        // replace. A colour click does not change the config; it only opens the picker for that
        // band.
        BOLLLineConfigRow(
            title = "上轨",
            visible = bollIndicatorConfig.upperVisible,
            color = bollIndicatorConfig.upperLineColor,
            lineWidth = bollIndicatorConfig.upperLineWidth,
            onVisibleChange = {
                onChange(bollIndicatorConfig.copy(upperVisible = it))
            },
            onColorClick = {
                selectedColor = bollIndicatorConfig.upperLineColor
                selectedLine = PivotPosition.UPPER
            },
            onLineWidthChange = {
                onChange(bollIndicatorConfig.copy(upperLineWidth = it))
            }
        )
        BOLLLineConfigRow(
            title = "中轨",
            visible = bollIndicatorConfig.middleVisible,
            color = bollIndicatorConfig.middleLineColor,
            lineWidth = bollIndicatorConfig.middleLineWidth,
            onVisibleChange = {
                onChange(bollIndicatorConfig.copy(middleVisible = it))
            },
            onColorClick = {
                selectedColor = bollIndicatorConfig.middleLineColor
                selectedLine = PivotPosition.MIDDLE
            },
            onLineWidthChange = {
                onChange(bollIndicatorConfig.copy(middleLineWidth = it))
            }
        )
        BOLLLineConfigRow(
            title = "下轨",
            visible = bollIndicatorConfig.lowerVisible,
            color = bollIndicatorConfig.lowerLineColor,
            lineWidth = bollIndicatorConfig.lowerLineWidth,
            onVisibleChange = {
                onChange(bollIndicatorConfig.copy(lowerVisible = it))
            },
            onColorClick = {
                selectedColor = bollIndicatorConfig.lowerLineColor
                selectedLine = PivotPosition.LOWER
            },
            onLineWidthChange = {
                onChange(bollIndicatorConfig.copy(lowerLineWidth = it))
            }
        )
        HorizontalDivider(
            modifier = Modifier
                .padding(top = 4.dp)
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Opens the description dialog. It stays open until its onDismiss clears
            // detailsVisible.
            TextButton(
                onClick = {
                    detailsVisible = true
                }
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        modifier = Modifier.size(18.dp),
                        imageVector = Icons.Default.HelpOutline,
                        contentDescription = "查看技术指标介绍"
                    )
                    MobileCompatibleText("技术指标介绍")
                }
            }
            // Restoring takes both values from a fresh PrimaryChartConfig: its BOLL config and its
            // BOLL visibility flag. These are reported through two separate callbacks, so the
            // caller receives two updates.
            RestoreDefaultButton(
                indicatorName = "BOLL",
                onRestore = {
                    val defaultConfig = PrimaryChartConfig()
                    onChange(defaultConfig.bollIndicatorConfig)
                    onChangeVisible(defaultConfig.bollVisible)
                }
            )
        }
    }

    if (detailsVisible) {
        IndicatorDescriptionDialog(
            title = "BOLL指标说明",
            description = "1.股价处于盘整状态时，股价下碰支撑线买入，上碰阻力线卖出。\n2.股价连续上涨时，会沿着中线和阻力线形成的通道上升。当股价不能再触及阻力线时，则上涨趋势减弱，应卖出。\n3.当股价连续下跌时，会沿着中线和支撑线形成的下降通道下跌，当股价不能再触及支撑线时，下跌趋势减弱，应买入。",
            onDismiss = {
                detailsVisible = false
            }
        )
    }

    // The picker exists only while a band is selected, so visible is passed as a fixed true.
    // Closing it means setting selectedLine back to null.
    selectedLine?.let {
        ColorPickerDialog(
            visible = true,
            color = selectedColor,
            onColorChange = { color ->
                val config = when (it) {
                    PivotPosition.UPPER -> {
                        bollIndicatorConfig.copy(
                            upperLineColor = color
                        )
                    }

                    PivotPosition.MIDDLE -> {
                        bollIndicatorConfig.copy(
                            middleLineColor = color
                        )
                    }

                    PivotPosition.LOWER -> {
                        bollIndicatorConfig.copy(
                            lowerLineColor = color
                        )
                    }
                }
                onChange(config)
                selectedLine = null
            },
            onDismiss = {
                selectedLine = null
            }
        )
    }

}

/**
 * 带步进按钮的小数输入框
 */
@Composable
private fun DecimalStepInputField(
    value: Double,
    onValueChange: (Double) -> Unit,
    minValue: Double,
    maxValue: Double,
    step: Double,
    modifier: Modifier = Modifier
) {
    // The edited text is kept apart from value, so input the range check rejects stays on screen
    // as typed. Examples are an empty field, "0" or "20".
    var textValue by remember { mutableStateOf(TextFieldValue(value.formatNumber())) }

    // 同步外部值变化
    LaunchedEffect(value) {
        // The text is replaced only when it no longer parses to the new value. For example, typing
        // "2.50" reports 2.5, and the text and cursor stay as they are. If value changes to 1.23
        // while the text still reads "1.234", the text becomes "1.23" with the cursor at the end.
        val formatted = value.formatNumber()
        if (textValue.text.toDoubleOrNull() != value) {
            textValue = TextFieldValue(formatted, TextRange(formatted.length))
        }
    }

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .border(
                    1.dp,
                    MaterialTheme.colorScheme.outline
                )
                .fillMaxHeight()
        ) {
            // The step starts from value, not from the text, so a half-typed or out-of-range entry
            // is thrown away. The result is clamped and then rounded to clear floating-point
            // noise. For example, 0.15 - 0.1 = 0.05 is clamped to 0.1, and 0.2 + 0.1 =
            // 0.30000000000000004 rounds to 0.3. The text is rewritten right away, without waiting
            // for the LaunchedEffect.
            IconButton(
                modifier = Modifier
                    .width(26.dp)
                    .fillMaxHeight(),
                onClick = {
                    val newValue = (value - step).coerceIn(minValue, maxValue).roundTo2Decimals()
                    onValueChange(newValue)
                    val formatted = newValue.formatNumber()
                    textValue = TextFieldValue(formatted, TextRange(formatted.length))
                },
            ) {
                Icon(
                    Icons.Default.Remove,
                    "减少",
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
        }
        // Each edit is filtered first. If filtering changed nothing, the user's selection is kept;
        // otherwise the cursor goes to the end. For example, "1.2.3" becomes "1.23". Only text
        // that parses and falls within minValue..maxValue is reported, rounded to two decimals. So
        // typing "1.234" reports 1.23, and the rounded value later syncs back into the text.
        BasicTextField(
            value = textValue,
            onValueChange = { newTextValue ->
                val filteredText = newTextValue.text.filterNumericInput()
                textValue = if (filteredText == newTextValue.text) {
                    newTextValue
                } else {
                    TextFieldValue(filteredText, TextRange(filteredText.length))
                }
                val newValue = filteredText.toDoubleOrNull()
                if (newValue != null && newValue in minValue..maxValue) {
                    onValueChange(newValue.roundTo2Decimals())
                }
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(
                    color = MaterialTheme.colorScheme.surface
                )
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outline,
                    shape = RectangleShape
                )
                .padding(horizontal = 8.dp)
                .withMask(),
            textStyle = MaterialTheme.typography.bodyMedium.copy(
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center
            ),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    contentAlignment = Alignment.Center
                ) {
                    innerTextField()
                }
            },
        )
        Box(
            modifier = Modifier
                .border(
                    1.dp,
                    MaterialTheme.colorScheme.outline
                )
                .fillMaxHeight()
        ) {
            // Mirrors the minus button. For example, 9.95 + 0.1 = 10.05 is clamped to maxValue
            // 10.0 before it is rounded and shown as "10".
            IconButton(
                modifier = Modifier
                    .width(26.dp)
                    .fillMaxHeight(),
                onClick = {
                    val newValue = (value + step).coerceIn(minValue, maxValue).roundTo2Decimals()
                    onValueChange(newValue)
                    val formatted = newValue.formatNumber()
                    textValue = TextFieldValue(formatted, TextRange(formatted.length))
                },
            ) {
                Icon(
                    Icons.Default.Add,
                    "增加",
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}

/**
 * BOLL线条配置行
 */
@Composable
private fun BOLLLineConfigRow(
    title: String,
    visible: Boolean,
    color: Color,
    lineWidth: Float,
    onVisibleChange: (Boolean) -> Unit,
    onColorClick: () -> Unit,
    onLineWidthChange: (Float) -> Unit
) {
    // The checkbox and title take 60% of the width and the colour swatch and width selector take
    // 40%. Every callback is passed straight up to the caller unchanged.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .padding(end = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .weight(0.6f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                visible,
                onVisibleChange
            )
            MobileCompatibleText(title)
        }
        Row(
            modifier = Modifier
                .weight(0.4f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The swatch is filled with the band's current colour. Tapping it only calls
            // onColorClick; the colour is actually changed by the caller's picker dialog.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(28.dp)
                    .background(color)
                    .clickable(onClick = onColorClick)
            )
            HSpacer(4.dp)
            // The width value and its callback go straight to LineWidthSelector, so any limits on
            // the width come from that selector.
            LineWidthSelector(
                lineWidth = lineWidth,
                onChange = onLineWidthChange,
                modifier = Modifier
                    .fillMaxHeight()
            )
        }
    }
}

/**
 * 保留两位小数
 */
private fun Double.roundTo2Decimals(): Double = (this * 100.0).roundToInt() / 100.0

/**
 * 格式化数字显示
 */
private fun Double.formatNumber(): String {
    // roundTo2Decimals multiplies by 100, rounds to the nearest Int and divides by 100. For
    // example, 1.236 gives 123.6, then 124, then 1.24. Going through Int means magnitudes beyond
    // Int range cannot come back out unchanged.
    val rounded = this.roundTo2Decimals()
    // Whole numbers are printed without a fraction. For example, 2.0 gives "2" instead of "2.0".
    return if (rounded % 1.0 == 0.0) {
        rounded.toInt().toString()
    } else {
        // Other values use toString with trailing zeros trimmed first and then a trailing dot. For
        // example, 2.5 stays "2.5". This formatting lines up with the text-to-value check in the
        // sync effect.
        rounded.toString().trimEnd('0').trimEnd('.')
    }
}

/**
 * 过滤数字输入
 */
private fun String.filterNumericInput(): String {
    // Rebuilds the string one character at a time and keeps only digits and the first dot. Minus
    // signs, letters and any later dots are dropped, so a negative number cannot be typed. An
    // empty or all-invalid input gives "", which parses to null and is never reported.
    var filtered = ""
    var hasDot = false
    
    for (char in this) {
        when {
            char.isDigit() -> filtered += char
            char == '.' && !hasDot -> {
                // Once a dot has been kept, every later dot is skipped. For example, "3..5" gives
                // "3.5" and ".5." gives ".5".
                hasDot = true
                filtered += char
            }
        }
    }
    
    return filtered
}
