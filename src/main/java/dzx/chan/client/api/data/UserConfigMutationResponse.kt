/*
 * Deserialized mutation result: a missing config stays null and a missing revision becomes 0.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class UserConfigMutationResponse(
    val config: String? = null,
    val revision: Long = 0L,
)
