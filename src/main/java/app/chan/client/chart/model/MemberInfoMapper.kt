/*
 * Converts each user-info emission into an account, member level and member status triple, then
 * forwards it to the wrapped collector.
 */
package app.chan.client.chart.model

import app.chan.client.GlobalState as MemberInfo
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import kotlinx.coroutines.flow.FlowCollector

class MemberInfoMapper(
    private val collector: FlowCollector<Triple<String, MemberLevel, MemberStatus>>
) : FlowCollector<MemberInfo> {

    override suspend fun emit(value: MemberInfo) {
        collector.emit(Triple(value.account, value.memberLevel, value.memberStatus))
    }
}
