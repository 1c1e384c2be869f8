/*
 * Shows a visibility checkbox for one trade point, titled by title. When a scope is passed, it
 * adds one radio row per DivergenceConfirmationScope entry, each with its title and description.
 * Holds no state: selection follows the scope argument, and every change goes to a callback.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.chart.enum.DivergenceConfirmationScope

/**
 * One trade point's settings: visibility and, for the types that have one (first buy and first
 * sell point), the divergence confirmation scope. A null scope hides that choice.
 */
@Composable
fun TradePointConfig(
    visible: Boolean,
    divergenceConfirmationScope: DivergenceConfirmationScope?,
    title: String,
    onVisibleChange: (Boolean) -> Unit,
    onDivergenceConfirmationScopeChange: (DivergenceConfirmationScope) -> Unit,
    restoreDefaultConfig: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = visible, onCheckedChange = onVisibleChange)
            // The checkbox text is built as "显示" followed by the title.
            MobileCompatibleText("显示$title")
        }
        if (divergenceConfirmationScope != null) {
            MobileCompatibleText("背驰确认范围")
            // Each row's selection compares the entry with the scope passed in. Clicking sends
            // that entry, even if it is already selected.
            DivergenceConfirmationScope.entries.forEach { scope ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = scope == divergenceConfirmationScope, onClick = { onDivergenceConfirmationScopeChange(scope) })
                    Column {
                        MobileCompatibleText(scope.title)
                        MobileCompatibleText(scope.description, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        HorizontalDivider()
        // The same title names the restore button.
        RestoreDefaultButton(indicatorName = title, onRestore = restoreDefaultConfig)
    }
}
