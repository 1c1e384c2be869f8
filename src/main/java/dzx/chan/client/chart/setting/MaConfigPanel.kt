/*
 * Renders a settings panel for a list of moving-average line configs. Each row edits one entry's
 * visibility, period, color or line width. The panel never changes the caller's list: each edit
 * builds a fresh copy with one element replaced and hands it to onChange, so the caller must feed
 * the new list back for the UI to reflect it. Only three pieces of local state exist: the color
 * being edited, which row it belongs to, and whether the usage dialog shows. EMAConfigCmp reuses
 * the same panel with EMA texts and defaults.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.model.MAConfig
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.userinfo.ColorPicker as ColorPickerDialog
import dzx.chan.client.userinfo.HSpacer
import dzx.chan.client.userinfo.IntegerInputField
import dzx.chan.client.userinfo.LineWidthSelector

/**
 * Stateless with respect to the configs, since visible and maConfigList are always read from
 * parameters. The default arguments construct a fresh PrimaryChartConfig for each default used,
 * and the restore button sends these default values to the caller.
 */
@Composable
fun MAConfigCmp(
    visible: Boolean,
    maConfigList: List<MAConfig>,
    onChange: (newMAList: List<MAConfig>) -> Unit = ::ignoreList,
    onChangeVisible: (Boolean) -> Unit,
    indicatorName: String = "移动平均线",
    restoreIndicatorName: String = "MA",
    usageTitle: String = "移动平均线指标说明",
    usageText: String = "1.股价高于平均线，视为强势；股价低于平均线视为弱势；\n2.平均线向上涨升，具有助涨力道；平均线向下跌降，具有助跌力道；\n3.二条以上平均线向上交叉时，买进参考；\n4.二条以上平均线向下交叉时，卖出参考。",
    defaultVisible: Boolean = PrimaryChartConfig().maVisible,
    defaultConfigList: List<MAConfig> = PrimaryChartConfig().maConfigList,
) {
    // Holds the list index + 1 of the entry whose color is being edited; 0 means none.
    val selectedConfigIndex = remember { mutableStateOf(0) }
    // Holds the color captured when a swatch is clicked, so the picker opens on that row's current
    // color.
    val selectedColor = remember { mutableStateOf(Color.Transparent) }
    // True while the indicator description dialog is shown, set by the info button and cleared by
    // the dialog's callback.
    val showUsage = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText(text = "显示", modifier = Modifier.weight(1f))
            // The checked state comes only from the visible parameter, so toggling does nothing
            // visible until the caller passes the new value back.
            Switch(
                checked = visible,
                onCheckedChange = { newState -> notifyVisibility(onChangeVisible, newState) },
                modifier = Modifier.size(28.dp).scale(0.65f)
            )
        }

        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            MobileCompatibleText(text = "$indicatorName 周期与样式")
            // Gives the SpaceBetween row a second, empty child next to the title.
            MobileCompatibleText(text = "")
        }

        // The lambdas in each row capture idx and maConfig from this composition, so every edit is
        // applied to the list as it was when the row was last composed.
        maConfigList.forEachIndexed { idx, maConfig ->
            Row(
                modifier = Modifier.fillMaxWidth().height(28.dp).padding(end = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(0.6f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = maConfig.visible,
                        onCheckedChange = { newState ->
                            updateVisibleAt(maConfigList, idx, maConfig, onChange, newState)
                        }
                    )
                    // Whatever Int the field reports is written into this row's period through
                    // updatePeriodAt, with the rest of the entry unchanged.
                    IntegerInputField(maConfig.period, {
                        updatePeriodAt(maConfigList, idx, maConfig, onChange, it)
                    }, 1, 1000, Modifier.weight(1f).fillMaxHeight())
                }
                Row(
                    modifier = Modifier.weight(0.4f),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Clicking the swatch records the row as idx + 1. For example, the third row
                    // (idx 2) stores 3, which keeps 0 free to mean that no picker is open.
                    Box(
                        modifier = Modifier.padding(start = 8.dp)
                            .size(28.dp).background(maConfig.color).clickable {
                                selectConfig(maConfig, idx, selectedColor, selectedConfigIndex)
                            }
                    )
                    HSpacer(4.dp)
                    LineWidthSelector(maConfig.lineWidth, {
                        updateLineWidthAt(maConfigList, idx, maConfig, onChange, it)
                    }, Modifier.fillMaxHeight())
                }
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = { showUsage(showUsage) }) {
                Icon(Icons.Outlined.Info, contentDescription = null)
            }
            RestoreDefaultButton(restoreIndicatorName) {
                notifyConfigChange(defaultConfigList, onChange, onChangeVisible, defaultVisible)
            }
        }

        // Inside this branch the index is always above 0, so the dialog's visible argument is
        // always true here.
        if (readSelectedIndex(selectedConfigIndex) > 0) {
            ColorPickerDialog(
                visible = readSelectedIndex(selectedConfigIndex) > 0,
                color = readSelectedColor(selectedColor),
                onColorChange = { color ->
                    val listCopy = maConfigList.toMutableList()
                    listCopy[readSelectedIndex(selectedConfigIndex) - 1] =
                        listCopy[readSelectedIndex(selectedConfigIndex) - 1].copy(color = color)
                    onChange(listCopy)
                    writeSelectedIndex(selectedConfigIndex, 0)
                },
                onDismiss = { resetSelectedIndex(selectedConfigIndex) }
            )
        }

        if (readUsageVisible(showUsage)) {
            IndicatorDescriptionDialog(usageTitle, usageText) { hideUsage(showUsage) }
        }
    }
}

