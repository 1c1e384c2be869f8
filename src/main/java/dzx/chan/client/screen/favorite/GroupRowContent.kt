/*
 * Draws one checkable row per favorite group inside a lazy list, showing the group's name and
 * member count. The selected ids and the disabling flag are MutableStates owned by the caller, so
 * each toggle writes straight into shared state. While flag is true, both the row click and the
 * checkbox are disabled.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import dzx.chan.client.api.data.FavoriteGroup
import app.chan.client.mobile.MobileCompatibleText

class GroupRowContent(
    private val groups: List<FavoriteGroup>,
    private val selectedIds: MutableState<Set<String>>,
    private val flag: MutableState<Boolean>,
) {
    /**
     * index must be a valid position in groups, or groups[index] throws.
     */
    @Composable
    fun LazyItemScope.renderGroup(index: Int) {
        // Adds or removes this group's id from the selection
        val toggle =
            remember(selectedIds, groups[index]) {
                {
                    val id = groups[index].id
                    // Assigns a new set instead of mutating, so the state write triggers
                    // recomposition.
                    selectedIds.value = if (id in selectedIds.value) selectedIds.value - id else selectedIds.value + id
                }
            }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(enabled = !flag.value, onClick = toggle),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = groups[index].id in selectedIds.value,
                onCheckedChange = remember(toggle) { { _: Boolean -> toggle() } },
                enabled = !flag.value,
            )
            MobileCompatibleText(groups[index].name, Modifier.weight(1f))
            // A group with 3 members shows as "3 只".
            MobileCompatibleText("${groups[index].members.size} 只", style = MaterialTheme.typography.labelSmall)
        }
    }
}
