/*
 * Serializable immutable value; challengeId has no default, so decoding requires it.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Serializable
@Immutable
data class WxMiniLoginChallengeRequest(
    val challengeId: String
)
