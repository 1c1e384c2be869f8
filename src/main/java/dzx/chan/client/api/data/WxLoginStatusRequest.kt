/*
 * Serializable single-field value; sceneId has no default, so decoding requires it.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class WxLoginStatusRequest(
    val sceneId: String,
)
