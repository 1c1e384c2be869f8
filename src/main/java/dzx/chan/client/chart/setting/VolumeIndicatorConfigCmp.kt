/*
 * Renders a settings panel for the volume sub-chart: a visibility switch, one editable row per
 * moving-average line, and buttons for a help dialog and for restoring defaults. The composable
 * keeps no copy of the configuration. Every edit builds a new VolumeIndicatorConfig with a
 * replaced maConfigList and passes it to onChange, so the caller must store it and pass it back in
 * for the change to appear. Visibility is reported separately through onChangeVisible.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.background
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
import androidx.compose.material3.Checkbox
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
import app.chan.client.chart.indicator.SecondaryChartConfig
import dzx.chan.client.chart.indicator.vol.VolumeIndicatorConfig
import app.chan.client.chart.model.MAConfig
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.userinfo.ColorPicker as ColorPickerDialog
import dzx.chan.client.userinfo.HSpacer
import dzx.chan.client.userinfo.IntegerInputField
import dzx.chan.client.userinfo.LineWidthSelector

/**
 * onChange defaults to a no-op, so a caller that omits it loses every line edit; only visibility
 * changes still reach it through onChangeVisible.
 */
@Composable
fun VolumeIndicatorConfigCmp(
    visible: Boolean,
    volumeIndicatorConfig: VolumeIndicatorConfig,
    onChange: (VolumeIndicatorConfig) -> Unit = {

    },
    onChangeVisible: (Boolean) -> Unit
) {
    // The per-row lambdas below capture this list, so each callback replaces one entry in the list
    // as it stood when the row was last composed.
    val maConfigList = volumeIndicatorConfig.maConfigList
    // 1-based index of the MA line whose color is being edited; 0 means no color picker open
    val selectedIndex = remember { mutableStateOf(0) }
    // The color the picker opens with, copied from the clicked line just before selectedIndex is
    // set; it stays Transparent only until the first click.
    val lineColor = remember { mutableStateOf(Color.Transparent) }
    val descriptionVisible = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().padding(end = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText(
                text = "显示",
                Modifier.weight(1f)
            )
            // The switch only reports the new value and shows whatever visible the caller passes,
            // so it flips only once the caller updates that parameter.
            Switch(
                checked = visible,
                onCheckedChange = {
                    onChangeVisible.invoke(it)
                },
                modifier = Modifier.size(28.dp).scale(0.65f)
            )
        }
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            MobileCompatibleText(
                text = "移动平均成交量线"
            )
        }

        // One row per MA line, in list order; an empty list leaves the heading with no rows. The
        // row index is the position that every edit callback in the row replaces.
        maConfigList.forEachIndexed { index, maConfig ->
            Row(
                modifier = Modifier.fillMaxWidth()
                    .height(28.dp).padding(end = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The left part takes 0.6 of the row for the checkbox and period field; the right
                // part takes 0.4 for color and line width.
                Row(
                    modifier = Modifier.weight(0.6f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Like the period and line-width editors, this copies the whole list, swaps in
                    // a copy of this MAConfig with one field changed, and emits a new config;
                    // other lines and fields carry over unchanged.
                    Checkbox(
                        checked = maConfig.visible,
                        onCheckedChange = {
                            val maConfigListNew = maConfigList.toMutableList()
                                .apply { set(index, maConfig.copy(visible = it)) }
                            onChange.invoke(
                                volumeIndicatorConfig.copy(
                                    maConfigList = maConfigListNew
                                )
                            )
                        }
                    )
                    // The bounds 1 to 1000 are passed to the field.
                    IntegerInputField(
                        value = maConfig.period,
                        onValueChange = {
                            val maConfigListNew = maConfigList.toMutableList()
                                .apply { set(index, maConfig.copy(period = it)) }
                            onChange.invoke(
                                volumeIndicatorConfig.copy(
                                    maConfigList = maConfigListNew
                                )
                            )
                        },
                        minValue = 1,
                        maxValue = 1000,
                        modifier = Modifier.weight(1f).fillMaxHeight()
                    )
                }
                Row(
                    modifier = Modifier.weight(0.4f),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The swatch shows the line's current color; tapping it opens the picker for
                    // this line instead of editing in place.
                    Box(
                        modifier = Modifier.padding(start = 8.dp).size(28.dp)
                            .background(maConfig.color)
                            .clickable {
                                lineColor.value = maConfig.color
                                // Stored as index + 1 so that 0 can mean closed; tapping the third
                                // row (index 2) stores 3.
                                selectedIndex.value = index + 1
                            }
                    )
                    HSpacer(4.dp)
                    LineWidthSelector(
                        lineWidth = maConfig.lineWidth,
                        onChange = {
                            val maConfigListNew = maConfigList.toMutableList()
                                .apply { set(index, maConfig.copy(lineWidth = it)) }
                            onChange.invoke(
                                volumeIndicatorConfig.copy(
                                    maConfigList = maConfigListNew
                                )
                            )
                        },
                        modifier = Modifier.fillMaxHeight()
                    )
                }
            }
        }
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = { descriptionVisible.value = true }
            ) {
                MobileCompatibleText(
                    text = "说明",
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Resets both at once: line settings from a default-constructed VolumeIndicatorConfig,
            // and visibility from the default volVisible of a fresh SecondaryChartConfig, reported
            // in that order.
            RestoreDefaultButton("VOL") {
                onChange.invoke(VolumeIndicatorConfig())
                onChangeVisible.invoke(SecondaryChartConfig().volVisible)
            }
        }
        // The picker is composed only while a line is selected, so setting selectedIndex to 0
        // removes it.
        if (selectedIndex.value > 0) {
            // When a color is chosen, the stored value is shifted back to a list position (3
            // becomes 2). Only that entry's color is replaced, in the list read from the current
            // volumeIndicatorConfig, and then the picker closes. Dismissing closes the picker
            // without emitting anything.
            ColorPickerDialog(
                visible = selectedIndex.value > 0,
                color = lineColor.value,
                onColorChange = {
                    val index = selectedIndex.value - 1
                    val maConfigListNew = volumeIndicatorConfig.maConfigList.toMutableList().apply {
                        set(
                            index = index,
                            element = this[index].copy(color = it)
                        )
                    }
                    onChange.invoke(
                        volumeIndicatorConfig.copy(
                            maConfigList = maConfigListNew
                        )
                    )
                    selectedIndex.value = 0
                },
                onDismiss = { selectedIndex.value = 0 }
            )
        }
        if (descriptionVisible.value) {
            // Static help text; the dialog stays open until its onDismiss clears
            // descriptionVisible.
            IndicatorDescriptionDialog(
                title = "成交量说明",
                description = "一个时间单位内撮合成交的股数，柱状越高表示成交量越大。若收盘价高过开盘价，成交量画成红色，否则画成绿色。\n" +
                        "\n" +
                        "1.量增价涨，表示股价将继续上升；\n" +
                        "2.股价随着缓慢递增的成交量而逐渐上涨，渐渐的走势突然成为垂直上升的爆发行情，成交量急剧增加，股价暴涨，紧接着，成交量大幅萎缩，股价急剧下跌，" +
                        "表示涨势已到末期，有转势可能；\n" +
                        "3.突放巨量。如果股价经历了较长时间的上涨过程后放巨量，通常表明多空分歧加大，有实力资金开始派发，后市继续上涨将面临一定困难。而经历了深幅下跌后的巨量一般多为空方力量的最后一次集中释放，" +
                        "后市继续深跌的可能性很小，反弹或反转的时机近在眼前。如果股市整体下跌，而个股逆势放量，在市场一片喊空声之时放量上攻，造成十分醒目的效果，这类个股往往持续时间不长，随后反而加速下跌。",
                onDismiss = { descriptionVisible.value = false }
            )
        }
    }
}
