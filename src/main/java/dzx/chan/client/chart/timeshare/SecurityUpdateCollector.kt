/*
 * Reacts to each membership emission by cancelling the binder's running load and resetting its
 * timeshare state for the shown security. It then reloads that security with a forced refresh, but
 * only while the binder is enabled.
 */
package dzx.chan.client.chart.timeshare

import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * 会员信息变化收集器
 *
 * 会员信息变化时，取消当前加载任务，重置分时状态，并在启用时强制重新加载当前证券。
 */
internal class SecurityUpdateCollector(
    private val owner: ChartBinder
) : FlowCollector<Triple<String, MemberLevel, MemberStatus>> {
    override suspend fun emit(value: Triple<String, MemberLevel, MemberStatus>) {
        handleUpdate(value)
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun handleUpdate(triple: Triple<String, MemberLevel, MemberStatus>) {
        val currentState = owner.state.value

        // With no security in the current state nothing is loaded, so the emission is ignored and
        // no counter or state changes.
        val security = currentState.security ?: return

        owner.securityJob?.cancel()

        // Incremented on every handled emission, even when the binder is disabled and no reload
        // follows.
        owner.updateCounter++

        owner._timeShareState.value = TimeShareState(security = security)

        if (owner.enabledState.value) {
            // Uses the warmup count from the state read before the reset.
            owner.loadSecurity(
                security,
                currentState.indicatorWarmupCount,
                forceRefresh = true
            )
        }
    }
}
