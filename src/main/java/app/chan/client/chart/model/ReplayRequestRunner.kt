/*
 * Builds a chart for a local market-data request and writes it into the view model's state. Each
 * call increments versionFlow to get its own replay id. Inside calcTracker's mutex, the build is
 * abandoned with a CancellationException if a newer call has incremented it since. When point
 * overrides are present, a single-level chart is built and merged with them; otherwise a
 * multi-level chart is built. The result is tagged with the replay id before it is applied.
 */
package app.chan.client.chart.model

import app.chan.client.util.ChanUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.updateAndGet

class ReplayRequestRunner(private val viewModel: ChartViewModel, private val request: ChartAction.LoadLocalMarketData) {

    suspend operator fun invoke(){
        val replayId = viewModel.versionFlow.updateAndGet { it + 1 }
        viewModel.appliedVersion = viewModel.requestCounter.value
        // The staleness check runs only after the mutex is acquired, so a call that waited behind
        // a newer one is dropped instead of building.
        val chart = viewModel.calcTracker.withMutex {
                val calculators = this
                // A newer replay request has superseded this one
                if (replayId != viewModel.versionFlow.value) {
                    throw CancellationException("回放请求已过期")
                }
                // For example, type SH, code 600000, frequency code 1d and adjustment QFQ give the
                // key "SH:600000|1d|QFQ".
                val key = buildString {
                    append(request.security.type).append(":").append(request.security.code)
                    append("|").append(request.klineFreq.code).append("|").append(request.adjustmentType)
                }
                if (request.buyPoints1Override != null || request.sellPoints1Override != null) {
                    val base = ChanUtil.buildChart(request.markets, request.primaryChartConfig, request.secondaryChartConfig, calculators, key)
                    val buy = request.buyPoints1Override?.map { override ->
                            val actual = base.buyPoints1.firstOrNull { it.index == override.index && it.pivotIndex == override.pivotIndex && it.source == override.source }
                            override.copy(  finished = actual?.finished ?: override.finished, confirmedAtIndex = actual?.confirmedAtIndex ?: override.confirmedAtIndex)
                        } ?: base.buyPoints1
                    val sell = request.sellPoints1Override?.map { override ->
                            val actual = base.sellPoints1.firstOrNull { it.index == override.index && it.pivotIndex == override.pivotIndex && it.source == override.source }
                            override.copy( finished = actual?.finished ?: override.finished, confirmedAtIndex = actual?.confirmedAtIndex ?: override.confirmedAtIndex)
                       } ?: base.sellPoints1
                    base.copy(buyPoints1 = buy, sellPoints1 = sell)
                } else {
                    ChanUtil.buildMultiLevelChart(request.markets, request.klineFreq, request.confirmationMarkets,  request.primaryChartConfig, request.secondaryChartConfig, calculators, key)
                }
            }.copy(calculationGeneration = replayId)
        viewModel.applyUpdate(chart) { applyState(request, chart, it) }
    }

    private fun applyState(request: ChartAction.LoadLocalMarketData, chart: Chan, m: StandardChartState): StandardChartState {
        return m.copy(
            isLoading = false, security = request.security,
            adjustmentType = request.adjustmentType, klineFreq = request.klineFreq, resetChart = request.resetChart,
            rightBlankRatio = request.rightBlankRatio, markets = request.markets,
            confirmationMarkets = request.confirmationMarkets, chan = chart, primaryChartConfig = request.primaryChartConfig,
            secondaryChartConfig = request.secondaryChartConfig,
            initialPercentage = if (request.secondaryChartConfig.visibleCount == 0) 1f else 0.75f,)
    }
}
