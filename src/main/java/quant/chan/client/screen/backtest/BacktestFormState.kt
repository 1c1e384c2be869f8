/*
 * Holds the backtest form's editable values, with defaults for every field. Numbers are kept as
 * the strings typed. The percent fields are whole percents.
 */
package quant.chan.client.screen.backtest

import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.enum.SecurityType

/**
 * By default, the buy cash percents and the sell position percents each sum to 100. Start and end
 * dates start empty.
 */
data class BacktestFormState(
    val code: String = "600036.SH",
    val securityName: String = "招商银行",
    val securityType: SecurityType = SecurityType.STK,
    val freq: KlineFreq = KlineFreq.DAY,
    val adjustmentType: AdjustmentType = AdjustmentType.QFQ,
    val startDate: String = "",
    val endDate: String = "",
    val initialCash: String = "100000",
    val feeRate: String = "0.0003",
    val slippageRate: String = "0.0005",
    val buy1CashPercent: String = "10",
    val buy2CashPercent: String = "30",
    val buy3CashPercent: String = "60",
    val sell1PositionPercent: String = "10",
    val sell2PositionPercent: String = "30",
    val sell3PositionPercent: String = "60",
    val sourceScope: BacktestSignalSourceScope = BacktestSignalSourceScope.ALL,
    val chartConfig: BacktestChartConfig = BacktestChartConfig(),
)
