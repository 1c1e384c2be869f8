package app.chan.client.monitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CandlestickChart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dzx.chan.client.mobile.components.SelectionState

@Composable
private fun MonitorPreviewCell(
    cell: MonitorCell?,
    stacked: Boolean,
) {
    val colors = MaterialTheme.colorScheme
    val empty = cell == null
    Surface {
        // Constraints here are what remains after the 8dp padding on each side. For example, a 136
        // by 216 dp cell leaves 120 by 200, which stacks, while 136 by 256 leaves 120 by 240,
        // which stays in a row.
        BoxWithConstraints(
            modifier = Modifier.padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Tall, narrow cells put the icon above the text
            val cellStacked = stacked || (maxHeight > 100.dp && maxWidth < 220.dp)
            val iconVector = Icons.Outlined.CandlestickChart
            // Empty cells follow the theme's outline colour, but filled cells use a fixed tint
            // that does not change with the theme.
            val iconTint = if (empty) colors.outline else Color(0xFFAAB8CE)
            // A null cell, security or period leaves that side blank, so the separator still
            // shows.
            val displayText = "${cell?.security?.name ?: ""} · ${cell?.period?.freqLabel() ?: ""}"
            val textStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium)
            if (cellStacked) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        imageVector = iconVector,
                        contentDescription = null,
                        tint = iconTint,
                        modifier = Modifier.size(30.dp),
                    )
                    Text(
                        text = displayText,
                        style = textStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(
                        imageVector = iconVector,
                        contentDescription = null,
                        tint = iconTint,
                        modifier = Modifier.size(24.dp),
                    )
                    Text(
                        text = displayText,
                        style = textStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

private fun LazyGridScope.monitorGridPlanItems(
    showPlans: Boolean,
    plans: List<MonitorPlan>,
    selectedIds: Collection<String>,
    onOpenPlan: (MonitorPlan) -> Unit,
    onEditPlan: (MonitorPlan) -> Unit,
    onDeletePlan: (MonitorPlan) -> Unit,
    onSelectPlan: (MonitorPlan) -> Unit,
    selectionMode: Boolean,
    onEnterSelection: SelectionState,
    bulkActionInFlight: Boolean,
) {
    // Hidden plans emit no items rather than skipping the call, so the grid content stays the same
    // shape.
    val visiblePlans = if (showPlans) plans else emptyList()
    // Lazy grid keys must be unique, so two plans sharing an id will fail at layout.
    items(
        visiblePlans,
        key = { plan -> plan.id }) { plan ->
        MonitorPlanGridCell(
            plan = plan,
            selected = plan.id in selectedIds,
            onOpen = { if (selectionMode) onSelectPlan(plan) else onOpenPlan(plan) },
            onEdit = { onEditPlan(plan) },
            onDelete = { onDeletePlan(plan) },
            onSelect = { onSelectPlan(plan) },
            canEdit = selectionMode, canDelete = selectionMode,
            canSelect = selectionMode,
            enabled = !bulkActionInFlight)
    }
}
