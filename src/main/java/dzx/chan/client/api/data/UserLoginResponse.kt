/*
 * Wraps the token from a login result as a serializable value that Compose treats as stable.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class UserLoginResponse(
    val token: Token
)
