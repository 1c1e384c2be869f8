/*
 * Toggles the group's id in the shared selected set. A new set is assigned each time, so the state
 * holder sees a changed value.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.MutableState
import dzx.chan.client.api.data.FavoriteGroup

private class ToggleGroupSelection(
    private val group: FavoriteGroup,
    private val selected: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        selected.value = if (selected.value.contains(group.id)) selected.value - group.id else selected.value + group.id
    }
}
