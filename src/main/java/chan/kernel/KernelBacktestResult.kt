/*
 * What a backtest returns: the market data, trade-point snapshots, summary statistics, equity
 * curve and trade list.
 */
package chan.kernel

data class KernelBacktestResult(
    val markets: List<MarketData>,
    val tradePointSnapshots: List<KernelBacktestTradePointSnapshot>,
    val summary: KernelBacktestSummary,
    val equityCurve: List<KernelBacktestEquityPoint>,
    val trades: List<KernelBacktestTrade>
)
