/*
 * Immutable value grouping one favorite's market context with a loading flag and a status
 * snapshot; every field has a default, so an empty instance needs no arguments.
 */
package dzx.chan.client.screen.favorite

import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.model.MarketDataStatus
import dzx.chan.client.model.Security

data class FavoriteMarketFacts(
    val security: Security? = null,
    val freq: KlineFreq = KlineFreq.NONE,
    val adjustment: AdjustmentType = AdjustmentType.NONE,
    val latestTime: String? = null,
    val isLoading: Boolean = false,
    val snapshot: MarketDataStatus = MarketDataStatus(),
)
