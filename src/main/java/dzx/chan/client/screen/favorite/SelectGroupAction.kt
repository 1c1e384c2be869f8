/*
 * On invoke, stores the chosen group in selectedGroup and copies its name into the label state.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.MutableState
import dzx.chan.client.api.data.FavoriteGroup

internal class SelectGroupAction(
    private val group: FavoriteGroup,
    private val selectedGroup: MutableState<FavoriteGroup?>,
    private val label: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedGroup.value = group
        label.value = group.name
    }
}
