/*
 * Adapts a collector of member level and status pairs so that it accepts GlobalState, emitting one
 * pair per incoming state.
 */
package dzx.chan.client.screen.favorites

import app.chan.client.GlobalState
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import kotlinx.coroutines.flow.FlowCollector

internal class PairEmitter(
    private val collector: FlowCollector<Pair<MemberLevel, MemberStatus>>
) : FlowCollector<GlobalState> {
    override suspend fun emit(value: GlobalState) {
        collector.emit(value.memberLevel to value.memberStatus)
    }
}
