package app.chan.client.monitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dzx.chan.client.userinfo.ActionButton

// Card content for one monitor plan: selection box, name, open badge, close button,
// grid preview, creation line and the two action buttons.
@Composable
internal fun MonitorPlanCard(
    plan: MonitorPlan,
    opened: Boolean,
    selected: Boolean,
    busy: Boolean,
    selectMode: Boolean,
    scheme: ColorScheme,
    darkTheme: Boolean,
    tint: Color,
    onOpen: (MonitorPlan) -> Unit,
    onDelete: (MonitorPlan) -> Unit,
    onEdit: (MonitorPlan) -> Unit,
    onSelect: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Select mode raises the row to 48dp so the checkbox keeps Material's 48dp touch target;
        // otherwise 24dp fits the text and the 24dp close button.
        Row(
            modifier = Modifier.fillMaxWidth().height(if (selectMode) 48.dp else 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Weight 1 keeps room on the right for the close button.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                if (selectMode) {
                    // The new checked value is ignored; onSelect is left to change the state that
                    // comes back in as selected.
                    Checkbox(
                        checked = selected,
                        onCheckedChange = { onSelect() },
                        modifier = Modifier.semantics { selectPlanDescription(plan) },
                        enabled = !busy,
                    )
                }
                // weight(1f, fill = false) lets the name take only the width it needs, so the
                // badge sits right after it, while a long name is still ellipsized before it
                // pushes the badge out.
                Text(
                    text = plan.name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = scheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.Bold),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (opened) {
                    Spacer(modifier = Modifier.width(10.dp))
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = if (darkTheme) Color(0xFF163D2C) else Color(0xFFE1F5EB),
                    ) { OpenedBadge(darkTheme) }
                }
            }
            // The close button shows only while the plan is open and outside select mode and busy,
            // and it passes the plan to onOpen.
            if (opened && !selectMode && !busy) {
                ActionButton(
                    visual = { CloseIcon(plan = plan, tint = tint) },
                    description = "关闭盯盘",
                    onClick = { onOpen(plan) },
                    modifier = Modifier.size(24.dp),
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        val layout = plan.layout
        // The fixed 140dp height keeps every card the same size whatever the layout.
        MonitorGrid(layout = layout, modifier = Modifier.fillMaxWidth().height(140.dp)) { index ->
            PlanCell(plan = plan, index = index)
        }

        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth().height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Weight 1 gives the date whatever the two 40dp buttons leave, and it ellipsizes when
            // space runs short.
            Text(
                text = "创建于 ${formatTime(plan.createdAt)}",
                modifier = Modifier.weight(1f),
                color = tint,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Both buttons are disabled while selecting or busy, so no single-plan action runs
            // during a batch.
            IconButton(
                onClick = { onDelete(plan) },
                modifier = Modifier.size(40.dp),
                enabled = !selectMode && !busy,
            ) { EditIcon(darkTheme, scheme) }
            IconButton(
                onClick = { onEdit(plan) },
                modifier = Modifier.size(40.dp),
                enabled = !selectMode && !busy,
            ) { DeleteIcon(tint = tint) }
        }
    }
}
