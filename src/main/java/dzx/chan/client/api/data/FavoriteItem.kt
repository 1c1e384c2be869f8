/*
 * Serializable, Compose-stable record pairing a Security with an added flag, false by default, and
 * a pinned flag that stays null unless set.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import dzx.chan.client.model.Security
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class FavoriteItem(
    val added: Boolean = false,
    val security: Security,
    val pinned: Boolean? = null
)
