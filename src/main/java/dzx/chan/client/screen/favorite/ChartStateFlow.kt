package dzx.chan.client.screen.favorite

import app.chan.client.chart.model.StandardChartState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把图表 `StandardChartState` 映射成 [FavoriteMarketFacts]。
 *
 * - 保留 `marketDataStatus` 原始类型。
 * - 仅在 `!isLoading` 时取最后一根 K 线 `time` 作为 `Snapshot`。
 */
internal class ChartStateFlow(
    private val source: Flow<StandardChartState>,
) : Flow<FavoriteMarketFacts> {
    /**
     * Each collect starts its own collection of source and maps every state in order, dropping
     * none.
     */
    override suspend fun collect(collector: FlowCollector<FavoriteMarketFacts>) {
        source.collect(ChartStateMapCollector(collector))
    }
}
