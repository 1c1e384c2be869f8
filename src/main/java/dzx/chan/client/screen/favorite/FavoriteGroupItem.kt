/*
 * Draws one lazy-list row for a favorite group, with a tri-state checkbox showing whether the
 * items in allIds belong to that group. The base state comes from comparing the group's count with
 * the size of allIds. A user override in the shared selection map replaces that base state.
 * Clicking hands both states to ToggleGroupAction, which edits the map. The summary text shows a
 * pending membership change first, and locked disables the whole row.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.triStateToggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import dzx.chan.client.api.data.FavoriteGroup
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.screen.favorites.FavoriteGroupMembershipChange

class FavoriteGroupItem(
    private val groups: List<FavoriteGroup>,
    private val counts: Map<String, Int>,
    private val allIds: Set<String>,
    private val changes: Map<String, FavoriteGroupMembershipChange>,
    private val locked: Boolean,
    private val selection: MutableState<Map<String, Boolean>>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val group = groups[index]
        // getValue throws if counts has no entry for the group id, so counts must cover every
        // group.
        val count = counts.getValue(group.id)
        // With 3 items in allIds, a count of 0 gives Off, 3 gives On and 2 gives Indeterminate. An
        // empty allIds with count 0 hits the first branch, giving Off.
        val base = when (count) {
            0 -> ToggleableState.Off
            allIds.size -> ToggleableState.On
            else -> ToggleableState.Indeterminate
        }
        val override = selection.value[group.id]
        // ToggleableState(Boolean) maps only to On or Off, so an override never produces
        // Indeterminate.
        val effective = if (override == null) base else ToggleableState(override)
        val change = changes[group.id]
        val summary = when {
            // Added entries win; a change with an empty added list reports its removed count
            // instead.
            change?.added?.isNotEmpty() == true -> "加入 ${change.added.size} 只"
            change != null -> "移出 ${change.removed.size} 只"
            base == ToggleableState.On -> "全部已加入"
            base == ToggleableState.Off -> "未加入"
            else -> "部分已加入 $count/${allIds.size} 只"
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .triStateToggleable(
                    state = effective,
                    onClick = remember(effective, base, selection, group) {
                        ToggleGroupAction(effective, base, group, selection)
                    },
                    enabled = !locked,
                    role = Role.Checkbox
                )
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox has no click handler of its own; taps are handled by the row's
            // toggleable modifier.
            TriStateCheckbox(effective, null, enabled = !locked)
            MobileCompatibleText(group.name, modifier = Modifier.weight(1f))
            MobileCompatibleText(summary, style = MaterialTheme.typography.labelSmall)
        }
    }
}
