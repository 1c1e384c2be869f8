/*
 * Builds the settings panel for the pen pivot indicator, with controls for visibility, fill and
 * border color, border width and three rule checkboxes. The panel holds no copy of the config:
 * every control calls onChange with a copy of penPivotConfig that differs in one field, and the
 * caller must pass the new value back in for the screen to change. The only local state is which
 * color is being edited and the color the picker opens with. Tapping a swatch sets both. The
 * dialog then sends its result to the field chosen by that mode and resets the mode to 0.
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
import app.chan.client.chart.indicator.PenPivotConfig
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.userinfo.ColorPicker as AnimationColorPickerDialog
import dzx.chan.client.userinfo.LineWidthSelector
import dzx.chan.client.userinfo.VSpacer

/**
 * For the preview, the config comes from PenPivotConfigPreviewProvider, and limit = 1 renders only
 * its first value.
 */
@Preview(showBackground = true, name = "PenPivotConfigProvider")
@Composable
fun PenPivotConfigCmp(
    @PreviewParameter(PenPivotConfigPreviewProvider::class, limit = 1)
    penPivotConfig: PenPivotConfig,
    onChange: (PenPivotConfig) -> Unit = {},
) {
    // 0: no picker, 1: editing the fill color, 2: editing the border color
    var showColorPicker by remember { mutableStateOf(0) }
    // Holds the color the dialog starts from. It is written just before showColorPicker changes,
    // so the dialog opens with the current fill or border color.
    var pickedColor by remember { mutableStateOf(Color.Transparent) }
    Column(
        Modifier
            .fillMaxSize()
            .padding(end = 8.dp),
        Arrangement.spacedBy(8.dp),
        Alignment.Start
    ) {
        HorizontalDivider()
        Row(Modifier.fillMaxWidth().padding(start = 16.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            MobileCompatibleText("显示", Modifier.weight(1f))
            // The switch is drawn at 65% scale inside a 28 dp box so it matches the height of the
            // color swatches in the rows below.
            Switch(penPivotConfig.visible, { onChange(penPivotConfig.copy(visible = it)) }, Modifier.size(28.dp).scale(0.65f))
        }
        Row(Modifier.fillMaxWidth().padding(start = 16.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            MobileCompatibleText("填充颜色", Modifier.weight(1f))
            // The fill swatch shows the current fill color; tapping it opens the picker in mode 1.
            Box(
                Modifier.size(28.dp).background(penPivotConfig.color).clickable {
                    pickedColor = penPivotConfig.color
                    showColorPicker = 1
                }
            )
        }
        Row(Modifier.fillMaxWidth().padding(start = 16.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            MobileCompatibleText("边框颜色", Modifier.weight(1f))
            // The border swatch draws the border at borderLineWidth dp (a width of 2 gives a 2 dp
            // edge) over the fill color, so it previews the pivot box as it will look.
            Box(
                Modifier
                    .size(28.dp)
                    .border((penPivotConfig.borderLineWidth).dp, penPivotConfig.borderColor, RectangleShape)
                    .background(penPivotConfig.color, RectangleShape)
                    .clickable {
                        pickedColor = penPivotConfig.borderColor
                        showColorPicker = 2
                    }
            )
        }
        Row(Modifier.fillMaxWidth().padding(start = 16.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            MobileCompatibleText("边框线宽", Modifier.weight(1f))
            // The selector has weight 1, so it shares the row equally with the label.
            LineWidthSelector(penPivotConfig.borderLineWidth, { onChange(penPivotConfig.copy(borderLineWidth = it)) }, Modifier.height(28.dp).weight(1f))
        }
        HorizontalDivider()
        // The label and its description turn gray while the option is off; when the option is on
        // they pass Color.Unspecified instead.
        val allLineOverlapLabelColor = if (penPivotConfig.allLineOverlap) Color.Unspecified else Color.Gray
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
            Checkbox(penPivotConfig.allLineOverlap, { onChange(penPivotConfig.copy(allLineOverlap = it)) })
            // Tapping the label flips the current value, so it toggles the option just as the
            // checkbox does.
            MobileCompatibleText("中枢内的所有笔都必须有重叠区间", Modifier.clickable { onChange(penPivotConfig.copy(allLineOverlap = !penPivotConfig.allLineOverlap)) }, allLineOverlapLabelColor)
        }
        // The description uses the same dimmed color as its checkbox label, so it grays out with
        // it.
        MobileCompatibleText(
            "是否所有进入中枢的笔彼此都必须有共同重叠部分,选中时所有进入中枢的笔之间都必须有重叠部分，未选中时，前三笔重叠部分确定中枢区间后，后续新加入中枢的笔只需要与这个固定中枢区间有重叠即可。",
            Modifier.padding(start = 16.dp), allLineOverlapLabelColor, style = MaterialTheme.typography.bodyMedium
        )
        HorizontalDivider()
        val enterLeaveSameDirectionLabelColor = if (penPivotConfig.enterLeaveSameDirection) Color.Unspecified else Color.Gray
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
            Checkbox(penPivotConfig.enterLeaveSameDirection, { onChange(penPivotConfig.copy(enterLeaveSameDirection = it)) })
            MobileCompatibleText("中枢进入笔和离开笔必须同方向", Modifier.clickable { onChange(penPivotConfig.copy(enterLeaveSameDirection = !penPivotConfig.enterLeaveSameDirection)) }, enterLeaveSameDirectionLabelColor)
        }
        HorizontalDivider()
        // Despite the Fill in its name, this value only colors this option's label and description
        // text.
        val timeValidityEnabledFillColor = if (penPivotConfig.timeValidityEnabled) Color.Unspecified else Color.Gray
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
            Checkbox(penPivotConfig.timeValidityEnabled, { onChange(penPivotConfig.copy(timeValidityEnabled = it)) })
            MobileCompatibleText("启用笔中枢时间有效性检查", Modifier.clickable { onChange(penPivotConfig.copy(timeValidityEnabled = !penPivotConfig.timeValidityEnabled)) }, timeValidityEnabledFillColor)
        }
        MobileCompatibleText(
            "笔中枢时间有效：形成笔中枢的K线数量必须大于等于进入段、离开段的K线数量",
            Modifier.padding(start = 16.dp), timeValidityEnabledFillColor, style = MaterialTheme.typography.bodyMedium
        )
        HorizontalDivider(Modifier.padding(top = 4.dp))
        VSpacer(8.dp)
        // Replaces the whole config with a default-constructed PenPivotConfig, which resets every
        // field at once rather than one by one.
        RestoreDefaultButton("笔中枢") { onChange(PenPivotConfig()) }
        // The dialog exists only while a mode is set. Both confirming and dismissing it set the
        // mode back to 0, which removes it.
        if (showColorPicker > 0) {
            AnimationColorPickerDialog(showColorPicker > 0, pickedColor, {
                // Mode 1 writes the chosen color to the fill and mode 2 writes it to the border;
                // any other value changes nothing.
                when (showColorPicker) {
                    1 -> onChange(penPivotConfig.copy(color = it))
                    2 -> onChange(penPivotConfig.copy(borderColor = it))
                }
                showColorPicker = 0
            }, { showColorPicker = 0 })
        }
    }
}
