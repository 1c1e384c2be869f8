/*
 * Records one backtest trade with its account figures: position shares and value, cash, total
 * assets and realized profit.
 */
package chan.kernel

data class KernelBacktestTrade(
    val sequence: Int,
    val index: Int,
    val time: String,
    val direction: String,
    val signal: String,
    val quantity: Double,
    val price: Double,
    val amount: Double,
    val currentReturnRate: Double,
    val currentProfit: Double,
    val positionShares: Double,
    val positionMarketValue: Double,
    val cashBalance: Double,
    val totalAssets: Double,
    val realizedProfit: Double,
)
