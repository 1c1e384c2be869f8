/*
 * Routes events from a flow to the chart panes of the interval-nesting layout. emit branches on
 * the runtime type of each value. Market-data notices, adjustment types and kline frequencies
 * become ChartAction intents on the ChartViewModel panes. Dismissed refreshes the shared view
 * models, and Reset calls resetPanes. Layout and both chart configs are read from State at each
 * event, so every action uses the current values.
 */
package chan.client.chart

import androidx.compose.runtime.State
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.model.ChartAction
import app.chan.client.chart.model.ChartSharedAction
import app.chan.client.chart.model.IntervalNestingChartAction
import app.chan.client.chart.model.ChartMouseViewModel
import app.chan.client.chart.model.ChartSharedViewModel
import app.chan.client.chart.model.ChartViewModel
import app.chan.client.chart.model.IntervalNestingChartState
import app.chan.client.chart.model.IntervalNestingChartViewModel
import app.chan.client.chart.model.LoadMarketDataNotice
import app.chan.client.chart.model.NestingTimeParam
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.enum.LayoutWindowType
import dzx.chan.client.api.data.KlineRequest
import kotlinx.coroutines.flow.FlowCollector

internal class IntervalNestingEventCollector<T>(
    private val panes: List<ChartViewModel>,
    private val intervalNestingViewModel: IntervalNestingChartViewModel,
    private val sharedViewModels: List<ChartSharedViewModel>,
    private val layoutState: State<IntervalNestingChartState>,
    private val primaryConfig: State<PrimaryChartConfig>,
    private val secondaryConfig: State<SecondaryChartConfig>,
    private val mouseViewModels: List<ChartMouseViewModel>,
    private val onNestingsChanged: (List<NestingTimeParam>) -> Unit,
) : FlowCollector<Any> {

    override suspend fun emit(value: Any) {
        when (value) {
            is LoadMarketDataNotice -> {
                // An index of -1 targets every pane of the current layout. Any other index loads
                // only that pane.
                if (value.index == -1) {
                    // This runs in T3B3 when pane 0 has no frequency (KlineFreq.NONE) and the
                    // notice does not force one. In that case the layout flag is consumed once,
                    // before any pane is loaded.
                    if (layoutState.value.layoutWindowType == LayoutWindowType.T3B3 && panes[0].currentKlineFreq() == KlineFreq.NONE && !value.forceRequestKlineFreq) {
                        intervalNestingViewModel.consumeLayoutFlag()
                    }
                    // The current layout's paneNum decides how many panes are loaded, so panes
                    // must hold at least that many entries.
                    repeat(layoutState.value.layoutWindowType.paneNum) {index ->

                        val intent =
                            if (layoutState.value.layoutWindowType == LayoutWindowType.T3B3 && panes[index].currentKlineFreq() == KlineFreq.NONE && !value.forceRequestKlineFreq) {
                                buildIntervalIntent(index, value.security, value.klineRequest, primaryConfig.value, secondaryConfig.value)
                            }else {
                                ChartAction.LoadMarketData(
                                    value.security,
                                    value.klineRequest,
                                    primaryConfig.value,
                                    secondaryConfig.value,
                                    forceRequestKlineFreq = value.forceRequestKlineFreq
                                )
                            }
                        panes[index].handleAction(intent)
                    }
                } else {
                    val index = value.index
                    panes[index].handleAction(
                        ChartAction.LoadMarketData(
                            value.security,
                            value.klineRequest,
                            primaryConfig.value,
                            secondaryConfig.value,
                            forceRequestKlineFreq = value.forceRequestKlineFreq
                        )
                    )
                }
            }

            is AdjustmentType -> {
                // The adjustment type is applied to every pane of the layout, not just the
                // selected one.
                repeat(layoutState.value.layoutWindowType.paneNum) {
                    panes[it].handleAction(ChartAction.ChangeAdjustmentType(value))
                }
            }

            is KlineFreq -> {
                val selectedIndex = layoutState.value.currentSelectedIndex
                // A pane with no frequency yet is initialised with InitMarketData instead. It uses
                // pane 0's security and adjustment type plus the chosen frequency. If pane 0 has
                // no security, nothing happens.
                if (panes[selectedIndex].currentKlineFreq() == KlineFreq.NONE) {
                    val security = panes[0].currentSecurity()
                    security?.let {
                        val request = KlineRequest(
                            code = it.code,
                            type = it.type,
                            freq = value,
                            adjustmentType = panes[0].currentAdjustmentType()
                        )
                        panes[selectedIndex].handleAction(
                            ChartAction.InitMarketData(
                                it,
                                request,
                                primaryConfig.value,
                                secondaryConfig.value
                            )
                        )
                    }
                } else {
                    // A pane that already has a frequency simply switches to the new one.
                    panes[selectedIndex].handleAction(ChartAction.ChangeKlineFreq(value))
                }
            }

            is IntervalNestingChartAction.Dismissed -> repeat(layoutState.value.layoutWindowType.paneNum) {
                sharedViewModels[it].onAction(ChartSharedAction.Refresh)
            }

            is IntervalNestingChartAction.Reset -> resetPanes(sharedViewModels = sharedViewModels, mouseViewModels = mouseViewModels, onReset = onNestingsChanged, layoutState = layoutState)
            else -> {}
        }
    }
}
