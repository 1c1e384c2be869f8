/*
 * Holds the inputs for one backtest run: which security and kline series to test, the starting
 * cash and trading costs, how much to buy or sell at each signal level, and where signals come
 * from.
 */
package quant.chan.client.screen.backtest

import dzx.chan.client.enum.SecurityType
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization lets chartConfig be left out of serialized input, falling back to a
 * default BacktestChartConfig, while every other field, including the nullable dates, must be
 * present.
 */
@Serializable
data class BacktestParams(
    val code: String,
    val securityType: SecurityType,
    val freq: KlineFreq,
    val adjustmentType: AdjustmentType,
    val startDate: String?,
    val endDate: String?,
    val initialCash: Double,
    val feeRate: Double,
    val slippageRate: Double,
    val buy1CashRatio: Double,
    val buy2CashRatio: Double,
    val buy3CashRatio: Double,
    val sell1PositionRatio: Double,
    val sell2PositionRatio: Double,
    val sell3PositionRatio: Double,
    val sourceScope: BacktestSignalSourceScope,
    val chartConfig: BacktestChartConfig = BacktestChartConfig(),
)
