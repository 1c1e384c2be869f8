/*
 * Request body carrying config text; when sections is omitted, it defaults to every
 * UserConfigSection entry.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class UserConfigSaveRequest(
    val config: String,
    val sections: Set<UserConfigSection> = UserConfigSection.entries.toSet(),
)
