/*
 * Draws one entry of the backtest records list and its right-click menu, plus the row shown inside
 * it. SortableItem wraps whatever `content` draws in an animated Box. It hands `content` a
 * callback that opens a dropdown at a pointer offset. Two pieces of remembered state drive the
 * menu and a delete confirmation dialog. Fill-form and delete both go through the Koin-resolved
 * BacktestViewModel. RecordRow lays out a check box, the name, the date and the return. Its
 * pointer events pass through a DragStartContextTracker built from the `onContextMenu` it is
 * given, which is where an open-menu callback can be plugged in.
 */
package quant.chan.client.screen.backtest

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel

/**
 * A record's entry in the records list with its right-click menu: 选择 ([onSelect]), 填入回测参数 (the
 * form again from the record) and 删除 (after a confirmation). The list keeps no order of its own
 * (the server lists records newest first), so [reorderable] only gates the menu: while records are
 * being selected a right click does nothing.
 */
@Composable
internal fun LazyItemScope.SortableItem(
    record: BacktestRunRecord,
    onSelect: () -> Unit,
    reorderable: Boolean,
    content: @Composable (openContextMenu: (Offset) -> Unit) -> Unit,
) {
    // One view model serves both actions that reach beyond this item: filling the form and
    // deleting the record.
    val viewModel: BacktestViewModel = koinViewModel()
    // Null means the menu is closed. A non-null offset both opens the menu and sets its horizontal
    // position.
    var menuAt by remember { mutableStateOf<Offset?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    Box(Modifier.animateItem()) {
        // When `reorderable` is false the offset is dropped, so `menuAt` stays null and the menu
        // never opens.
        content { offset -> if (reorderable) menuAt = offset }
        // Only the x of the click is used, converted from pixels to dp. At density 2, a click at x
        // = 300 px places the menu 150 dp from the Box's left edge. While closed, the null offset
        // falls back to 0.
        val x = with(LocalDensity.current) { (menuAt?.x ?: 0f).toDp() }
        // Dismissing by an outside tap or back clears `menuAt`, which is the only thing that
        // closes the menu.
        DropdownMenu(menuAt != null, { menuAt = null }, offset = DpOffset(x, 0.dp)) {
            // Every item clears `menuAt` before acting, so the menu is gone whatever the action
            // does next.
            DropdownMenuItem(text = { Text("选择") }, onClick = { menuAt = null; onSelect() })
            DropdownMenuItem(
                text = { Text("填入回测参数") },
                onClick = { menuAt = null; viewModel.fillFormFromRecord(record.id) },
            )
            // 删除 does not delete; it only raises the confirmation flag, and the dialog below does
            // the rest.
            DropdownMenuItem(text = { Text("删除") }, onClick = { menuAt = null; confirmDelete = true })
        }
    }
    // The dialog sits outside the Box and reads remembered state, so it stays up after the menu
    // has closed.
    if (confirmDelete) {
        // Only the confirm button deletes, by passing the record id to DeleteRecordRef built on
        // the view model. Dismissing or 取消 just clears the flag.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            text = { Text("删除回测记录“${record.strategyName}”？删除后无法恢复。") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; DeleteRecordRef(viewModel)(record.id) }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
        )
    }
}

/** One record: name (highlighted when [isActive]), date and total return, a check box while selecting. */
@Composable
internal fun RecordRow(
    item: BacktestRunRecord,
    isActive: Boolean,
    isSelecting: Boolean,
    isSelected: Boolean,
    selectionMode: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    onContextMenu: (Offset) -> Unit,
) {
    // The tracker is rebuilt only when a different `onContextMenu` instance arrives. Because
    // `pointerInput` is keyed on the tracker, its loop restarts with the new one.
    val tracker = remember(onContextMenu) { DragStartContextTracker(onContextMenu) }
    Column {
        // A tap opens the record. Alongside that, the pointer loop keeps handing each event scope
        // to the tracker for as long as the row is composed.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onOpen)
                .pointerInput(tracker) { while (true) awaitPointerEventScope { with(tracker) { track() } } }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check box appears when either flag is set. Toggling it ignores the new value the
            // Checkbox reports and just calls `onToggle`.
            if (isSelecting || selectionMode) Checkbox(isSelected, { onToggle() })
            // Weight 1 gives the texts all the width the check box leaves, so a long name
            // ellipsizes instead of wrapping.
            Column(Modifier.weight(1f)) {
                Text(
                    item.strategyName,
                    color = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The first 16 characters of an ISO timestamp `yyyy-MM-ddTHH:mm:ss…` become
                // `yyyy-MM-dd HH:mm`. A shorter string is kept whole.
                Text(
                    "${item.createdAt.take(16).replace('T', ' ')}  ${formatPercent(item.result.summary.totalReturn)}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Each row ends with its own divider, so the last record has one too.
        HorizontalDivider()
    }
}
