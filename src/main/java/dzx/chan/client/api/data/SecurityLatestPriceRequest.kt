/*
 * Carries a security code and its SecurityType as a serializable, Compose-stable value.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import dzx.chan.client.enum.SecurityType
import kotlinx.serialization.Serializable

@Stable
@Serializable
data class SecurityLatestPriceRequest(
    val code: String,
    val type: SecurityType,
)
