/*
 * Serializable, Compose-stable price figures; each field falls back to 0.0 when missing from
 * decoded input.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Stable
@Serializable
data class SecurityLatestPriceResponse(
    val latestPrice: Double = 0.0,
    val change: Double = 0.0,
    val pctChg: Double = 0.0,
)
