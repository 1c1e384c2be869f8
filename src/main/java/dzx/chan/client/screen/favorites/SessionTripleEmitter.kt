/*
 * Forwards each GlobalState to the wrapped collector as a triple of account, account epoch and
 * favorite revision, in that order.
 */
package dzx.chan.client.screen.favorites

import app.chan.client.GlobalState
import kotlinx.coroutines.flow.FlowCollector

internal class SessionTripleEmitter(
    private val collector: FlowCollector<Triple<String, Long, Long>>
) : FlowCollector<GlobalState> {
    override suspend fun emit(value: GlobalState) {
        collector.emit(Triple(value.account, value.accountEpoch, value.favoriteRevision))
    }
}
