/*
 * Bundles one backtest's inputs so a single call runs it on the view model with the response name.
 * Each progress value is forwarded to the view model's progress updater.
 */
package quant.chan.client.screen.backtest

import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.model.MarketData

internal class BacktestRunner(
    private val viewModel: BacktestViewModel,
    private val bars: List<MarketData>,
    private val barsByFreq: Map<KlineFreq, List<MarketData>>,
    private val primaryConfig: PrimaryChartConfig,
    private val secondaryConfig: SecondaryChartConfig,
    private val params: BacktestParams,
    private val response: KlineResponse
) {
    /**
     * Progress values arrive as the lambda argument and are passed straight through.
     */
    operator fun invoke(): BacktestResult = viewModel.executeBacktest(
        bars,
        barsByFreq,
        primaryConfig,
        secondaryConfig,
        params,
        response.name
    ) { viewModel.updateCalculationProgress(it) }
}
