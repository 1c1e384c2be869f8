/*
 * Each collect call collects the upstream anew through a TripleMapCollector, so every GlobalState
 * emission reaches the downstream collector as exactly one triple, with no filtering or
 * deduplication.
 */
package dzx.chan.client.chart.timeshare

import app.chan.client.GlobalState
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 映射Flow
 *
 * 将上游状态映射为 (账号, 会员等级, 会员状态) 三元组。
 */
class TripleMapFlow(
    private val upstream: Flow<GlobalState>
) : Flow<Triple<String, MemberLevel, MemberStatus>> {
    override suspend fun collect(collector: FlowCollector<Triple<String, MemberLevel, MemberStatus>>) {
        upstream.collect(
            TripleMapCollector(collector)
        )
    }
}
