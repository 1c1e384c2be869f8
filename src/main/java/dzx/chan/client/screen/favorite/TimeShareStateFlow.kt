/*
 * Wraps a time-share state flow so that each collection feeds it through
 * TimeShareStateMapCollector, emitting one facts value per state.
 */
package dzx.chan.client.screen.favorite

import dzx.chan.client.chart.timeshare.TimeShareState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把分时 `TimeShareState` 映射成 [FavoriteMarketFacts]，行情数据状态取自其 `snapshot`。
 */
internal class TimeShareStateFlow(
    private val source: Flow<TimeShareState>,
) : Flow<FavoriteMarketFacts> {
    override suspend fun collect(collector: FlowCollector<FavoriteMarketFacts>) {
        // Each collect call collects the source again.
        source.collect(TimeShareStateMapCollector(collector))
    }
}
