/*
 * Serializable payload naming, by id, the trade point alert to delete.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class TradePointAlertDeleteRequest(
    val alertId: String,
)
