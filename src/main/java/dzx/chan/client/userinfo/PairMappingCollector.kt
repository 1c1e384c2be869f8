/*
 * AccountPairFlow passes this collector upstream, and it turns each GlobalState into a pair for
 * the wrapped collector.
 */
package dzx.chan.client.userinfo

import app.chan.client.GlobalState
import kotlinx.coroutines.flow.FlowCollector

internal class PairMappingCollector(
    private val collector: FlowCollector<Pair<String?, Long>>
) : FlowCollector<GlobalState> {
    override suspend fun emit(value: GlobalState) {
        // Equal pairs in a row are still emitted, because nothing here removes repeats.
        collector.emit(value.account to value.accountEpoch)
    }
}
