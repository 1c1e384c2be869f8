package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * 交易日历
 *
 */
@Serializable
@Stable
data class TradingCalendarRequest(
    val year: Int
)
