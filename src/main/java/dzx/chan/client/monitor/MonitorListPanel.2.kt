package dzx.chan.client.monitor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun OpenedBadge(active: Boolean) {
    Row(Modifier.padding(horizontal = 10.dp, vertical = 3.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Corner radius is half the 6dp size, which turns the box into a round dot.
        Box(Modifier.size(6.dp).background(Color(0xFF169B52), RoundedCornerShape(3.dp)))
        Spacer(Modifier.width(6.dp))
        // Only the text colour follows active; the dot keeps one colour.
        Text("已打开", color = if (active) Color(0xFF7BDFA5) else Color(0xFF228A50), style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp))
    }
}

private fun invokeOpenAction(action: (MonitorPlan) -> Unit, plan: MonitorPlan) {
    action(plan)
}

@Composable
private fun CloseIcon(plan: MonitorPlan, tint: Color) {
    // The plan name is part of the content description, so each close icon in a list of plans is
    // told apart by accessibility services.
    Icon(Icons.Outlined.Close, "\u5173\u95ED${plan.name}", Modifier.size(18.dp), tint = tint)
}

@Composable
private fun PlanCell(plan: MonitorPlan, index: Int) {
    // getOrNull lets an index past the end of plan.cells yield null instead of throwing, so a plan
    // with fewer cells than its layout still renders.
    val cell = plan.cells.getOrNull(index)
    renderPreviewCell(cell, plan.layout == MonitorLayout.SINGLE)
}

private fun invokeDeleteAction(action: (MonitorPlan) -> Unit, plan: MonitorPlan) {
    action(plan)
}

@Composable
private fun EditIcon(active: Boolean, scheme: ColorScheme) {
    Icon(Icons.Outlined.Edit, "编辑盯盘", Modifier.size(19.dp), tint = if (active) scheme.primary else Color(0xFF005DBB))
}

private fun invokeEditAction(action: (MonitorPlan) -> Unit, plan: MonitorPlan) {
    action(plan)
}

@Composable
private fun DeleteIcon(tint: Color) {
    Icon(Icons.Outlined.Delete, "删除盯盘", Modifier.size(19.dp), tint = tint)
}
