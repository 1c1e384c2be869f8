/*
 * Adapts a GlobalState collector to a triple collector, emitting account, member level and member
 * status once per state, even when those values are unchanged.
 */
package dzx.chan.client.chart.timeshare

import app.chan.client.GlobalState
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * 映射收集器（用于TripleMapFlow）
 */
class TripleMapCollector(
    private val collector: FlowCollector<Triple<String, MemberLevel, MemberStatus>>
) : FlowCollector<GlobalState> {
    override suspend fun emit(value: GlobalState) {
        collector.emit(Triple(value.account, value.memberLevel, value.memberStatus))
    }
}
