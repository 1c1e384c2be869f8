/*
 * Serializable, Compose-stable request body whose only field is the terminal.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class WxLoginCreateRequest(
    val terminal: UserTerminal,
)
