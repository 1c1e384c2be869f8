package dzx.chan.client.mobile.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Manages multi-selection state for a list of items keyed by [String].
 *
 * - `null` means selection mode is **inactive** (not started).
 * - `emptySet()` means selection mode is **active** but nothing is selected.
 * - A non-empty set means those items are selected.
 *
 * [toggle] activates selection mode if needed and toggles one item.
 * [toggleAll] select-all / deselect-all using the provided set of all keys.
 * [updateSelection] prunes stale keys after a list change.
 * [setEmpty] enters selection mode with nothing selected; [reset] exits selection mode.
 */
@Stable
internal class SelectionState {
    private var _selectedItems by mutableStateOf<Set<String>?>(null)
    val selectedItems: Set<String>? get() = _selectedItems

    /**
     * True even when the set is empty.
     */
    val hasSelection: Boolean get() = _selectedItems != null

    fun setEmpty() {
        _selectedItems = emptySet()
    }

    fun reset() {
        _selectedItems = null
    }

    fun toggle(key: String) {
        val current = _selectedItems ?: emptySet()
        _selectedItems = if (key in current) current - key else current + key
    }

    fun isAllSelected(allKeys: Set<String>): Boolean {
        // An empty key set never counts as fully selected. So toggleAll on an empty list sets an
        // active empty selection.
        if (allKeys.isEmpty()) return false
        val current = _selectedItems ?: emptySet()
        return current.containsAll(allKeys)
    }

    fun toggleAll(allKeys: Set<String>) {
        // Replaces the selection with exactly allKeys, dropping keys outside it. Calling it again
        // clears to an empty set.
        _selectedItems = if (isAllSelected(allKeys)) emptySet() else allKeys
    }

    /**
     * Keeps only selected keys that are in [visibleKeys] and not in [excludedKeys],
     * and resets selection state to `null` when nothing remains.
     */
    fun updateSelection(excludedKeys: Set<String>, visibleKeys: Set<String>) {
        val current = _selectedItems ?: emptySet()
        // Example: current {a,b,c}, visible {a,b}, excluded {b} gives {a}.
        val pruned = (current intersect visibleKeys) - excludedKeys
        // Pruning down to nothing exits selection mode (null). Toggling off the last key instead
        // keeps an active empty set.
        _selectedItems = pruned.takeIf { it.isNotEmpty() }
    }
}