/**
 * Passes the EMA name, usage texts and the emaVisible and emaConfigList defaults from a single
 * PrimaryChartConfig into the shared panel, so restore applies EMA values rather than MA ones.
 */
@Composable
fun EMAConfigCmp(
    visible: Boolean,
    emaConfigList: List<MAConfig>,
    onChange: (newList: List<MAConfig>) -> Unit = { ignoreEmaList(it) },
    onChangeVisible: (Boolean) -> Unit
) {
    val defaultConfig = PrimaryChartConfig()
    MAConfigCmp(
        visible = visible,
        maConfigList = emaConfigList,
        onChange = onChange,
        onChangeVisible = onChangeVisible,
        indicatorName = "EMA",
        restoreIndicatorName = "EMA",
        usageTitle = "EMA指数移动平均线指标说明",
        usageText = "1.EMA对近期价格赋予更高权重，通常比MA更灵敏；\n2.价格位于EMA上方，可作为短期偏强参考；位于EMA下方，可作为短期偏弱参考；\n3.短周期EMA上穿长周期EMA，可作为趋势转强参考；\n4.短周期EMA下穿长周期EMA，可作为趋势转弱参考。",
        defaultVisible = defaultConfig.emaVisible,
        defaultConfigList = defaultConfig.emaConfigList
    )
}

/**
 * No-op default used when the caller supplies no onChange, so edits are dropped.
 */
private fun ignoreList(list: List<MAConfig>) = Unit

private fun ignoreEmaList(list: List<MAConfig>) = Unit

/**
 * Reads and writes the selection and usage-dialog state through these helpers, so the state
 * objects created in MAConfigCmp are the only storage.
 */
private fun readSelectedIndex(selectedConfigIndex: MutableState<Int>): Int {
    return selectedConfigIndex.value
}

private fun writeSelectedIndex(selectedConfigIndex: MutableState<Int>, newIndex: Int) {
    selectedConfigIndex.value = newIndex
}

private fun resetSelectedIndex(selectedConfigIndex: MutableState<Int>) {
    writeSelectedIndex(selectedConfigIndex, 0)
}

private fun readSelectedColor(selectedColor: MutableState<Color>): Color {
    return selectedColor.value
}

private fun writeSelectedColor(selectedColor: MutableState<Color>, color: Color) {
    selectedColor.value = color
}

private fun readUsageVisible(showUsage: MutableState<Boolean>): Boolean {
    return showUsage.value
}

private fun writeUsageVisible(showUsage: MutableState<Boolean>, visible: Boolean) {
    showUsage.value = visible
}

private fun showUsage(showUsage: MutableState<Boolean>) {
    writeUsageVisible(showUsage, true)
}

private fun hideUsage(showUsage: MutableState<Boolean>) {
    writeUsageVisible(showUsage, false)
}

private fun notifyVisibility(onChangeVisible: (Boolean) -> Unit, visible: Boolean) {
    onChangeVisible(visible)
}

/**
 * Restores the defaults by sending a mutable copy of the default list to onChange first, then the
 * default visibility to onChangeVisible, in that order.
 */
private fun notifyConfigChange(
    maConfigList: List<MAConfig>,
    onChange: (List<MAConfig>) -> Unit,
    onChangeVisible: (Boolean) -> Unit,
    defaultVisible: Boolean
) {
    val listCopy = maConfigList.toMutableList()
    onChange(listCopy)
    onChangeVisible(defaultVisible)
}

/**
 * Copies the list, replaces the element at index with oldConfig changed only in visible, and
 * reports the copy. The input list is never mutated. An index outside the list makes the set throw
 * IndexOutOfBoundsException.
 */
private fun updateVisibleAt(
    maConfigList: List<MAConfig>,
    index: Int,
    oldConfig: MAConfig,
    onChange: (List<MAConfig>) -> Unit,
    visible: Boolean
) {
    val listCopy = maConfigList.toMutableList()
    listCopy[index] = oldConfig.copy(visible = visible)
    onChange(listCopy)
}

/**
 * Same copy-and-replace pattern as updateVisibleAt, changing only period. The result is built from
 * oldConfig, not from the list's current element at index.
 */
private fun updatePeriodAt(
    maConfigList: List<MAConfig>,
    index: Int,
    oldConfig: MAConfig,
    onChange: (List<MAConfig>) -> Unit,
    period: Int
) {
    val listCopy = maConfigList.toMutableList()
    listCopy[index] = oldConfig.copy(period = period)
    onChange(listCopy)
}

/**
 * Same pattern for lineWidth. For example, index 1 with width 2f yields a list whose second entry
 * is config with lineWidth 2f, and every other entry is unchanged.
 */
private fun updateLineWidthAt(
    maConfigList: List<MAConfig>,
    index: Int,
    config: MAConfig,
    onChange: (List<MAConfig>) -> Unit,
    lineWidth: Float
) {
    val listCopy = maConfigList.toMutableList()
    listCopy[index] = config.copy(lineWidth = lineWidth)
    onChange(listCopy)
}

/**
 * Stores the color before the index. Once the index is non-zero the picker is composed, and it
 * reads the color that was just stored.
 */
private fun selectConfig(
    config: MAConfig,
    idx: Int,
    selectedColor: MutableState<Color>,
    selectedConfigIndex: MutableState<Int>
) {
    writeSelectedColor(selectedColor, config.color)
    writeSelectedIndex(selectedConfigIndex, idx + 1)
}
