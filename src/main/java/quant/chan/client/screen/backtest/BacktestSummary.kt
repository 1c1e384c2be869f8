/*
 * Carries eight backtest summary figures as one immutable, serializable value.
 */
package quant.chan.client.screen.backtest

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer, so each property is encoded and decoded under its
 * own name.
 */
@Serializable
data class BacktestSummary(
    val initialCash: Double,
    val finalEquity: Double,
    val totalReturn: Double,
    val annualizedReturn: Double,
    val maxDrawdown: Double,
    val tradeCount: Int,
    val winRate: Double,
    val profitFactor: Double,
)
