/*
 * Builds a BacktestRunRecord from one repository record item. It carries over the item's identity,
 * strategy name, security code and type, frequency, adjustment, date ranges, cash and summary
 * metrics. The fee and slippage rates and all six buy and sell ratios are set to 0.0, and the
 * signal source scope is set to ALL. The markets, equity curve and trade lists are empty, and
 * detailLoaded is false.
 */
package chan.client.api

import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.enum.SecurityType
import quant.chan.client.screen.backtest.BacktestParams
import quant.chan.client.screen.backtest.BacktestRecordStatus
import quant.chan.client.screen.backtest.BacktestResult
import quant.chan.client.screen.backtest.BacktestRunRecord
import quant.chan.client.screen.backtest.BacktestSignalSourceScope
import quant.chan.client.screen.backtest.BacktestSummary

fun toRunRecord(item: BacktestRepository.BacktestRecordItem): BacktestRunRecord {
    // Unresolved values get defaults: a security type that SecurityType.of cannot resolve becomes
    // STK, an unresolved adjustment type becomes QFQ, and a null profitFactor becomes positive
    // infinity. The status text is uppercased before valueOf, so "success" maps to SUCCESS; text
    // that matches no constant makes valueOf throw, and runCatching turns that into SUCCESS as
    // well.
    return BacktestRunRecord(
        id = item.recordId,
        strategyName = item.strategyName,
        createdAt = item.createdAt,
        result = BacktestResult(
            securityName = item.securityName,
            params = BacktestParams(
                code = item.securityCode,
                securityType = SecurityType.of(item.securityType) ?: SecurityType.STK,
                freq = KlineFreq.of(item.freq),
                adjustmentType = AdjustmentType.of(item.adjustmentType) ?: AdjustmentType.QFQ,
                startDate = item.startDate,
                endDate = item.endDate,
                initialCash = item.initialCash,
                feeRate = 0.0,
                slippageRate = 0.0,
                buy1CashRatio = 0.0,
                buy2CashRatio = 0.0,
                buy3CashRatio = 0.0,
                sell1PositionRatio = 0.0,
                sell2PositionRatio = 0.0,
                sell3PositionRatio = 0.0,
                sourceScope = BacktestSignalSourceScope.ALL,
            ),
            markets = emptyList(),
            summary = BacktestSummary(
                initialCash = item.initialCash,
                finalEquity = item.finalEquity,
                totalReturn = item.totalReturn,
                annualizedReturn = item.annualizedReturn,
                maxDrawdown = item.maxDrawdown,
                tradeCount = item.tradeCount,
                winRate = item.winRate,
                profitFactor = item.profitFactor ?: Double.POSITIVE_INFINITY,
            ),
            equityCurve = emptyList(),
            trades = emptyList(),
        ),
        actualStartDate = item.actualStartDate,
        actualEndDate = item.actualEndDate,
        detailLoaded = false,
        status = runCatching { BacktestRecordStatus.valueOf(item.status.uppercase()) }
            .getOrDefault(BacktestRecordStatus.SUCCESS),
        errorMessage = item.errorMessage,
    )
}
