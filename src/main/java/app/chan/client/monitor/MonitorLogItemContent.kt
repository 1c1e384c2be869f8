/*
 * Draws one row of a lazy list of monitor logs. It looks up the log by index, marks the row
 * selected when the log's id equals selectedId, and passes click and double-click actions bound to
 * that log into showMonitorLogRow.
 */
package app.chan.client.monitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MonitorLogItemContent(
    private val items: List<MonitorLog>,
    private val selectedId: String?,
    private val onAction: (MonitorLog) -> Unit,
    private val onSecondaryAction: (MonitorLog) -> Unit
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val log = items[index]
        val isSelected = selectedId == log.id
        // Callbacks are remembered per callback and log so the row gets stable instances
        val onClick = remember(onAction, log) { MonitorLogDispatchAction(onAction, log) }
        val onDoubleClick = remember(onSecondaryAction, log) { MonitorLogSecondDispatchAction(onSecondaryAction, log) }
        showMonitorLogRow(
            log = log,
            isSelected = isSelected,
            onClick = onClick,
            onDoubleClick = onDoubleClick
        )
    }
}
