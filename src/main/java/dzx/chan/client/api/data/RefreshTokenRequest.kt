/*
 * Serializable module-internal wrapper holding one refresh token, marked @Stable for Compose.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Stable
@Serializable
internal data class RefreshTokenRequest(
    val refreshToken: String,
)
