/*
 * Serializable config snapshot; absent fields decode to a null config and revision zero.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class UserConfigSnapshotResponse(
    val config: String? = null,
    val revision: Long = 0L,
)
