/*
 * Actions a favorites list can request: a batch over securities, group management, or member
 * editing in one of two modes. Batch and Members carry a group-session snapshot.
 */
package dzx.chan.client.screen.favorite

import dzx.chan.client.model.Security
import dzx.chan.client.screen.favorites.FavoriteGroupSession

sealed interface ListAction {
    data class Batch(
        val securities: List<Security>,
        val snapshot: FavoriteGroupSession,
    ) : ListAction

    data object Manage : ListAction

    data class Members(
        val securities: List<Security>,
        val snapshot: FavoriteGroupSession,
        val mode: SelectMode,
    ) : ListAction

    enum class SelectMode {
        SET,
        NEW_FAVORITE,
    }
}
