/*
 * Renders a settings section where the user picks a ChanCalculationEngine from a dropdown, and
 * reports each pick through onChange. The button shows the engine that
 * EngineOverride.resolveEngine returns for the current selection. A local expanded flag opens and
 * closes the menu. When EngineOverride.forceFull is true, the button is disabled and the
 * description is replaced by a fixed notice.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.chart.enum.ChanCalculationEngine
import dzx.chan.client.chart.enum.EngineOverride

@Composable
fun ChanCalculationEngineSelector(
    selected: ChanCalculationEngine,
    onChange: (ChanCalculationEngine) -> Unit,
) {
    // Remembered so the menu's open state survives recomposition, but it resets if this composable
    // leaves composition.
    val expanded = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        MobileCompatibleText(text = "缠论计算引擎", style = MaterialTheme.typography.titleSmall)
        Box(contentAlignment = Alignment.TopStart) {
            // Disabled under forceFull, so the menu cannot open and onChange cannot fire while the
            // override holds.
            OutlinedButton(
                onClick = { expanded.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !EngineOverride.forceFull,
            ) {
                // The title comes from resolveEngine and may differ from selected, while the radio
                // marks below compare against selected itself.
                MobileCompatibleText(text = EngineOverride.resolveEngine(selected).title)
            }
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
            ) {
                // One item per enum entry, in declaration order; picking the already selected
                // entry still calls onChange.
                ChanCalculationEngine.entries.forEach { item ->
                    DropdownMenuItem(
                        text = { MobileCompatibleText(text = item.title) },
                        onClick = {
                            expanded.value = false
                            onChange(item)
                        },
                        leadingIcon = {
                            RadioButton(
                                selected = selected == item,
                                onClick = null,
                            )
                        },
                    )
                }
            }
        }
        MobileCompatibleText(
            text = if (EngineOverride.forceFull) {
                "启动恢复开关已强制使用全量计算。"
            } else {
                selected.description
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
