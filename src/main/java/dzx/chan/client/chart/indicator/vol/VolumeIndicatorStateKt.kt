/*
 * Creates a VolumeIndicatorState that survives recomposition.
 */
package dzx.chan.client.chart.indicator.vol

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.model.MarketData
import dzx.chan.client.enum.SecurityType

@Composable
fun rememberVolumeIndicatorState(
    securityType: SecurityType,
    klineFreq: KlineFreq = KlineFreq.NONE,
    markets: List<MarketData> = emptyList(),
    warmupMarkets: List<MarketData> = emptyList()
): VolumeIndicatorState = remember(securityType, klineFreq, markets, warmupMarkets) {
    // Any change in the four keys builds a fresh state, which also drops its volume-range and
    // moving-average caches.
    VolumeIndicatorState(securityType, klineFreq, markets, warmupMarkets)
}
