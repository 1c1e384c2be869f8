/*
 * Holds one period as start and end strings, serializable and stable for Compose.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class TradingTimePeriod(
    val start: String,
    val end: String,
)
