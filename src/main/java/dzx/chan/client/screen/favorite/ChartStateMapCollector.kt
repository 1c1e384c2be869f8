/*
 * Maps each chart state, one to one, into favorite-market facts for the downstream collector,
 * passing security, frequency, adjustment and data status through unchanged.
 */
package dzx.chan.client.screen.favorite

import app.chan.client.chart.model.StandardChartState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把图表 `StandardChartState` 映射成 [FavoriteMarketFacts]。
 *
 * - 保留 `marketDataStatus` 原始类型。
 * - 仅在 `!isLoading` 时取最后一根 K 线 `time` 作为 `Snapshot`。
 */
internal class ChartStateMapCollector(
    private val collector: FlowCollector<FavoriteMarketFacts>,
) : FlowCollector<StandardChartState> {
    override suspend fun emit(value: StandardChartState) {
        // While loading, latestTime stays null even if candles exist; once loaded, an empty candle
        // list also gives null.
        val snapshotTime = if (!value.isLoading) {
            value.markets.lastOrNull()?.time
        } else {
            null
        }
        val facts = FavoriteMarketFacts(
            security = value.security,
            freq = value.klineFreq,
            adjustment = value.adjustmentType,
            latestTime = snapshotTime,
            isLoading = value.isLoading,
            snapshot = value.marketDataStatus,
        )
        collector.emit(facts)
    }
}
