/*
 * Moves one favorite group by an offset in a copy of the list. It then passes the reordered list
 * to launchIfIdle together with the session, loading flag and handler.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.MutableState
import dzx.chan.client.api.data.FavoriteGroup
import dzx.chan.client.screen.favorites.FavoriteGroupSession
import kotlinx.coroutines.CoroutineScope

internal class MoveGroupAction(
    private val groups: List<FavoriteGroup>,
    private val index: Int,
    private val offset: Int,
    private val group: FavoriteGroup,
    private val session: FavoriteGroupSession,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val handler: suspend (FavoriteGroupSession, List<FavoriteGroup>) -> Boolean
) : () -> Unit {
    override fun invoke() {
        val moved = groups.toMutableList()
        // Removing first shifts later items down, so index + offset addresses the shortened list.
        // For example, [A,B,C] with index 0 and offset 1 becomes [B,A,C]. A target outside
        // 0..size-1 makes add throw.
        moved.removeAt(index)
        moved.add(index + offset, group)
        scope.launchIfIdle(loading, handler, session, moved, NoOpAction)
    }
}
