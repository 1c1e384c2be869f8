/*
 * Exposes a flow of user info as (account, level, status) triples by wrapping each downstream
 * collector in MemberInfoMapper.
 */
package app.chan.client.chart.model

import app.chan.client.GlobalState as MemberInfo
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 把用户信息流映射为 (account, memberLevel, memberStatus) 三元组 */
class MemberInfoFlow(
    private val flow: Flow<MemberInfo>
) : Flow<Triple<String, MemberLevel, MemberStatus>> {

    override suspend fun collect(collector: FlowCollector<Triple<String, MemberLevel, MemberStatus>>) {
        // Each collect starts a fresh collection of the upstream flow.
        flow.collect(MemberInfoMapper(collector))
    }
}
