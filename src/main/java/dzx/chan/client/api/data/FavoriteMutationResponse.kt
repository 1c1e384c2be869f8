/*
 * Holds the result of a favorite change; missing JSON keys leave item and groups null and revision
 * zero.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class FavoriteMutationResponse(
    val item: FavoriteItem? = null,
    val revision: Long = 0,
    val groups: List<FavoriteGroup>? = null
)
