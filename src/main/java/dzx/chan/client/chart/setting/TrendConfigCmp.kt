/*
 * Renders the settings panel for trend-line display as a stateless form over a TrendConfig. Each
 * control reads its value from config and reports edits only by calling onChange with a copy that
 * has one field replaced. The caller must pass the updated config back in before any change
 * appears on screen. The only local state is whether the color picker dialog is open. The restore
 * button replaces every field with the defaults from TrendConfig().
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.chan.client.chart.indicator.TrendConfig
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.userinfo.ColorPicker as ColorPickerDialog
import dzx.chan.client.userinfo.HSpacer
import dzx.chan.client.userinfo.LineWidthSelector
import dzx.chan.client.userinfo.VSpacer

/**
 * 走势线配置项
 */
@Composable
fun TrendConfigCmp(
    config: TrendConfig,
    onChange: (TrendConfig) -> Unit,
) {
    // Local UI flag, never passed to onChange. It is set by tapping the color swatch and cleared
    // when a color is picked or the dialog is dismissed. It is remembered across recompositions
    // only.
    var isColorOpen by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize().padding(end = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("显示", modifier = Modifier.weight(1f))
            // The switch mirrors config.visible, so if the caller ignores onChange the switch
            // snaps back to its old state on the next recomposition. The 28dp slot plus 0.65 scale
            // shrinks the standard switch to fit the row.
            Switch(
                checked = config.visible,
                onCheckedChange = { onChange(config.copy(visible = it)) },
                modifier = Modifier.size(28.dp).scale(0.65f)
            )
        }
        Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            MobileCompatibleText("样式", modifier = Modifier.weight(1f))
            // Both this row and the label carry weight 1f, so the swatch and width selector share
            // the right half of the line.
            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The Box has no text, so the semantics description is its only accessible label.
                // A tap only opens the dialog and does not change config.
                Box(modifier = Modifier.size(28.dp).background(config.color).semantics {
                    contentDescription = "走势颜色"
                }.clickable { isColorOpen = true})
                HSpacer(4.dp)
                // The selector is handed the current width, and every selection is emitted as a
                // copy with only lineWidth changed.
                LineWidthSelector(config.lineWidth, {
                    onChange(config.copy(lineWidth = it))
                }, modifier = Modifier.height(28.dp))
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Read-only row with no control and no onChange; it only states how unfinished
            // segments are drawn.
            MobileCompatibleText("未完成", modifier = Modifier.weight(1f))
            MobileCompatibleText("虚线")
        }
        HorizontalDivider()
        Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            MobileCompatibleText("显示发展中走势（可变化）", modifier = Modifier.weight(1f))
            Switch(
                checked = config.showDeveloping,
                onCheckedChange = { onChange(config.copy(showDeveloping = it)) },
                modifier = Modifier.size(28.dp).scale(0.65f)
            )
        }
        Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            MobileCompatibleText("显示分类与状态标签", modifier = Modifier.weight(1f))
            Switch(
                checked = config.showLabels,
                onCheckedChange = { onChange(config.copy(showLabels = it)) },
                modifier = Modifier.size(28.dp).scale(0.65f)
            )
        }
        // Static explanatory text; nothing in config affects it.
        MobileCompatibleText(
            text = "以当前图表正式线段为基础，按特征序列递归划分走势段。一个中枢标为盘整；两个以上同向、波动区间不重叠的中枢标为上涨或下跌；波动重叠标为中枢扩张。",
            modifier = Modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        MobileCompatibleText(
            text = "实线：结构端点已确认。虚线：发展中或候选，可能延伸或撤销。分类基于段内已完成线段，不代表日线、周线等固定级别，也不生成买卖提醒。",
            modifier = Modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider(
            modifier = Modifier.padding(top = 4.dp), color = Color.Gray
        )
        VSpacer(4.dp)
        // Discards every current field, including color and all switches, by emitting a freshly
        // constructed TrendConfig().
        RestoreDefaultButton("走势", onRestore = {
            onChange(TrendConfig())
        })
        if (isColorOpen) {
            // The dialog exists only while the flag is true. A color change emits the new color
            // and closes the dialog in the same callback, so each opening yields at most one pick.
            ColorPickerDialog(true, color = config.color, onColorChange = {
                onChange(config.copy(color = it))
                isColorOpen = false
            }, onDismiss = {
                isColorOpen = false
            })
        }
    }
}
