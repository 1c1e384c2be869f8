/*
 * Turns a GlobalState flow into the triple flow that SessionChangeCollector consumes. Each collect
 * re-collects the source through SessionTripleEmitter.
 */
package dzx.chan.client.screen.favorites

import app.chan.client.GlobalState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionTripleFlow(
    private val source: Flow<GlobalState>
) : Flow<Triple<String, Long, Long>> {
    override suspend fun collect(collector: FlowCollector<Triple<String, Long, Long>>) {
        source.collect(SessionTripleEmitter(collector))
    }
}
