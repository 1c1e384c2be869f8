/*
 * Works out a group's next checkbox state on click and records it as a per-group override in the
 * shared selection map. The override is dropped when it matches the computed parent state.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.MutableState
import androidx.compose.ui.state.ToggleableState
import dzx.chan.client.api.data.FavoriteGroup

internal class ToggleGroupAction(
    private val current: ToggleableState,
    private val parent: ToggleableState,
    private val group: FavoriteGroup,
    private val selection: MutableState<Map<String, Boolean>>
) : () -> Unit {
    override fun invoke() {
        val next = when (current) {
            // Off moves to Indeterminate only when the computed state is Indeterminate, so a
            // partial group cycles Indeterminate, On, Off, then back to no override.
            ToggleableState.Off -> if (parent == ToggleableState.Indeterminate) parent else ToggleableState.On
            ToggleableState.On -> ToggleableState.Off
            ToggleableState.Indeterminate -> ToggleableState.On
        }
        // An override equal to the computed state is dropped instead of stored
        selection.value = if (next == parent) selection.value - group.id else selection.value + (group.id to (next == ToggleableState.On))
    }
}
