/*
 * Turns backtest chart settings and run parameters into the chart library's primary and secondary
 * configs. toPrimaryChartConfig copies the pen, segment and pivot tuning from primary. The signal
 * source scope decides which layers are visible and where trade points may form. The buy and sell
 * ratios decide which trade point types are shown. toSecondaryChartConfig shows only MACD, using
 * the periods from secondary.macd.
 */
package quant.chan.client.screen.backtest

import dzx.chan.client.chart.enum.EngineOverride
import dzx.chan.client.chart.enum.SegmentAlgorithm
import dzx.chan.client.chart.enum.TradePointElementScope
import app.chan.client.chart.indicator.PenConfig
import app.chan.client.chart.indicator.PenPivotConfig
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SegmentConfig
import app.chan.client.chart.indicator.SegmentPivotConfig
import dzx.chan.client.chart.indicator.macd.MACDIndicatorConfig

fun BacktestChartConfig.toPrimaryChartConfig(params: BacktestParams): PrimaryChartConfig {
    // One scope is shared by all six buy and sell point types below.
    val tradePointScope = params.sourceScope.toTradePointElementScope()
    // ALL turns on both layers, PEN hides segments and segment pivots, and SEGMENT hides pens and
    // pen pivots.
    val tradePointPenEnabled = params.sourceScope != BacktestSignalSourceScope.SEGMENT
    val tradePointSegmentEnabled = params.sourceScope != BacktestSignalSourceScope.PEN
    return PrimaryChartConfig(
        calculationEngine = EngineOverride.resolveEngine(primary.calculationEngine),
        adjustmentType = params.adjustmentType,
        pen =
            PenConfig(
                visible = tradePointPenEnabled,
                penType = primary.pen.penType,
                standardized = primary.pen.standardized,
                spaceDamageEnabled = primary.pen.spaceDamageEnabled,
                spaceDamageRate = primary.pen.spaceDamageRate,
            ),
        segment =
            SegmentConfig(
                visible = tradePointSegmentEnabled,
                algorithm = SegmentAlgorithm.SIMPLE,
                standardized = primary.segment.standardized,
                spaceDamageEnabled = primary.segment.spaceDamageEnabled,
                spaceDamageRate = primary.segment.spaceDamageRate,
            ),
        penPivot =
            PenPivotConfig(
                visible = tradePointPenEnabled,
                timeValidityEnabled = primary.penPivot.timeValidityEnabled,
                allLineOverlap = primary.penPivot.allLineOverlap,
                enterLeaveSameDirection = primary.penPivot.enterLeaveSameDirection,
                segmentBoundedSameDirection = primary.penPivot.segmentBoundedSameDirection,
            ),
        segmentPivot =
            SegmentPivotConfig(
                visible = tradePointSegmentEnabled,
                timeValidityEnabled = primary.segmentPivot.timeValidityEnabled,
                allLineOverlap = primary.segmentPivot.allLineOverlap,
                enterLeaveSameDirection = primary.segmentPivot.enterLeaveSameDirection,
                allowAcrossTrends = primary.segmentPivot.allowAcrossTrends,
            ),
        buy1PointVisible = params.buy1CashRatio > 0,
        buy2PointVisible = params.buy2CashRatio > 0,
        buy3PointVisible = params.buy3CashRatio > 0,
        sell1PointVisible = params.sell1PositionRatio > 0,
        sell2PointVisible = params.sell2PositionRatio > 0,
        sell3PointVisible = params.sell3PositionRatio > 0,
        buy1PointElementScope = tradePointScope,
        buy2PointElementScope = tradePointScope,
        buy3PointElementScope = tradePointScope,
        sell1PointElementScope = tradePointScope,
        sell2PointElementScope = tradePointScope,
        sell3PointElementScope = tradePointScope,
        buy1DivergenceConfirmationScope = primary.buy1DivergenceConfirmationScope,
        sell1DivergenceConfirmationScope = primary.sell1DivergenceConfirmationScope,
    )
}

/**
 * MACD is the only secondary indicator switched on; volume, KDJ and RSI are always off.
 */
fun BacktestChartConfig.toSecondaryChartConfig(): SecondaryChartConfig =
    SecondaryChartConfig(
        volVisible = false,
        kdjVisible = false,
        rsiVisible = false,
        macdVisible = true,
        macdIndicatorConfig =
            MACDIndicatorConfig(
                difPeriod = secondary.macd.difPeriod,
                deaPeriod = secondary.macd.deaPeriod,
                macdPeriod = secondary.macd.macdPeriod,
            ),
    )

/**
 * The when has no else branch, so a new BacktestSignalSourceScope constant will not compile until
 * it is mapped here.
 */
fun BacktestSignalSourceScope.toTradePointElementScope(): TradePointElementScope =
    when (this) {
        BacktestSignalSourceScope.ALL -> TradePointElementScope.ALL
        BacktestSignalSourceScope.PEN -> TradePointElementScope.PEN
        BacktestSignalSourceScope.SEGMENT -> TradePointElementScope.SEGMENT
    }
