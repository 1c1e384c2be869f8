/*
 * Backtest settings passed through KernelBacktestRunner.run: starting cash, fee and slippage
 * rates, three buy cash ratios, three sell position ratios and a source filter.
 */
package chan.kernel

data class KernelBacktestConfig(
    val initialCash: Double,
    val feeRate: Double,
    val slippageRate: Double,
    val buy1CashRatio: Double,
    val buy2CashRatio: Double,
    val buy3CashRatio: Double,
    val sell1PositionRatio: Double,
    val sell2PositionRatio: Double,
    val sell3PositionRatio: Double,
    val sourceScope: SourceScope
)
