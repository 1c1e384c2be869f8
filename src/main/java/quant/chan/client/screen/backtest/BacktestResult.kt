/*
 * Bundles one backtest run's inputs, the market data it used, and its computed summary, equity
 * curve and trades into one serializable value.
 */
package quant.chan.client.screen.backtest

import app.chan.client.chart.model.MarketData
import kotlinx.serialization.Serializable

/**
 * Only tradePointSnapshots has a default, so decoding accepts data without that field; every other
 * property must be present.
 */
@Serializable
data class BacktestResult(
    val securityName: String,
    val params: BacktestParams,
    val markets: List<MarketData>,
    val tradePointSnapshots: List<BacktestTradePointSnapshot> = emptyList(),
    val summary: BacktestSummary,
    val equityCurve: List<BacktestEquityPoint>,
    val trades: List<BacktestTrade>,
)
