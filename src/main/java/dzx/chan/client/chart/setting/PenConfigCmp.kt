/*
 * Renders the settings panel for a pen indicator's PenConfig: visibility, color and line width,
 * price label, pen type, standardization, space-damage ratio and a restore-default button. The
 * panel keeps no copy of the config. Each control copies the current PenConfig with one field
 * changed and passes it to onChange, so the caller must feed the result back as penConfig before
 * the UI shows the change. Remembered local state covers only three things: whether the color
 * picker is open, whether the pen-type menu is expanded, and the raw text typed into the ratio
 * field. The pen-type dropdown nests renderPenTypeDropdown, then renderPenTypeMenu, then per-item
 * labels and radio buttons, and each selection path sends the update and closes the menu.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp

import dzx.chan.client.chart.enum.PenType
import app.chan.client.chart.indicator.PenConfig
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.maskOutlinedTextField
import app.chan.client.mobile.withMask
import app.chan.client.theme.AdaptivePopupMenuStyle
import dzx.chan.client.userinfo.ColorPicker as ColorPickerDialog
import dzx.chan.client.userinfo.HSpacer
import dzx.chan.client.userinfo.LineWidthSelector
import dzx.chan.client.userinfo.VSpacer

/**
 * The default onChange is ignoreConfig, which drops every edit, so a bare call such as a preview
 * renders but does not react. The preview annotation limits the provider to its first config.
 */
@Composable
fun PenConfigCmp(
    @PreviewParameter(PenConfigPreviewProvider::class,1) penConfig:PenConfig,
    onChange:(PenConfig)->Unit = { ignoreConfig(it) },
    ){ // 笔指标的主配置渲染入口
    // Only setIndexToOne writes a positive value here, when the color swatch is tapped. Picking a
    // color or dismissing the dialog writes 0 again.
    val colorPickerPos : MutableState<Int> = remember { mutableStateOf(0) } // 0: no picker, >0: picker
    // ExposedDropdownMenuBox toggles this flag through onExpandedChange. Selecting a pen type or
    // dismissing the menu clears it.
    val expanded : MutableState<Boolean> = remember { mutableStateOf(false) }
    // Last text typed into the rate field; shown while it still parses to the current rate.
    val rateText : MutableState<String> = remember { mutableStateOf(penConfig.spaceDamageRate.toString()) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(end = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        HorizontalDivider()
        Row (
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("显示", modifier = Modifier.weight(1f))
            // size fixes the layout slot at 28dp, while scale only shrinks how the switch is
            // drawn, so the row height stays 28dp.
            Switch(
                checked = penConfig.visible,
                onCheckedChange = { updateVisible(onChange, penConfig, it) },
                modifier = Modifier
                    .size(28.dp)
                    .scale(0.65f)
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("样式", modifier = Modifier.weight(1f))
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically

            ) {
                // The swatch shows the current color. Tapping it only opens the picker, which is
                // composed at the end of this Column.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .background(penConfig.color)
                        .clickable { colorPickerPos.setIndexToOne() }
                )
                HSpacer(4.dp)
                LineWidthSelector(
                    lineWidth = penConfig.lineWidth,
                    onChange = { updateLineWidth(onChange, penConfig, it) },
                    modifier = Modifier.height(28.dp)
                )
            }

        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("价格标签",modifier = Modifier.weight(1f))
            // The checkbox needs its own description because the visible label is a separate
            // sibling text that is not merged into it.
            Checkbox(
                checked = penConfig.textLabelVisible,
                onCheckedChange = { updateTextLabelVisible(onChange, penConfig, it) },
                modifier = Modifier
                    .size(28.dp)
                    .semantics { setPriceLabelDescription(this) }
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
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
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("笔类型", modifier = Modifier.weight(1f))
            // onExpandedChange receives the toggled value when the anchor is tapped. The anchor
            // and the menu are built in renderPenTypeDropdown.
            ExposedDropdownMenuBox(
                expanded = expanded.readBooleanState(),
                onExpandedChange = { expanded.setExpanded(it) },
                modifier = Modifier
                    .weight(1f)
                    .height(28.dp)
            ) {
                renderPenTypeDropdown(penConfig, expanded, onChange, this)
            }
        }
        // Legend entries follow PenType's declaration order, one line per entry in the form
        // "flag：desc".
        PenType.entries.forEach { type ->
            MobileCompatibleText(
                "${type.flag}：${type.desc}",
                modifier = Modifier.padding(start = 16.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = penConfig.standardized,
                onCheckedChange = { updateStandardized(onChange, penConfig, it) }
            )
            // The label flips the current value through toggleStandardized, while the checkbox
            // passes the new value it reports. Either way there is one onChange call.
            MobileCompatibleText(
                "标准化处理",
                modifier = Modifier.clickable { toggleStandardized(onChange, penConfig) }
            )
        }
        MobileCompatibleText(
            "上升笔起点取最低、终点取最高；下降笔相反。调整前后笔仍须满足当前笔类型的成笔条件。",
            modifier = Modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))

        // The negative spacing pulls the ratio field up against the checkbox row above it.
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy((-10).dp)
        ){
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = penConfig.spaceDamageEnabled,
                    onCheckedChange = { updateSpaceDamageEnabled(onChange, penConfig, it) }
                )
                // The label turns gray while the feature is off, but it stays clickable so it can
                // switch the feature back on.
                MobileCompatibleText(
                    "空间破坏形成新的一笔",
                    modifier = Modifier.clickable { toggleSpaceDamage(onChange, penConfig) },
                    color = if (penConfig.spaceDamageEnabled) Color.Unspecified else Color.Gray
                )
            }
            // The typed text is shown only while it parses to the config's current rate. For
            // example, after "1." is typed it parses to 1.0, onChange stores 1.0, and "1." stays
            // visible so more digits can be added. Typing "1a" stores 1.0 but shows "1.0", because
            // "1a" does not parse. Clearing the field to "" calls no onChange and shows the old
            // rate again. After a reset, stale rateText no longer matches, so the default rate
            // shows.
            TextField(
                value = if (rateText.value.toDoubleOrNull() == penConfig.spaceDamageRate) rateText.value else penConfig.spaceDamageRate.toString(),
                onValueChange = {
                    rateText.value = it
                    parseSpaceDamageRate(this, onChange, penConfig, it)
                },
                modifier = Modifier.maskOutlinedTextField(),
                enabled = penConfig.spaceDamageEnabled,
                label = { MobileCompatibleText("比例") },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Gray,
                    unfocusedIndicatorColor = Color.Gray,
                    disabledIndicatorColor = Color.Gray
                ),
            )
        }
        VSpacer(8.dp)

        // Emits a fresh default PenConfig. rateText is not reset here, but the value check in the
        // ratio field falls back to the config's rate.
        RestoreDefaultButton(
            indicatorName = "笔"
        ){ resetConfig(onChange) }

        // The picker is composed only while open. A chosen color is sent first and the picker then
        // closes. Dismissing closes it without a change.
        if (colorPickerPos.readIntState() > 0){
            ColorPickerDialog(
                visible = colorPickerPos.readIntState() > 0,
                color = penConfig.color,
                onColorChange = {
                    onChange(penConfig.copy(color = it))
                    colorPickerPos.writeIntState(0)
                },
                onDismiss = { colorPickerPos.resetIndex() }
            )
        }
    }
}

