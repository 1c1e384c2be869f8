/*
 * Serializable, immutable response holding a challenge identifier and its expiry in seconds.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Immutable
@Serializable
data class WxMiniLoginCreateResponse(
    val challengeId: String,
    val expireSeconds: Int,
)
