/*
 * Defines the messages that ask for a change to the primary chart's configuration. Each message is
 * one of these: a whole-config replacement, a line type or kline record settings change, a
 * payload-free toggle for one feature, a replacement config for one feature, or an explicit
 * visibility value for six features. Callers build one value and pass it to whatever consumes
 * these intents. The companion factory turns a PrimaryChartIndicatorType into its matching toggle,
 * so a generic indicator control can raise a toggle without naming the subclasses. Because the
 * class is sealed, every exhaustive when over it stops compiling until a newly added subclass gets
 * a branch.
 */
package app.chan.client.chart.indicator

import chan.client.api.KlineRecordSettings
import dzx.chan.client.chart.enum.LineType
import dzx.chan.client.chart.enum.PrimaryChartIndicatorType
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import chan.client.chart.indicator.fibonacci.FibonacciIndicatorConfig
import app.chan.client.chart.model.MAConfig

sealed class PrimaryChartConfigIntent {

    /**
     * Carries a complete PrimaryChartConfig, whereas every other change intent carries only one
     * part of the configuration.
     */
    data class PrimaryConfigChange(val config: PrimaryChartConfig): PrimaryChartConfigIntent()

    data class LineTypeChange(
        val lineType: LineType,
    ): PrimaryChartConfigIntent()

    data class KlineRecordSettingsChange(val settings: KlineRecordSettings) : PrimaryChartConfigIntent()

    /**
     * The toggle objects hold no target state, so the new on/off value can only come from whatever
     * state the receiver already has. Each one is a singleton, so two toggles of the same kind are
     * the same instance.
     */
    object IntervalSelectionToggle : PrimaryChartConfigIntent()
    object GridToggle : PrimaryChartConfigIntent()
    object FibonacciToggle : PrimaryChartConfigIntent()
    object BollToggle : PrimaryChartConfigIntent()
    object EmaToggle : PrimaryChartConfigIntent()
    object MaToggle : PrimaryChartConfigIntent()
    object ChToggle : PrimaryChartConfigIntent()
    object LtpToggle : PrimaryChartConfigIntent()
    object ScaleToggle : PrimaryChartConfigIntent()
    object PenToggle : PrimaryChartConfigIntent()
    /**
     * top picks the side: toggleIndicatorVisible passes true for SEGMENT_TOP_DIVERGENCE and false
     * for SEGMENT_BOTTOM_DIVERGENCE. As a data class, two instances with the same flag compare
     * equal.
     */
    data class SegmentDivergenceToggle(val top: Boolean) : PrimaryChartConfigIntent()
    object SegmentToggle : PrimaryChartConfigIntent()
    object PenPivotToggle : PrimaryChartConfigIntent()
    object SegmentPivotToggle : PrimaryChartConfigIntent()
    object TrendToggle : PrimaryChartConfigIntent()
    object Buy1PointToggle : PrimaryChartConfigIntent()
    object Buy2PointToggle : PrimaryChartConfigIntent()
    object Buy3PointToggle : PrimaryChartConfigIntent()
    object Sell1PointToggle : PrimaryChartConfigIntent()
    object Sell2PointToggle : PrimaryChartConfigIntent()
    object Sell3PointToggle : PrimaryChartConfigIntent()

    /**
     * Follows the same top convention as SegmentDivergenceToggle: true carries the top-divergence
     * config, false the bottom one.
     */
    data class SegmentDivergenceChange(
        val top: Boolean,
        val config: SegmentDivergenceConfig,
    ) : PrimaryChartConfigIntent()

    data class TrendConfigChange(val config: TrendConfig) : PrimaryChartConfigIntent()