/**
 * These accessors read and write the remembered states. The wrappers below are built on them.
 */
private fun MutableState<Int>.readIntState(): Int = value

private fun MutableState<Int>.writeIntState(value: Int) { this.value = value }

private fun MutableState<Boolean>.readBooleanState(): Boolean = value

private fun MutableState<Boolean>.writeBooleanState(value: Boolean) { this.value = value }

/**
 * Default change handler that discards the config.
 */
private fun ignoreConfig(value: PenConfig) {}

private fun updateVisible(onChange: (PenConfig) -> Unit, config: PenConfig, value: Boolean) {
    onChange(config.copy(visible = value))
}

private fun updateLineWidth(onChange: (PenConfig) -> Unit, config: PenConfig, value: Float) {
    onChange(config.copy(lineWidth = value))
}

private fun updateTextLabelVisible(onChange: (PenConfig) -> Unit, config: PenConfig, value: Boolean) {
    onChange(config.copy(textLabelVisible = value))
}

/**
 * Gives the price-label checkbox the same spoken text as its visible label.
 */
private fun setPriceLabelDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "价格标签"
}

/**
 * The pen-type anchor field is disabled and read-only, so any text change it reports is dropped.
 */
private fun ignoreText(value: String) {}

private fun MutableState<Boolean>.setExpanded(value: Boolean) { writeBooleanState(value) }

private fun MutableState<Int>.setIndexToOne() { writeIntState(1) }

private fun updateStandardized(onChange: (PenConfig) -> Unit, config: PenConfig, value: Boolean) {
    onChange(config.copy(standardized = value))
}

/**
 * Inverts the stored flag instead of taking a value, because a plain text label has no checked
 * state to report.
 */
private fun toggleStandardized(onChange: (PenConfig) -> Unit, config: PenConfig) {
    onChange(config.copy(standardized = !config.standardized))
}

private fun updateSpaceDamageEnabled(onChange: (PenConfig) -> Unit, config: PenConfig, value: Boolean) {
    onChange(config.copy(spaceDamageEnabled = value))
}

/**
 * Same inversion as toggleStandardized, applied to spaceDamageEnabled.
 */
private fun toggleSpaceDamage(onChange: (PenConfig) -> Unit, config: PenConfig) {
    onChange(config.copy(spaceDamageEnabled = !config.spaceDamageEnabled))
}

/**
 * Called from the menu's onDismissRequest, for example on an outside tap, and closes the menu
 * without changing the config.
 */
private fun collapseMenu(expanded: MutableState<Boolean>) {
    expanded.writeBooleanState(false)
}

