/*
 * Actions the interval nesting chart can send: change adjustment, frequency, layout window or
 * selected index, reset, load market data for an index, or dismiss.
 */
package app.chan.client.chart.model

import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.enum.LayoutWindowType
import dzx.chan.client.model.Security

sealed class IntervalNestingChartAction {
    data class ChangeAdjustmentType(val adjustmentType: AdjustmentType) : IntervalNestingChartAction()
    /**
     * klineFreq is a var, so changing it after construction also changes equals and hashCode.
     */
    data class ChangeKlineFreq(var klineFreq: KlineFreq) : IntervalNestingChartAction()
    data class ChangeLayoutWindowType(val type: LayoutWindowType) : IntervalNestingChartAction()
    data class ChangeSelected(val index: Int) : IntervalNestingChartAction()
    object Reset : IntervalNestingChartAction()
    /**
     * Pairs a chart index with the security and request to load for it.
     */
    data class LoadMarketData(
        val index: Int,
        val security: Security,
        val klineRequest: KlineRequest,
        val forceRequestKlineFreq: Boolean,
    ) : IntervalNestingChartAction()

    object Dismissed : IntervalNestingChartAction()
}
