/*
 * Serializable payload holding one nickname string, marked stable for Compose recomposition.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class UserUpdateNickNameRequest(
    val nickName: String
)
