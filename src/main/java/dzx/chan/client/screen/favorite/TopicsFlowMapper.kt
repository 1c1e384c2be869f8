/*
 * Turns each FavoriteListCmpState from the source into its quote topic set and emits one set per
 * state in order, so repeated identical sets still reach the collector.
 */
package dzx.chan.client.screen.favorite

import dzx.chan.client.screen.favorites.FavoriteListCmpState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TopicsFlowMapper(private val source: Flow<FavoriteListCmpState>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect { state ->
            collector.emit(state.collectSubscribeQuoteTopics())
        }
    }

}