    data class PenConfigChange(val config: PenConfig) : PrimaryChartConfigIntent()
    data class SegmentConfigChange(val config: SegmentConfig) : PrimaryChartConfigIntent()
    /**
     * MA and EMA share the MAConfig element type and carry a whole list, so the list replaces the
     * full set. An empty list is allowed by the type.
     */
    data class MaConfigListChange(val maConfigs: List<MAConfig>) : PrimaryChartConfigIntent()
    data class EmaConfigListChange(val emaConfigs: List<MAConfig>) : PrimaryChartConfigIntent()
    data class BollConfigChange(val bollConfig: BOLLIndicatorConfig) : PrimaryChartConfigIntent()
    data class FibonacciConfigChange(val fibonacciConfig: FibonacciIndicatorConfig) : PrimaryChartConfigIntent()
    data class PenPivotConfigChange(val penPivotConfig: PenPivotConfig) : PrimaryChartConfigIntent()
    data class SegmentPivotConfigChange(val segmentPivotConfig: SegmentPivotConfig) : PrimaryChartConfigIntent()
    data class CrosshairConfigChange(val crosshairConfig: CrosshairConfig) : PrimaryChartConfigIntent()
    data class LastPriceLineConfigChange(val lastPriceLineConfig: LastPriceLineConfig) : PrimaryChartConfigIntent()

    /**
     * Unlike the toggles, these state the wanted visibility outright, so the result does not
     * depend on the current state.
     */
    data class MaVisibleChange(val visible: Boolean): PrimaryChartConfigIntent()
    data class EmaVisibleChange(val visible: Boolean): PrimaryChartConfigIntent()
    data class BollVisibleChange(val visible: Boolean): PrimaryChartConfigIntent()
    data class FibonacciVisibleChange(val visible: Boolean): PrimaryChartConfigIntent()
    data class GridBackgroundVisibleChange(val visible: Boolean): PrimaryChartConfigIntent()
    data class ScaleVisibleChange(val visible: Boolean): PrimaryChartConfigIntent()

    companion object {
        // The when has no else branch, so every PrimaryChartIndicatorType constant needs its own
        // branch. Adding a constant to the enum breaks compilation here until it is mapped. Object
        // branches return the shared singleton, while the two divergence branches build a new
        // data-class instance on each call.
        fun toggleIndicatorVisible(
            type: PrimaryChartIndicatorType,
        ): PrimaryChartConfigIntent = when (type) {
            PrimaryChartIndicatorType.INTERVAL_SELECTION -> IntervalSelectionToggle
            PrimaryChartIndicatorType.GRID -> GridToggle
            PrimaryChartIndicatorType.SCALE -> ScaleToggle
            PrimaryChartIndicatorType.CH -> ChToggle
            PrimaryChartIndicatorType.LTP -> LtpToggle
            PrimaryChartIndicatorType.MA -> MaToggle
            PrimaryChartIndicatorType.EMA -> EmaToggle
            PrimaryChartIndicatorType.BOLL -> BollToggle
            PrimaryChartIndicatorType.FIBONACCI -> FibonacciToggle
            PrimaryChartIndicatorType.PEN -> PenToggle
            PrimaryChartIndicatorType.SEGMENT_TOP_DIVERGENCE -> SegmentDivergenceToggle(true)
            PrimaryChartIndicatorType.SEGMENT_BOTTOM_DIVERGENCE -> SegmentDivergenceToggle(false)
            PrimaryChartIndicatorType.SEGMENT -> SegmentToggle
            PrimaryChartIndicatorType.PEN_PIVOT -> PenPivotToggle
            PrimaryChartIndicatorType.SEGMENT_PIVOT -> SegmentPivotToggle
            PrimaryChartIndicatorType.TREND -> TrendToggle
            PrimaryChartIndicatorType.BUY1_POINT -> Buy1PointToggle
            PrimaryChartIndicatorType.BUY2_POINT -> Buy2PointToggle
            PrimaryChartIndicatorType.BUY3_POINT -> Buy3PointToggle
            PrimaryChartIndicatorType.SELL1_POINT -> Sell1PointToggle
            PrimaryChartIndicatorType.SELL2_POINT -> Sell2PointToggle
            PrimaryChartIndicatorType.SELL3_POINT -> Sell3PointToggle
        }
    }

}
