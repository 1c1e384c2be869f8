/*
 * Holds the primary-chart settings a backtest runs with: the calculation engine, the pen and
 * segment rules, the pen-pivot and segment-pivot rules, and the divergence-confirmation scope for
 * buy1 and sell1. fromChartConfig builds one by copying a PrimaryChartConfig field by field.
 * validate checks the two space-damage rates, and fromChartConfig does not call it, so callers
 * must run it themselves.
 */
package quant.chan.client.screen.backtest

import dzx.chan.client.chart.enum.ChanCalculationEngine
import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import app.chan.client.chart.indicator.PrimaryChartConfig
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so serialized input that omits a field decodes to that default
 * rather than failing.
 */
@Serializable
data class BacktestPrimaryChartConfig(
    val calculationEngine: ChanCalculationEngine = ChanCalculationEngine.FULL,
    val pen: BacktestPenConfig = BacktestPenConfig(),
    val segment: BacktestSegmentConfig = BacktestSegmentConfig(),
    val penPivot: BacktestPenPivotConfig = BacktestPenPivotConfig(),
    val segmentPivot: BacktestSegmentPivotConfig = BacktestSegmentPivotConfig(),
    val buy1DivergenceConfirmationScope: DivergenceConfirmationScope =
        DivergenceConfirmationScope.CURRENT_LEVEL,
    val sell1DivergenceConfirmationScope: DivergenceConfirmationScope =
        DivergenceConfirmationScope.CURRENT_LEVEL
) {
    /**
     * Throws IllegalArgumentException with the matching message. It checks the rates even when
     * spaceDamageEnabled is false: 0.0 passes, while -0.1, NaN and Infinity fail.
     */
    fun validate() {
        // isFinite is needed because Infinity >= 0.0 is true and would pass the range check alone.
        require(pen.spaceDamageRate.isFinite() && pen.spaceDamageRate >= 0.0) {
            "笔空间破坏比例必须是大于等于 0 的有效数字"
        }
        require(segment.spaceDamageRate.isFinite() && segment.spaceDamageRate >= 0.0) {
            "线段空间破坏比例必须是大于等于 0 的有效数字"
        }
    }

    companion object {
        /**
         * The two pivot configs differ in their last field: the pen pivot copies
         * segmentBoundedSameDirection, while the segment pivot copies allowAcrossTrends.
         */
        fun fromChartConfig(config: PrimaryChartConfig): BacktestPrimaryChartConfig =
            BacktestPrimaryChartConfig(
                calculationEngine = config.calculationEngine,
                pen = BacktestPenConfig(
                    penType = config.pen.penType,
                    standardized = config.pen.standardized,
                    spaceDamageEnabled = config.pen.spaceDamageEnabled,
                    spaceDamageRate = config.pen.spaceDamageRate
                ),
                segment = BacktestSegmentConfig(
                    standardized = config.segment.standardized,
                    spaceDamageEnabled = config.segment.spaceDamageEnabled,
                    spaceDamageRate = config.segment.spaceDamageRate
                ),
                penPivot = BacktestPenPivotConfig(
                    timeValidityEnabled = config.penPivot.timeValidityEnabled,
                    allLineOverlap = config.penPivot.allLineOverlap,
                    enterLeaveSameDirection = config.penPivot.enterLeaveSameDirection,
                    segmentBoundedSameDirection =
                        config.penPivot.segmentBoundedSameDirection
                ),
                segmentPivot = BacktestSegmentPivotConfig(
                    timeValidityEnabled = config.segmentPivot.timeValidityEnabled,
                    allLineOverlap = config.segmentPivot.allLineOverlap,
                    enterLeaveSameDirection = config.segmentPivot.enterLeaveSameDirection,
                    allowAcrossTrends = config.segmentPivot.allowAcrossTrends
                ),
                buy1DivergenceConfirmationScope = config.buy1DivergenceConfirmationScope,
                sell1DivergenceConfirmationScope = config.sell1DivergenceConfirmationScope
            )
    }
}
