/*
 * Presents a GlobalState flow as a flow of member level and status pairs. Each collect starts a
 * new collection of the source through PairEmitter.
 */
package dzx.chan.client.screen.favorites

import app.chan.client.GlobalState
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PairFlowMapper(
    private val source: Flow<GlobalState>
) : Flow<Pair<MemberLevel, MemberStatus>> {
    override suspend fun collect(collector: FlowCollector<Pair<MemberLevel, MemberStatus>>) {
        source.collect(PairEmitter(collector))
    }
}
