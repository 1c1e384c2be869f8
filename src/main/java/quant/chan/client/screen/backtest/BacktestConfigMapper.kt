package quant.chan.client.screen.backtest

import dzx.chan.client.chart.enum.CalculationEngineResolver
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
    val tradePointScope = params.sourceScope.toTradePointElementScope()
    // ALL enables both pens and segments. PEN turns segments off, and SEGMENT turns pens off. Each
    // pivot follows its own line type.
    val tradePointPenEnabled = params.sourceScope != BacktestSignalSourceScope.SEGMENT
    val tradePointSegmentEnabled = params.sourceScope != BacktestSignalSourceScope.PEN
    return PrimaryChartConfig(
        calculationEngine = CalculationEngineResolver.resolve(primary.calculationEngine),
        adjustmentType = params.adjustmentType,
        pen =
            PenConfig(
                enabled = tradePointPenEnabled,
                penType = primary.pen.penType,
                standardized = primary.pen.standardized,
                spaceDamageEnabled = primary.pen.spaceDamageEnabled,
                spaceDamageRate = primary.pen.spaceDamageRate,
            ),
        segment =
            SegmentConfig(
                enabled = tradePointSegmentEnabled,
                algorithm = SegmentAlgorithm.SIMPLE,
                standardized = primary.segment.standardized,
                spaceDamageEnabled = primary.segment.spaceDamageEnabled,
                spaceDamageRate = primary.segment.spaceDamageRate,
            ),
        penPivot =
            PenPivotConfig(
                enabled = tradePointPenEnabled,
                timeValidityEnabled = primary.penPivot.timeValidityEnabled,
                allLineOverlap = primary.penPivot.allLineOverlap,
                enterLeaveSameDirection = primary.penPivot.enterLeaveSameDirection,
                segmentBoundedSameDirection = primary.penPivot.segmentBoundedSameDirection,
            ),
        segmentPivot =
            SegmentPivotConfig(
                enabled = tradePointSegmentEnabled,
                timeValidityEnabled = primary.segmentPivot.timeValidityEnabled,
                allLineOverlap = primary.segmentPivot.allLineOverlap,
                enterLeaveSameDirection = primary.segmentPivot.enterLeaveSameDirection,
                allowAcrossTrends = primary.segmentPivot.allowAcrossTrends,
            ),
        showBuy1Level = params.buy1CashRatio > 0,
        showBuy2Level = params.buy2CashRatio > 0,
        showBuy3Level = params.buy3CashRatio > 0,
        showSell1Level = params.sell1PositionRatio > 0,
        showSell2Level = params.sell2PositionRatio > 0,
        showSell3Level = params.sell3PositionRatio > 0,
        buy1ElementScope = tradePointScope,
        buy2ElementScope = tradePointScope,
        buy3ElementScope = tradePointScope,
        sell1ElementScope = tradePointScope,
        sell2ElementScope = tradePointScope,
        sell3ElementScope = tradePointScope,
        buy1DivergenceConfirmationScope = primary.buy1DivergenceConfirmationScope,
        sell1DivergenceConfirmationScope = primary.sell1DivergenceConfirmationScope,
    )
}

/**
 * Only MACD is enabled. The other secondary indicators are off whatever the chart config holds.
 */
fun BacktestChartConfig.toSecondaryChartConfig(): SecondaryChartConfig =
    SecondaryChartConfig(
        showVolume = false,
        showKdj = false,
        showRsi = false,
        showBoll = false,
        showMacd = true,
        macd =
            MACDIndicatorConfig(
                difPeriod = secondary.macd.difPeriod,
                deaPeriod = secondary.macd.deaPeriod,
                macdPeriod = secondary.macd.macdPeriod,
            ),
    )

/**
 * This `when` is exhaustive, so any new source scope must be mapped here before it compiles.
 */
fun BacktestSignalSourceScope.toTradePointElementScope(): TradePointElementScope =
    when (this) {
        BacktestSignalSourceScope.ALL -> TradePointElementScope.ALL
        BacktestSignalSourceScope.PEN -> TradePointElementScope.PEN
        BacktestSignalSourceScope.SEGMENT -> TradePointElementScope.SEGMENT
    }
