/*
 * Renders an editor for one SegmentConfig as a column of rows: visibility, color and line width,
 * price label, the segment extraction algorithm with its description, a standardization option,
 * and a space-damage toggle with its rate. The composable never changes the config it receives.
 * Each control builds a copy with one field altered and passes it to onChange, so the screen only
 * updates once the caller passes the new config back in. Local state covers whether the algorithm
 * menu and the color picker are open, plus the rate text and the last rate that text matched.
 * Restoring defaults sends a fresh SegmentConfig() through the same callback.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.enum.SegmentAlgorithm
import app.chan.client.chart.indicator.SegmentConfig
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.maskOutlinedTextField
import app.chan.client.theme.AdaptivePopupMenuStyle
import dzx.chan.client.userinfo.ColorPicker as ColorPickerDialog
import dzx.chan.client.userinfo.HSpacer
import dzx.chan.client.userinfo.LineWidthSelector
import dzx.chan.client.userinfo.VSpacer

/**
 * The empty default for onChange lets the preview render with the first config from
 * SegmentConfigPreviewProvider (limit = 1) and no parent. In the preview, taps emit copies that go
 * nowhere, so the shown state never changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Preview(name = "SegmentConfigProvider", showBackground = true)
@Composable
fun SegmentConfigCmp(
    @PreviewParameter(SegmentConfigPreviewProvider::class, limit = 1) segmentConfig: SegmentConfig,
    onChange: (SegmentConfig) -> Unit = {}
) {
    // Serves as the open flag for the color picker: only 0 (closed) and 1 (open) are ever
    // assigned, and any value above 0 shows the dialog.
    var showLineColorPicker by remember { mutableStateOf(0) }
    // Open state of the algorithm dropdown; the menu box sets it, and it is cleared on dismiss or
    // after a choice.
    var algorithmMenuExpanded by remember { mutableStateOf(false) }
    // Text of the rate field as typed; it is rebuilt from the config only when the stored rate
    // changes from outside the field.
    var rateText by remember { mutableStateOf(segmentConfig.spaceDamageRate.toString()) }
    // Last rate the text field is known to hold. Typing sets it to the parsed value before calling
    // onChange, so if the caller passes that rate back, the check below sees no change and keeps
    // the text as typed. For example, "1." parses to 1.0 and stays "1." instead of being replaced
    // by "1.0".
    var rateSeen by remember { mutableStateOf(segmentConfig.spaceDamageRate) }
    // Runs during composition. A rate that differs from rateSeen was set somewhere other than the
    // field, such as by restoring defaults, so the field text is rebuilt from it.
    if (segmentConfig.spaceDamageRate != rateSeen) {
        rateSeen = segmentConfig.spaceDamageRate
        rateText = segmentConfig.spaceDamageRate.toString()
    }

    // Rows sit 8.dp apart, and the end padding keeps controls off the right edge.
    Column(
        modifier = Modifier.fillMaxSize().padding(end = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Dividers split the editor into display settings, algorithm settings and space-damage
        // settings.
        HorizontalDivider()
        // 显示 Switch
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("显示", modifier = Modifier.weight(1f))
            // The switch is scaled to 0.65 so it fits a 28.dp box, the same size as the color
            // swatch and the price-label checkbox.
            Switch(
                checked = segmentConfig.visible,
                onCheckedChange = { v -> onChange(segmentConfig.copy(visible = v)) },
                modifier = Modifier.size(28.dp).scale(0.65f)
            )
        }
        // 样式：颜色块 + 线宽选择器
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("样式", Modifier.weight(1f))
            // Holds the swatch and width selector in the right half of the row, weight 1 against
            // the label's weight 1.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Swatch filled with the current color. Tapping it sets the picker flag to 1,
                // which opens the dialog composed at the end of the column.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .background(segmentConfig.color)
                        .clickable { showLineColorPicker = 1 }
                )
                HSpacer(4.dp)
                // Each width picked is written into a copy of the config; the selector itself is
                // given only the current width.
                LineWidthSelector(
                    lineWidth = segmentConfig.lineWidth,
                    onChange = { w ->
                        onChange(segmentConfig.copy(lineWidth = w))
                    },
                    modifier = Modifier.height(28.dp)
                )
            }
        }

        // 价格标签复选框
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp).padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("价格标签", modifier = Modifier.weight(1f))
            // The row's minimum height of 40.dp gives this 28.dp checkbox a larger row around it.
            Checkbox(
                checked = segmentConfig.textLabelVisible,
                onCheckedChange = { v ->
                    onChange(segmentConfig.copy(textLabelVisible = v))
                },
                modifier = Modifier.size(28.dp).semantics {
                    // Gives the checkbox an accessibility label equal to the row text, because
                    // that text is a separate composable not linked to the checkbox.
                    contentDescription = "价格标签"
                }
            )
        }
        // 未完成 线段虚线
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows fixed text only; no config field is read or written in this row.
            MobileCompatibleText("未完成", modifier = Modifier.weight(1f))
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                MobileCompatibleText("虚线")
            }
        }
        HorizontalDivider()
        // 算法选择
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("线段提取算法", Modifier.weight(1f))
            // Fixed at 160.dp wide; onExpandedChange opens or closes the menu when the anchor row
            // is tapped.
            ExposedDropdownMenuBox(
                expanded = algorithmMenuExpanded,
                onExpandedChange = { algorithmMenuExpanded = it },
                modifier = Modifier.width(160.dp)
            ) {
                // With PrimaryNotEditable, menuAnchor makes this plain row both the tap target and
                // the position anchor of the menu, with no text input.
                Row(
                    modifier = Modifier
                        .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                        .fillMaxWidth()
                        .heightIn(min = 36.dp)
                        .background(MaterialTheme.colorScheme.surface)
                        .border(1.dp, MaterialTheme.colorScheme.outline)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows the current algorithm's flag, kept to one line so a long name does not
                    // grow the 160.dp box.
                    MobileCompatibleText(
                        segmentConfig.algorithm.flag,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = algorithmMenuExpanded)
                }
                // The popup's shape, colors, elevation and border all come from
                // AdaptivePopupMenuStyle.
                ExposedDropdownMenu(
                    expanded = algorithmMenuExpanded,
                    onDismissRequest = { algorithmMenuExpanded = false },
                    shape = AdaptivePopupMenuStyle.shape,
                    containerColor = AdaptivePopupMenuStyle.containerColor,
                    tonalElevation = AdaptivePopupMenuStyle.tonalElevation,
                    shadowElevation = AdaptivePopupMenuStyle.shadowElevation,
                    border = AdaptivePopupMenuStyle.border
                ) {
                    // Lists every SegmentAlgorithm entry in declaration order. Choosing one closes
                    // the menu first and then emits the copy; choosing the current algorithm still
                    // emits an equal copy. Radio buttons have onClick = null, so they only mark
                    // the selection and taps go to the menu item.
                    SegmentAlgorithm.entries.forEach { algo ->
                        DropdownMenuItem(
                            text = {
                                MobileCompatibleText(
                                    text = algo.flag,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            },
                            onClick = {
                                algorithmMenuExpanded = false
                                onChange(segmentConfig.copy(algorithm = algo))
                            },
                            leadingIcon = {
                                RadioButton(
                                    selected = segmentConfig.algorithm == algo,
                                    onClick = null
                                )
                            }
                        )
                    }
                }
            }
        }
        // Description of the selected algorithm, refreshed whenever the caller passes a config
        // with a different algorithm.
        MobileCompatibleText(
            text = segmentConfig.algorithm.desc,
            modifier = Modifier.padding(start = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Both the checkbox and its label toggle standardized. The checkbox passes its new state,
        // and the label negates the value in the current config, so each tap flips it once.
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = segmentConfig.standardized,
                onCheckedChange = { checked ->
                    onChange(
                        segmentConfig.copy(
                            standardized = checked
                        )
                    )
                }
            )
            MobileCompatibleText(
                "标准化处理",
                modifier = Modifier.clickable {
                    onChange(
                        segmentConfig.copy(
                            standardized = !segmentConfig.standardized
                        )
                    )
                }
            )
        }
        // Fixed help text for the standardization option; it reads no config field.
        MobileCompatibleText(
            text = "上升线段起点取最低、终点取最高；下降线段相反。" +
                    "仅调整到笔端点，前后线段仍须满足所选算法。",
            modifier = Modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.bodySmall
        )
        HorizontalDivider()
        // Negative spacing of -10.dp pulls the rate field up under the space-damage checkbox row,
        // so their paddings overlap.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(-10.dp)
        ) {
            // Space-damage controls respond only while the algorithm is SIMPLE. With any other
            // algorithm, the checkbox and label are disabled, but the stored spaceDamageEnabled
            // keeps its value.
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = segmentConfig.spaceDamageEnabled,
                    onCheckedChange = { v ->
                        onChange(segmentConfig.copy(spaceDamageEnabled = v))
                    },
                    enabled = segmentConfig.algorithm == SegmentAlgorithm.SIMPLE
                )
                // The label is gray unless the algorithm is SIMPLE and space damage is on, the
                // same condition that enables the rate field.
                MobileCompatibleText(
                    "空间破坏形成新线段",
                    Modifier.clickable(enabled = segmentConfig.algorithm == SegmentAlgorithm.SIMPLE) {
                        onChange(
                            segmentConfig.copy(
                                spaceDamageEnabled = !segmentConfig.spaceDamageEnabled
                            )
                        )
                    },
                    color = if (segmentConfig.algorithm == SegmentAlgorithm.SIMPLE && segmentConfig.spaceDamageEnabled)
                        Color.Unspecified else Color.Gray
                )
            }

            // Shows rateText rather than the config value, so partial input such as "0." stays on
            // screen while being edited.
            TextField(
                value = rateText,
                onValueChange = { s ->
                    // 只保留数字和第一个小数点
                    val clean = s.filter { ch -> ch.isDigit() || ch == '.' }
                    val parts = clean.split(".")
                    val normalized =
                        if (parts.size <= 2) clean else parts[0] + "." + parts.drop(1).joinToString("")
                    rateText = normalized
                    runCatching { normalized.toDouble() }.onSuccess { value ->
                        rateSeen = value
                        // The filter and split above keep digits and only the first dot: "1.2.3"
                        // becomes "1.23" and "-5" becomes "5". Text that fails to parse, such as
                        // an empty field, updates only rateText, so the stored rate keeps its last
                        // value.
                        onChange(segmentConfig.copy(spaceDamageRate = value))
                    }
                },
                modifier = Modifier.maskOutlinedTextField(),
                enabled = segmentConfig.algorithm == SegmentAlgorithm.SIMPLE && segmentConfig.spaceDamageEnabled,
                label = { MobileCompatibleText("破坏比例") },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Gray,
                    unfocusedIndicatorColor = Color.Gray,
                    disabledIndicatorColor = Color.Gray
                )
            )
        }
        // Small gap before the restore button, which passes a default-constructed SegmentConfig to
        // onChange.
        VSpacer(4.dp)
        // 恢复线段默认配置
        RestoreDefaultButton("线段", onRestore = { onChange(SegmentConfig()) })
        // The dialog is composed only while the flag is set, so visible is always true here.
        // Picking a color writes it into a copy and closes the picker, while dismissing closes it
        // with no change.
        if (showLineColorPicker > 0) {
            ColorPickerDialog(visible = showLineColorPicker > 0,
                color = segmentConfig.color,
                onColorChange = { l -> onChange(segmentConfig.copy(color = l)); showLineColorPicker = 0 },
                onDismiss = { showLineColorPicker = 0 }
            )
        }
    }
}
