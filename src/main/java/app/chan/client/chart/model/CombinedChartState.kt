/*
 * Immutable snapshot of the combined chart screen: loading flag, optional message, adjustment and
 * frequency choices, selected security with its market data and chan result.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.model.Security

/**
 * Defaults describe an empty screen: no security, no markets, DAY frequency, QFQ adjustment.
 */
@Stable
data class CombinedChartState(
    val isLoading: Boolean = false,
    val msg: String? = null,
    val adjustmentType: AdjustmentType = AdjustmentType.QFQ,
    val klineFreq: KlineFreq = KlineFreq.DAY,
    val security: Security? = null,
    val markets: List<MarketData> = emptyList(),
    val chan: Chan = Chan(),
    val isLeftCollapsed: Boolean = false,
    val addedToFavorites: Boolean = false,
)
