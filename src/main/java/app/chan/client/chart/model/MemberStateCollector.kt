/*
 * Reacts to member changes by clearing the series cache and resetting confirmation data and Chan.
 * It then reapplies the current selection with the chart configs now in state.
 */
package app.chan.client.chart.model

import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class MemberStateCollector(
    private val viewModel: ChartViewModel
) : FlowCollector<Triple<String, MemberLevel, MemberStatus>> {

    override suspend fun emit(value: Triple<String, MemberLevel, MemberStatus>) {
        // The triple itself is ignored, so every emission, even a repeated one, triggers the same
        // reset.
        onMemberChanged()
    }

    fun onMemberChanged() {
        // (1) 使缓存失效
        viewModel.seriesCache.clear()

        // (2) 用当前图表配置重新 selectFrom
        val sel = viewModel.currentSel ?: return
        val state = viewModel.state.value
        // 清空确认级别数据并重置 chan
        viewModel.mutableState.update {
            it.copy(confirmationMarkets = emptyMap(), chan = Chan())
        }
        // The selection's own chart configs are replaced by the ones in the state.
        viewModel.applySelection(
            sel.copy(
                primaryChartConfig = state.primaryChartConfig,
                secondaryChartConfig = state.secondaryChartConfig
            )
        )
    }
}
