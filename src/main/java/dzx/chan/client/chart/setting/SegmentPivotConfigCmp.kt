/*
 * Renders an editing panel for a `SegmentPivotConfig`: a visibility switch, fill and border colour
 * swatches, a border line-width selector, four rule checkboxes and a restore-defaults button. The
 * panel keeps no copy of the config. Every control builds a new value with `config.copy(...)` and
 * passes it to `onChange`, so the caller must store it and recompose with the new `config`. Two
 * local states drive the shared colour picker. A swatch click first seeds `pickedColor` and then
 * sets `selectedTarget`, which opens the dialog and tells its confirm handler which field to
 * write.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import dzx.chan.client.userinfo.ColorPicker
import dzx.chan.client.userinfo.LineWidthSelector
import dzx.chan.client.userinfo.VSpacer
import app.chan.client.chart.indicator.SegmentPivotConfig
import app.chan.client.mobile.MobileCompatibleText

/**
 * Marked as a preview, so the preview tool supplies `config` through
 * `SegmentPivotConfigPreviewProvider`. Because `onChange` defaults to a no-op there, toggling
 * controls in a preview has no visible effect.
 */
@Preview(name = "SegmentPivotConfigProvider", showBackground = true)
@Composable
fun SegmentPivotConfigCmp(
    @PreviewParameter(SegmentPivotConfigPreviewProvider::class, 1) config: SegmentPivotConfig,
    onChange: (SegmentPivotConfig) -> Unit = {},
) {
    // === 本地状态 ===
    var selectedTarget by remember { mutableStateOf(0) } // 0 none | 1 fill | 2 border
    // Transparent is only the initial value. It is always overwritten by the current fill or
    // border colour before the picker opens, so the dialog never starts from it.
    var pickedColor by remember { mutableStateOf(Color.Transparent) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(end = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider()
        // 显示开关
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both this label and the label in the line-width row take `weight(1f)`, which pushes
            // the fixed-size control to the right edge of the padded row.
            MobileCompatibleText("显示", modifier = Modifier.weight(1f))
            // The switch is laid out in a 28dp box and drawn at 0.65 scale, making it visually
            // smaller than the swatches. `it` is the new checked state, and it replaces `visible`
            // directly.
            Switch(
                checked = config.visible, onCheckedChange = {
                    onChange(config.copy(visible = it))
                },
                modifier = Modifier
                    .size(28.dp)
                    .scale(0.65f),
            )
        }
        // 填充颜色
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("填充颜色", modifier = Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(config.color)
                    .clickable {
                        // Capture the colour before opening the dialog so the picker starts from
                        // the value currently in use.
                        pickedColor = config.color
                        // Setting 1 opens the picker and routes a confirmed colour to the `color`
                        // field.
                        selectedTarget = 1
                    },
            )
        }

        // 边框颜色
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("边框颜色", modifier = Modifier.weight(1f))
            // The swatch shows the fill together with the current border width and colour. A width
            // of 0 shows only the fill.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .border(config.borderLineWidth.dp, config.borderColor, RectangleShape)
                    .background(config.color, RectangleShape)
                    .clickable {
                        // Same pattern as the fill swatch, but the picker starts from
                        // `borderColor` and target 2 writes `borderColor`.
                        pickedColor = config.borderColor
                        selectedTarget = 2
                    },
            )
        }
        // 边框线宽
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("边框线宽", modifier = Modifier.weight(1f))
            // The selector also has `weight(1f)`, so it and the label split the row's width
            // equally, for example 150dp each in a 300dp row.
            LineWidthSelector(
                config.borderLineWidth,
                { onChange(config.copy(borderLineWidth = it)) },
                Modifier
                    .height(28.dp)
                    .weight(1f)
            )
        }

        HorizontalDivider()

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox and its label both write `allLineOverlap`. The label flips the current
            // value, so tapping either one has the same effect.
            Checkbox(
                checked = config.allLineOverlap,
                onCheckedChange = { onChange(config.copy(allLineOverlap = it)) })
            // The label turns gray while the option is off. The explanation below uses the same
            // rule, which ties the two visually to the checkbox state.
            MobileCompatibleText(
                text = "中枢内的所有线段都必须有重叠区间",
                color = if (config.allLineOverlap) Color.Unspecified else Color.Gray,
                modifier = Modifier.clickable { onChange(config.copy(allLineOverlap = !config.allLineOverlap)) }
            )
        }
        // Explains the two overlap modes. When checked, every segment in the pivot must overlap
        // all the others. When unchecked, the first three segments fix the pivot range and later
        // segments only need to overlap that range.
        MobileCompatibleText(
            text = "是否所有进入中枢的线段彼此都必须有共同重叠部分，选中时所有进入中枢的线段之间都必须有重叠部分，未选中时，前三个线段重叠部分确定中枢区间后，后续新加入中枢的线段只需要与这个固定中枢区间有重叠即可。",
            modifier = Modifier.padding(start = 16.dp),
            color = if (config.allLineOverlap) Color.Unspecified else Color.Gray,
            style = MaterialTheme.typography.bodyMedium,
        )

        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = config.enterLeaveSameDirection,
                onCheckedChange = { onChange(config.copy(enterLeaveSameDirection = it)) })
            // A tap on the label inverts `enterLeaveSameDirection` from the value in the current
            // `config`, not from any local state.
            MobileCompatibleText(
                text = "中枢进入段和离开段必须同方向",
                color = if (config.enterLeaveSameDirection) Color.Unspecified else Color.Gray,
                modifier = Modifier.clickable {
                    onChange(
                        config.copy(
                            enterLeaveSameDirection = !config.enterLeaveSameDirection
                        )
                    )
                }
            )
        }
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = config.timeValidityEnabled,
                onCheckedChange = { onChange(config.copy(timeValidityEnabled = it)) })
            // The label toggles `timeValidityEnabled` the same way the checkbox does and is grayed
            // out while the check is off.
            MobileCompatibleText(
                text = "启用线段中枢时间有效性检查",
                color = if (config.timeValidityEnabled) Color.Unspecified else Color.Gray,
                modifier = Modifier.clickable {
                    onChange(
                        config.copy(
                            timeValidityEnabled = !config.timeValidityEnabled
                        )
                    )
                }
            )
        }
        // States the time-validity rule: the number of bars forming the pivot must be at least the
        // number of bars in the entering and leaving segments.
        MobileCompatibleText(
            text = "线段中枢时间有效：形成线段中枢的K线数量必须大于等于进入段、离开段的K线数量",
            modifier = Modifier.padding(start = 16.dp),
            color = if (config.timeValidityEnabled) Color.Unspecified else Color.Gray,
            style = MaterialTheme.typography.bodyMedium,
        )
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = config.allowAcrossTrends,
                onCheckedChange = { onChange(config.copy(allowAcrossTrends = it)) })
            // Unlike the other labels, this one keeps the default colour whether or not
            // `allowAcrossTrends` is checked.
            MobileCompatibleText(
                text = "允许跨走势存在",
                modifier = Modifier.clickable {
                    onChange(
                        config.copy(
                            allowAcrossTrends = !config.allowAcrossTrends
                        )
                    )
                }
            )
        }
        // Describes both states. Unchecked keeps the entering, core, leaving and extension
        // segments within one trend. Checked allows pivots to form, extend and expand across
        // trends. It always uses `onSurfaceVariant` rather than following the checkbox.
        MobileCompatibleText(
            text = "未勾选：进入段、核心段、离开段及延伸必须完整位于同一走势内，进入段与所属走势同向。勾选：恢复全局扫描，允许跨走势形成、延伸和扩张。",
            modifier = Modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        VSpacer(8.dp)
        // Resets every field at once by sending a config built only from the constructor's default
        // values.
        RestoreDefaultButton("线段中枢") { onChange(SegmentPivotConfig()) }

        // === 弹出 ColorPickerDialog ===
        if (selectedTarget > 0) {
            // Inside this branch, `show` is true whenever the picker is composed. Closing the
            // dialog happens by resetting `selectedTarget` to 0, which removes this branch from
            // composition.
            val show = selectedTarget > 0
            val onDismiss: () -> Unit = {
                selectedTarget = 0
            }
            // Writes the confirmed colour to the field chosen by the swatch that opened the
            // dialog. It then resets `selectedTarget` to 0, so the dialog closes after a confirm
            // as well as after a dismiss.
            val onConfirm: (Color) -> Unit = { color ->
                when (selectedTarget) {
                    1 -> onChange(config.copy(color = color))
                    2 -> onChange(config.copy(borderColor = color))
                }
                selectedTarget = 0
            }
            // `onColorChange` is wired to the confirm handler, so each colour it reports
            // immediately becomes an `onChange` call and closes the picker.
            ColorPicker(
                visible = show,
                color = pickedColor,
                onColorChange = onConfirm,
                onDismiss = onDismiss
            )
        }
    }
}
