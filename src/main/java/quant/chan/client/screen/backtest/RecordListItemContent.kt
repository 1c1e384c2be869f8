/*
 * Renders one backtest record row in a lazy list and wires it to a shared selection state.
 * Reordering is allowed only when nothing is selected and selection mode is off. While any record
 * is selected, the row's highlight and its open action both follow the selection, so tapping
 * toggles membership instead of opening the record.
 */
package quant.chan.client.screen.backtest

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dzx.chan.client.mobile.components.SelectionState

internal class RecordListItemContent(
    private val records: List<BacktestRunRecord>,
    private val selection: SelectionState,
    private val selectionMode: Boolean,
    private val onSelect: (String) -> Unit,
    private val activeId: String?,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.RecordItem(index: Int) {
        val item = records[index]
        val canReorder = !selection.hasSelection && !selectionMode
        SortableItem(
            item,
            { onSelect(item.id) },
            canReorder,
        ) { openContextMenu ->
            RecordRow(
                item = item,
                isActive = if (selection.hasSelection) {
                    (selection.selectedItems ?: emptySet()).contains(item.id)
                } else {
                    // With no selection, the highlight marks the currently active record.
                    activeId == item.id
                },
                isSelecting = selection.hasSelection,
                isSelected = (selection.selectedItems ?: emptySet()).contains(item.id),
                selectionMode = selectionMode,
                onToggle = { selection.toggle(item.id) },
                onOpen = {
                    if (selection.hasSelection) selection.toggle(item.id) else onOpen(item.id)
                },
                onContextMenu = openContextMenu,
            )
        }
    }
}
