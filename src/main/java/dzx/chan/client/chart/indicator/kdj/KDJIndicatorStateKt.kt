/*
 * Keeps one KDJIndicatorState per composition, so its lazily computed KDJ values and Y-range cache
 * are reused across recompositions.
 */
package dzx.chan.client.chart.indicator.kdj

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.chan.client.chart.model.MarketData

/**
 * 创建并记住 KDJ 指标状态
 * @param markets 市场数据列表
 */
@Composable
fun rememberKDJIndicatorState(
    markets: List<MarketData> = emptyList(),
    warmupMarkets: List<MarketData> = emptyList(),
    rsvPeriod: Int = 9,
    kPeriod: Int = 3,
    dPeriod: Int = 3
): KDJIndicatorState {
    // A change in any key, compared by equals, builds a fresh state and drops the old cache.
    return remember(markets, warmupMarkets, rsvPeriod, kPeriod, dPeriod) {
        KDJIndicatorState(markets, warmupMarkets, rsvPeriod, kPeriod, dPeriod)
    }
}
