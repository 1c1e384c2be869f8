package app.chan.client.chart.indicator

import chan.client.api.KlineRecordSettings
import dzx.chan.client.chart.enum.LineType
import dzx.chan.client.chart.enum.PrimaryChartIndicatorType
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import chan.client.chart.indicator.fibonacci.FibonacciIndicatorConfig
import app.chan.client.chart.model.MAConfig

/**
 * Sealed, so a `when` over these intents with no else branch must list every subtype, and adding
 * an intent breaks compilation until each such handler covers it.
 */
sealed class PrimaryChartConfigIntent {

    data class ChangeConfig(val config: PrimaryChartConfig): PrimaryChartConfigIntent()

    data class ChangeLineType(
        val lineType: LineType,
    ): PrimaryChartConfigIntent()

    data class ChangeKlineRecordSettings(val settings: KlineRecordSettings) : PrimaryChartConfigIntent()

    /**
     * Parameterless toggles are singleton objects, so each is one shared instance and compares
     * equal only to itself.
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
     * One intent covers both divergence kinds: true means top, false means bottom, matching
     * toggleIndicatorVisible.
     */
    data class ToggleSegmentDivergence(val top: Boolean) : PrimaryChartConfigIntent()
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
     * The top flag chooses which divergence (top or bottom) receives this config, with the same
     * meaning as in ToggleSegmentDivergence.
     */
    data class ChangeSegmentDivergence(
        val top: Boolean,
        val config: SegmentDivergenceConfig,
    ) : PrimaryChartConfigIntent()

    data class ChangeTrendConfig(val config: TrendConfig) : PrimaryChartConfigIntent()


    data class ChangePenConfig(val penConfig: PenConfig) : PrimaryChartConfigIntent()
    data class ChangeSegmentConfig(val segmentConfig: SegmentConfig) : PrimaryChartConfigIntent()
    /**
     * Data class equality compares the list by its elements, so two intents with equal lists are
     * equal.
     */
    data class ChangeMaConfigList(val maConfigList: List<MAConfig>) : PrimaryChartConfigIntent()
    data class ChangeEmaConfigList(val emaConfigList: List<MAConfig>) : PrimaryChartConfigIntent()
    data class ChangeBollConfig(val bollIndicatorConfig: BOLLIndicatorConfig) : PrimaryChartConfigIntent()
    data class ChangeFibonacciConfig(val fibonacciIndicatorConfig: FibonacciIndicatorConfig) : PrimaryChartConfigIntent()
    data class ChangePenPivotConfig(val penPivotConfig: PenPivotConfig) : PrimaryChartConfigIntent()
    data class ChangeSegmentPivotConfig(val segmentPivotConfig: SegmentPivotConfig) : PrimaryChartConfigIntent()
    data class ChangeCrosshairConfig(val crosshairConfig: CrosshairConfig) : PrimaryChartConfigIntent()
    data class ChangeLastPriceLineConfig(val lastPriceLineConfig: LastPriceLineConfig) : PrimaryChartConfigIntent()

    /**
     * These carry the target visibility as a value, unlike the parameterless toggle objects.
     */
    data class ChangeMaVisible(val maVisible: Boolean): PrimaryChartConfigIntent()
    data class ChangeEmaVisible(val emaVisible: Boolean): PrimaryChartConfigIntent()
    data class ChangeBollVisible(val bollVisible: Boolean): PrimaryChartConfigIntent()
    data class ChangeFibonacciVisible(val fibonacciVisible: Boolean): PrimaryChartConfigIntent()
    data class ChangeGridBackgroundVisible(val visible: Boolean): PrimaryChartConfigIntent()
    data class ChangeScaleVisible(val visible: Boolean): PrimaryChartConfigIntent()

    companion object {
        /**
         * This `when` has no else branch, so a new PrimaryChartIndicatorType constant will not
         * compile until it is mapped here.
         */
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
            // Both divergence types map to one intent class and differ only in the flag.
            PrimaryChartIndicatorType.SEGMENT_TOP_DIVERGENCE -> ToggleSegmentDivergence(true)
            PrimaryChartIndicatorType.SEGMENT_BOTTOM_DIVERGENCE -> ToggleSegmentDivergence(false)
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
