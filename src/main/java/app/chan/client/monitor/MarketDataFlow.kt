/*
 * Maps each chart state to its markets, without filtering or deduplicating.
 */
package app.chan.client.monitor

import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MarketData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the market list of every chart state the source produces.
class MarketDataFlow(
    private val source: Flow<ChartSharedState>
) : Flow<List<MarketData>> {
    /**
     * Each collect call starts its own collection of the source.
     */
    override suspend fun collect(collector: FlowCollector<List<MarketData>>) {
        source.collect(object : FlowCollector<ChartSharedState> {
            override suspend fun emit(value: ChartSharedState) {
                // This suspends until downstream accepts, so a slow collector also slows the
                // source.
                collector.emit(value.markets)
            }
        })
    }
}
