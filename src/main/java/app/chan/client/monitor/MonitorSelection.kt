/*
 * Process-wide list of selected item strings, exposed read-only as a StateFlow whose list is
 * replaced by add, remove and clear.
 */
package app.chan.client.monitor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object MonitorSelection {
    private val selectedItemsState = MutableStateFlow<List<String>>(emptyList())
    val selectedItems: StateFlow<List<String>> = selectedItemsState.asStateFlow()

    fun addSelectedItem(item: String) {
        // The contains check skips duplicates, so each item appears once, in insertion order.
        selectedItemsState.update { current ->
            if (current.contains(item)) current else current + item
        }
    }

    fun removeSelectedItem(item: String) {
        selectedItemsState.update { current ->
            current - item
        }
    }

    fun clearSelectedItems() {
        selectedItemsState.value = emptyList()
    }
}
