package chan.client.chart.drawing

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText

@Composable
private fun DrawingToolButton(vector: ImageVector, label: String, selected: Boolean, active: Boolean, rotation: Float, color: Color? = null, onClick: () -> Unit) {
    // Padding comes before background, so the highlight is a 38dp square (44 − 2×3) inside a 44dp
    // touch target.
    Box(modifier = Modifier.size(44.dp).padding(3.dp).background(if (selected) Color(4292864767L) else Color.Transparent, RoundedCornerShape(5.dp)).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        // An explicit color always wins over the selection tint.
        val tint = color ?: if (selected) Color(4280579317L) else MaterialTheme.colorScheme.onSurfaceVariant
        Icon(vector, label, Modifier.size(20.dp).rotate(rotation), tint)
    }
}

@Composable
private fun RowScope.syncConflictNotice(conflicts: List<LocalDrawingRecord>) {
    MobileCompatibleText("画线同步冲突 ${conflicts.size}")
}

@Composable
private fun DrawingState.syncConflictMenu(conflicts: List<LocalDrawingRecord>, onResolveConflict: (String, Boolean) -> Unit) {
    // This local flag and DrawingState's sync-menu flag are set together on open and on every
    // close path, so they never disagree.
    val menuOpen = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    TextButton(onClick = {
        setSyncMenuOpen(true)
        menuOpen.value = true
    }) {
        syncConflictNotice(conflicts)
    }
    DropdownMenu(expanded = menuOpen.value, onDismissRequest = {
        menuOpen.value = false
        setSyncMenuOpen(false)
    }) {
        syncConflictMenuItems(conflicts, focusRequester, onResolveConflict, this@syncConflictMenu, menuOpen)
    }
}

@Composable
private fun ColumnScope.syncConflictMenuItems(conflicts: List<LocalDrawingRecord>, shouldFocusMenu: FocusRequester, onResolveConflict: (String, Boolean) -> Unit, drawingState: DrawingState, menuOpen: MutableState<Boolean>) {
    // Runs once each time the menu content enters composition, and depends on the first item
    // carrying the requester.
    LaunchedEffect(Unit) { shouldFocusMenu.requestFocus() }
    conflicts.forEachIndexed { index, record ->
        val pendingKind = when (record.drawing.kind) {
            DrawingKind.TREND -> "趋势线"
            DrawingKind.HORIZONTAL -> "水平线"
            DrawingKind.VERTICAL -> "垂直线"
            DrawingKind.RAY -> "射线"
            DrawingKind.RECTANGLE -> "矩形"
            DrawingKind.TEXT -> "文字"
            DrawingKind.ARROW_DOWN -> "绿色向下箭头"
            DrawingKind.ARROW_UP -> "红色向上箭头"
        }
        // A drawing with no anchors gets an empty time, leaving just the kind and a trailing
        // space.
        val pendingTime = record.drawing.anchors.firstOrNull()?.time ?: ""
        val pendingActionLabel = "$pendingKind $pendingTime"
        // Only the first entry takes the focus requester, so the menu opens focused on it.
        val itemModifier = if (index == 0) Modifier.focusRequester(shouldFocusMenu) else Modifier
        // The Boolean passed to onResolveConflict tells whether the local change is kept.
        DropdownMenuItem(text = { MobileCompatibleText("$pendingActionLabel：使用其他版本") }, onClick = {
            onResolveConflict(record.drawing.id, false)
            menuOpen.value = false
            drawingState.setSyncMenuOpen(false)
        }, modifier = itemModifier)
        // Each choice resolves one drawing by id and closes the menu, even if other conflicts
        // remain.
        DropdownMenuItem(text = { MobileCompatibleText("$pendingActionLabel：保留本机修改") }, onClick = {
            onResolveConflict(record.drawing.id, true)
            menuOpen.value = false
            drawingState.setSyncMenuOpen(false)
        })
    }
}
