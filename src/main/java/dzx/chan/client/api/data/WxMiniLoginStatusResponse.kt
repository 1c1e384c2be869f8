/*
 * Serializable login-status payload: a missing message decodes as empty and a missing token as
 * null.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Serializable
@Immutable
data class WxMiniLoginStatusResponse(
    val status: String,
    val message: String = "",
    val token: Token? = null,
)