private fun MutableState<Int>.resetIndex() { writeIntState(0) }

/**
 * Decoration for the anchor field draws the current flag and the expand arrow itself. The
 * innerTextField slot it receives is not placed, so the field's own text is never drawn.
 */
@Composable
private fun renderInnerTextField(
    config: PenConfig,
    expanded: MutableState<Boolean>,
    innerTextField: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        MobileCompatibleText(
            config.penType.flag,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium
        )
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.readBooleanState())
    }
}

@Composable
private fun renderPenTypeLabel(penType: PenType) {
    MobileCompatibleText(penType.flag, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Handles a tap on the whole menu row. The update is sent before the menu closes.
 */
private fun selectPenType(
    onChange: (PenConfig) -> Unit,
    config: PenConfig,
    penType: PenType,
    expanded: MutableState<Boolean>,
) {
    onChange(config.copy(penType = penType))
    expanded.writeBooleanState(false)
}

/**
 * Handles a tap on a row's radio button, with the same effect as selectPenType.
 */
private fun selectPenTypeOption(
    onChange: (PenConfig) -> Unit,
    config: PenConfig,
    penType: PenType,
    expanded: MutableState<Boolean>,
) {
    onChange(config.copy(penType = penType))
    expanded.writeBooleanState(false)
}

/**
 * The radio is selected only for the entry equal to the config's current pen type.
 */
@Composable
private fun renderPenTypeRadio(config: PenConfig, penType: PenType, onChange: (PenConfig) -> Unit, expanded: MutableState<Boolean>) {
    RadioButton(selected = config.penType == penType,
        onClick = { selectPenTypeOption(onChange, config, penType, expanded) })
}

/**
 * Builds one menu item per PenType entry, and each item's tap or radio tap selects that entry.
 */
@Composable
private fun renderPenTypeMenu(
    onChange: (PenConfig) -> Unit,
    config: PenConfig,
    expanded: MutableState<Boolean>,
    scope: ColumnScope,
) {
    PenType.entries.forEach { penType ->
        DropdownMenuItem(
            text = { renderPenTypeLabel(penType) },
            onClick = { selectPenType(onChange, config, penType, expanded) },
            leadingIcon = { renderPenTypeRadio(config, penType, onChange, expanded) }
        )
    }
}

/**
 * The anchor is a disabled BasicTextField, so it never takes focus or opens a keyboard. menuAnchor
 * with PrimaryNotEditable makes a tap on it toggle the menu through the box's onExpandedChange.
 */
@Composable
private fun renderPenTypeDropdown(
    config: PenConfig,
    expanded: MutableState<Boolean>,
    onChange: (PenConfig) -> Unit,
    scope: ExposedDropdownMenuBoxScope,
) {
    // The cursor brush is transparent and the field is disabled, which keeps it display-only. Its
    // visible content comes from renderInnerTextField.
    BasicTextField(
        value = config.penType.flag,
        onValueChange = { ignoreText(it) },
        modifier =
            with(scope) {
                Modifier
                    .background(MaterialTheme.colorScheme.surface)
                    .border(1.dp, MaterialTheme.colorScheme.outline, RectangleShape)
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .menuAnchor(
                        type = ExposedDropdownMenuAnchorType.PrimaryNotEditable,
                        enabled = true
                    )
            }.withMask(),
        enabled = false,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium.copy(
            color = MaterialTheme.colorScheme.onSurface
        ),
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = { innerTextField -> renderInnerTextField(config, expanded, innerTextField) }
    )
    // The menu's look comes from AdaptivePopupMenuStyle, and it shows whenever expanded is true.
    scope.ExposedDropdownMenu(
        expanded = expanded.readBooleanState(),
        onDismissRequest = { collapseMenu(expanded) },
        shape = AdaptivePopupMenuStyle.shape,
        containerColor = AdaptivePopupMenuStyle.containerColor,
        tonalElevation = AdaptivePopupMenuStyle.tonalElevation,
        shadowElevation = AdaptivePopupMenuStyle.shadowElevation,
        border = AdaptivePopupMenuStyle.border
    ) {
        renderPenTypeMenu(onChange, config, expanded, this)
    }
}

private fun parseSpaceDamageRate(scope: ColumnScope, onChange: (PenConfig) -> Unit, config: PenConfig, it: String) {
    val text = it.filter { ch -> ch.isDigit() || ch == '.' }
    // keep only the first '.' as decimal separator
    val normalizedText = if (text.split('.').size <= 2) {
        text
    } else {
        val parts = text.split('.')
        "${parts[0]}.${parts.drop(1).joinToString("")}"
    }
    scope.runCatching { normalizedText.toDouble() }
        .onSuccess { onChange(config.copy(spaceDamageRate = it)) }
}

/**
 * Replaces every setting at once with PenConfig's defaults.
 */
private fun resetConfig(onChange: (PenConfig) -> Unit) {
    onChange(PenConfig())
}
