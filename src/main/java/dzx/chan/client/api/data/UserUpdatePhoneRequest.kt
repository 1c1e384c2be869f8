/*
 * Serializable payload holding one phone string, marked stable for Compose recomposition.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class UserUpdatePhoneRequest(
    val phone: String
)
