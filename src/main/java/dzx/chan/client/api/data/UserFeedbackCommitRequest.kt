/*
 * Serializable request carrying feedback text; content has no default, so it is required.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class UserFeedbackCommitRequest(
    val content: String,
)
