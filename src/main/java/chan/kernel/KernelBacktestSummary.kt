/*
 * Headline backtest statistics: starting cash and final equity, total and annualized return,
 * maximum drawdown, trade count, win rate and profit factor.
 */
package chan.kernel

data class KernelBacktestSummary(
    val initialCash: Double,
    val finalEquity: Double,
    val totalReturn: Double,
    val annualizedReturn: Double,
    val maxDrawdown: Double,
    val tradeCount: Int,
    val winRate: Double,
    val profitFactor: Double
)
