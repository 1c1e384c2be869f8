/*
 * Immutable holder of everything the time-share view needs, from the server snapshot and built
 * points to the live quote and loading status; the defaults describe an empty state with nothing
 * loading.
 */
package dzx.chan.client.chart.timeshare

import androidx.compose.runtime.Stable

import dzx.chan.client.api.data.TimeShareSnapshotResponse
import app.chan.client.chart.model.MarketData
import dzx.chan.client.model.QuoteData
import dzx.chan.client.model.Security

import kotlinx.datetime.LocalDateTime

@Stable
data class TimeShareState(
    val security: Security? = null,
    val snapshot: TimeShareSnapshotResponse? = null,
    val points: List<TimeSharePoint> = emptyList(),
    val markets: List<MarketData>  = emptyList(),
    val indicatorWarmupMarkets: List<MarketData> = emptyList(),
    val indicatorWarmupCount: Int = 0,
    val latestQuote: QuoteData? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val snapshotCheckedAt: LocalDateTime? = null,
)
