/*
 * Draws one row of the favorite group list. The row shows the group's name and member count, two
 * buttons that move the group up or down, and two more buttons. The up and down buttons hand the
 * group's position in allGroups to MoveGroupAction, together with the shared busy flag, scope and
 * runAction. The other two buttons write the group into the selection and editing states that the
 * class receives. Every button is disabled while busy is true.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.api.data.FavoriteGroup
import dzx.chan.client.api.data.FavoriteItem
import dzx.chan.client.screen.favorites.FavoriteGroupSession
import dzx.chan.client.screen.favorites.securityKey
import kotlinx.coroutines.CoroutineScope

class FavoriteGroupItemContent(
    private val groups: List<FavoriteGroup>,
    private val allGroups: List<FavoriteGroup>,
    private val items: List<FavoriteItem>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val runAction: suspend (FavoriteGroupSession, List<FavoriteGroup>) -> Boolean,
    private val session: FavoriteGroupSession,
    private val selectedGroupState: MutableState<FavoriteGroup?>,
    private val selectedNameState: MutableState<String>,
    private val editingGroupState: MutableState<FavoriteGroup?>,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // index addresses groups, which may differ from allGroups, so the row's position for
        // moving is looked up separately below.
        val group = groups[index]
        val actualIndex = allGroups.indexOf(group)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Counts the items whose securityKey is in the group's members; an empty items list
            // gives 0.
            val count = items.count { group.members.contains(securityKey(it.security)) }
            MobileCompatibleText(
                text = "${group.name} · $count",
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // delta -1 is up and 1 is down. With 3 groups and actualIndex 0, up is disabled
            // because -1 is outside 0..2, and down is enabled.
            listOf(-1 to "↑", 1 to "↓").forEach { (delta, label) ->
                val enabled = !busy.value && actualIndex + delta in allGroups.indices
                // The qualified scope is the class's CoroutineScope, because Item's LazyItemScope
                // parameter shadows the field name.
                TextButton(
                    onClick = MoveGroupAction(allGroups, actualIndex, delta, group, session, this@FavoriteGroupItemContent.scope, busy, runAction),
                    modifier = Modifier.width(30.dp),
                    enabled = enabled,
                    contentPadding = PaddingValues(0.dp),
                ) { with(GroupTitleRow(label)) { Content() } }
            }
            // Passes the group plus the selected-group and name states to SelectGroupAction. Its
            // content comes from getRenameLambda.
            TextButton(
                onClick = SelectGroupAction(group, selectedGroupState, selectedNameState),
                enabled = !busy.value,
                contentPadding = PaddingValues(horizontal = 4.dp),
                content = FavoriteGroupControlsComposables.getRenameLambda(),
            )
            // Hands the group and editingGroupState to SelectGroupAction2. Its content comes from
            // getDeleteLambda.
            TextButton(
                onClick = SelectGroupAction2(group, editingGroupState),
                enabled = !busy.value,
                contentPadding = PaddingValues(horizontal = 4.dp),
                content = FavoriteGroupControlsComposables.getDeleteLambda(),
            )
        }
    }
}
