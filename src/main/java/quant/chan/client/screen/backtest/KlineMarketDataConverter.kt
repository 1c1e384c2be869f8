/*
 * Converts finalized bars to market data timed by the params' frequency, then has the view model
 * filter them by date.
 */
package quant.chan.client.screen.backtest

import dzx.chan.client.api.data.KlineResponse
import app.chan.client.chart.model.MarketData

internal class KlineMarketDataConverter(
    private val viewModel: BacktestViewModel,
    private val response: KlineResponse,
    private val params: BacktestParams
) {
    operator fun invoke() = viewModel.filterByDate(
        response.finalizedBars.map { MarketData(it.getDateTime(params.freq), it.values) },
        params
    )
}
