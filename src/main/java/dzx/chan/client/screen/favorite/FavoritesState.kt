/*
 * Holds Compose-observable state for a favorites list: the query, the chosen group and tag,
 * selection mode and the set of selected ids. Only pendingAction can be set from outside. Every
 * other property changes through methods that clear the selected ids whenever the filter or mode
 * changes. filterItems passes all current filters to a shared helper.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import dzx.chan.client.api.data.FavoriteGroup
import dzx.chan.client.api.data.FavoriteItem
import dzx.chan.client.screen.favorites.filterItems
import dzx.chan.client.screen.favorites.securityKey

class FavoritesState(
    private val _query: MutableState<String> = mutableStateOf("all"),
) {
    var query: String by _query
        private set

    private val _selectedGroup: MutableState<String?> = mutableStateOf(null)
    var selectedGroup: String? by _selectedGroup
        private set

    private val _selectedTag: MutableState<String?> = mutableStateOf(null)
    var selectedTag: String? by _selectedTag
        private set

    private val _selectionMode: MutableState<Boolean> = mutableStateOf(false)
    var isSelectionMode: Boolean by _selectionMode
        private set

    private val _selectedIds: MutableState<Set<String>> = mutableStateOf(emptySet())
    var selectedIds: Set<String> by _selectedIds
        private set

    private val _pendingAction: MutableState<ListAction?> = mutableStateOf(null)
    /**
     * Publicly writable, so callers can post an action and clear it again directly.
     */
    var pendingAction: ListAction? by _pendingAction

    fun filterItems(
        items: List<FavoriteItem>,
        groups: List<FavoriteGroup>,
    ): List<FavoriteItem> = filterItems(items, groups, query, selectedGroup, selectedTag)

    fun search(value: String) {
        query = value
        // A new query also drops the group, the tag and the selected ids.
        selectGroup(null, null)
    }

    fun selectGroup(
        group: String?,
        tag: String?,
    ) {
        selectedGroup = group
        selectedTag = tag
        // Clearing here means no selection carries over to a different group or tag filter.
        selectedIds = emptySet()
    }

    fun validateGroup(groups: List<FavoriteGroup>?) {
        // "all" and "ungrouped" are fixed queries that need no matching group, and a null list
        // skips the check. For example, query "g1" with no group of id "g1" falls back to "all".
        if (query != "all" && query != "ungrouped" && groups != null) {
            if (groups.none { it.id == query }) {
                search("all")
            }
        }
    }

    fun toggleSelectionMode() {
        isSelectionMode = !isSelectionMode
        // Both entering and leaving selection mode start from an empty selection.
        selectedIds = emptySet()
    }

    fun toggleId(id: String) {
        selectedIds =
            if (id in selectedIds) {
                selectedIds - id
            } else {
                selectedIds + id
            }
    }

    fun selectItems(items: List<FavoriteItem>) {
        // Replaces the whole selection with keys derived from each item's security, kept in list
        // order.
        selectedIds = items.mapTo(LinkedHashSet(), { securityKey(it.security) })
    }
}
