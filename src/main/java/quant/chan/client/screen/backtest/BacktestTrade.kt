/*
 * Holds one backtest trade with its price and amount, plus the position, cash and total assets
 * recorded with it.
 */
package quant.chan.client.screen.backtest

import kotlinx.serialization.Serializable

/**
 * When decoding, realizedProfit may be absent and then becomes 0.0; every other field is required.
 */
@Serializable
data class BacktestTrade(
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
    val realizedProfit: Double = 0.0,
)
