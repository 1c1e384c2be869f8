/*
 * Turns a GlobalState flow into a flow of account and accountEpoch pairs.
 */
package dzx.chan.client.userinfo

import app.chan.client.GlobalState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccountPairFlow(
    private val flow: Flow<GlobalState>
) : Flow<Pair<String?, Long>> {
    override suspend fun collect(collector: FlowCollector<Pair<String?, Long>>) {
        // Each collect call starts its own collection of the upstream flow.
        flow.collect(PairMappingCollector(collector))
    }
}
