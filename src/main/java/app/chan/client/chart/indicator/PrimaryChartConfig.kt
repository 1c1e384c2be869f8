/*
 * Holds every display setting of the main price chart as one immutable, serializable data class,
 * and each change returns a new instance made with copy(). The indicator-type methods share one
 * pattern: getVisible, getTradePointElementScope and getDivergenceConfirmationScope read a setting
 * for a PrimaryChartIndicatorType, and the copy* methods write one. restoreTradePoint chains these
 * methods against a freshly built default instance to reset one trade point. The bulk toggles and
 * getColors feed the indicator menu and legend, and @Contextual means the Color field needs a
 * contextual serializer registered with the format.
 */
package app.chan.client.chart.indicator

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import chan.client.api.KlineRecordSettings
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.ChanCalculationEngine
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.LineType
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.PrimaryChartIndicatorType
import dzx.chan.client.chart.enum.TradePointElementScope
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import chan.client.chart.indicator.fibonacci.FibonacciIndicatorConfig
import chan.client.chart.indicator.fibonacci.FibonacciLevel
import app.chan.client.chart.model.ChartElementKind
import app.chan.client.chart.model.MAConfig
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

//主图指标配置
@Stable
@Serializable
data class PrimaryChartConfig(
    val calculationEngine: ChanCalculationEngine = ChanCalculationEngine.FULL,
    val autoSelectCalculationEngine: Boolean = false,
    val klineRecordSettings: KlineRecordSettings = KlineRecordSettings(),
    val adjustmentType: AdjustmentType = AdjustmentType.QFQ,
    val lineType: LineType = LineType.STANDARD_CANDLE,
    val gridBackgroundVisible: Boolean = true,
    @Contextual
    val gridBackgroundLineColor: Color = Color.Gray.copy(alpha = 0.3f),
    val scaleVisible: Boolean = true,
    val axisLabelPosition: ChartAxisLabelPosition = ChartAxisLabelPosition.AUTO,
    val crosshair: CrosshairConfig = CrosshairConfig(),
    val lastPriceLine: LastPriceLineConfig = LastPriceLineConfig(),
    val intervalSelectionEnabled: Boolean = true,
    val intervalSelectionShortcutEnabled: Boolean = true,
    val maVisible: Boolean = false,
    val emaVisible: Boolean = false,
    val bollVisible: Boolean = false,
    val bollIndicatorConfig: BOLLIndicatorConfig = BOLLIndicatorConfig(),
    val fibonacciVisible: Boolean = false,
    val fibonacciIndicatorConfig: FibonacciIndicatorConfig = FibonacciIndicatorConfig(),
    val pen: PenConfig = PenConfig(),
    val segment: SegmentConfig = SegmentConfig(),
    val penPivot: PenPivotConfig = PenPivotConfig(),
    val segmentPivot: SegmentPivotConfig = SegmentPivotConfig(),
    val trend: TrendConfig = TrendConfig(),
    val segmentTopDivergence: SegmentDivergenceConfig = SegmentDivergenceConfig(),
    val segmentBottomDivergence: SegmentDivergenceConfig = SegmentDivergenceConfig(),
    val buy1PointVisible: Boolean = false,
    val buy2PointVisible: Boolean = false,
    val buy3PointVisible: Boolean = false,
    val sell1PointVisible: Boolean = false,
    val sell2PointVisible: Boolean = false,
    val sell3PointVisible: Boolean = false,
    val buy1PointElementScope: TradePointElementScope = TradePointElementScope.ALL,
    val buy2PointElementScope: TradePointElementScope = TradePointElementScope.ALL,
    val buy3PointElementScope: TradePointElementScope = TradePointElementScope.ALL,
    val sell1PointElementScope: TradePointElementScope = TradePointElementScope.ALL,
    val sell2PointElementScope: TradePointElementScope = TradePointElementScope.ALL,
    val sell3PointElementScope: TradePointElementScope = TradePointElementScope.ALL,
    val buy1DivergenceConfirmationScope: DivergenceConfirmationScope = DivergenceConfirmationScope.CURRENT_LEVEL,
    val sell1DivergenceConfirmationScope: DivergenceConfirmationScope = DivergenceConfirmationScope.CURRENT_LEVEL,
    val maConfigList: List<MAConfig> = listOf(
        MAConfig(visible = false, period = 1, color = Color(0xFF808080), 1.0f),
        MAConfig(visible = true, period = 5, color = Color(0xFFE6963C), 1.0f),
        MAConfig(visible = true, period = 10, color = Color(0xFF54ABE2), 1.0f),
        MAConfig(visible = true, period = 20, color = Color(0xFFDB77D7), 1.0f),
        MAConfig(visible = false, period = 30, color = Color(0xFF427DF8), 1.0f),
        MAConfig(visible = true, period = 60, color = Color(0xFF5DC283), 1.0f),
        MAConfig(visible = false, period = 120, color = Color(0xFFEC6D64), 1.0f),
        MAConfig(visible = false, period = 250, color = Color(0xFF78FBFE), 1.0f),
        MAConfig(visible = false, period = 500, color = Color(0xFFF2CF4D), 1.0f),
        MAConfig(visible = false, period = 1000, color = Color(0xFF9051F7), 1.0f),
    ),
    val emaConfigList: List<MAConfig> = listOf(
        MAConfig(visible = false, period = 1, color = Color(0xFF808080), 1.0f),
        MAConfig(visible = true, period = 5, color = Color(0xFFFFB86C), 1.0f),
        MAConfig(visible = true, period = 10, color = Color(0xFF67D4FF), 1.0f),
        MAConfig(visible = true, period = 20, color = Color(0xFFE58BEA), 1.0f),
        MAConfig(visible = false, period = 30, color = Color(0xFF8EA7FF), 1.0f),
        MAConfig(visible = true, period = 60, color = Color(0xFF82D99B), 1.0f),
        MAConfig(visible = false, period = 120, color = Color(0xFFFF8A80), 1.0f),
        MAConfig(visible = false, period = 250, color = Color(0xFF80F7FF), 1.0f),
        MAConfig(visible = false, period = 500, color = Color(0xFFFFE082), 1.0f),
        MAConfig(visible = false, period = 1000, color = Color(0xFFB388FF), 1.0f),
    ),
) {
    // Keeps MA and EMA from being drawn together, and EMA wins. For example, maVisible=true and
    // emaVisible=true give a copy with maVisible=false and emaVisible still true.
    fun normalizeMovingAverageVisible(): PrimaryChartConfig {
        return if (maVisible && emaVisible) {
            copy(maVisible = false)
        } else {
            // If nothing changes, the same instance comes back, so callers comparing references or
            // values see no change.
            this
        }
    }

    // Turns off all six buy and sell point flags and both segment divergence markers in one step.
    // Only the visible flag of each divergence config is changed, and its other settings are kept.
    fun withoutTradePointVisible(): PrimaryChartConfig {
        // If none of the eight flags is on, no copy is made.
        return if (
            buy1PointVisible ||
            buy2PointVisible ||
            buy3PointVisible ||
            sell1PointVisible ||
            sell2PointVisible ||
            sell3PointVisible ||
            segmentTopDivergence.visible ||
            segmentBottomDivergence.visible
        ) {
            copy(
                buy1PointVisible = false,
                buy2PointVisible = false,
                buy3PointVisible = false,
                sell1PointVisible = false,
                sell2PointVisible = false,
                sell3PointVisible = false,
                segmentTopDivergence = segmentTopDivergence.copy(visible = false),
                segmentBottomDivergence = segmentBottomDivergence.copy(visible = false),
            )
        } else {
            this
        }
    }

    // Turns on all eight flags that withoutTradePointVisible turns off. If even one is off, for
    // example only sell3PointVisible=false, the copy turns all eight on. Flags that were already
    // on stay on.
    fun withAllTradePointsVisible(): PrimaryChartConfig {
        return if (
            buy1PointVisible &&
            buy2PointVisible &&
            buy3PointVisible &&
            sell1PointVisible &&
            sell2PointVisible &&
            sell3PointVisible &&
            segmentTopDivergence.visible &&
            segmentBottomDivergence.visible
        ) {
            // This branch runs only when all eight flags are already true, and it returns the same
            // instance.
            this
        } else {
            copy(
                buy1PointVisible = true,
                buy2PointVisible = true,
                buy3PointVisible = true,
                sell1PointVisible = true,
                sell2PointVisible = true,
                sell3PointVisible = true,
                segmentTopDivergence = segmentTopDivergence.copy(visible = true),
                segmentBottomDivergence = segmentBottomDivergence.copy(visible = true),
            )
        }
    }

    // Maps each indicator type to its visibility flag. The when has no else branch, so any new
    // PrimaryChartIndicatorType entry must also be added here and in getColors. INTERVAL_SELECTION
    // reads intervalSelectionEnabled, not the shortcut flag.
    fun getVisible(type: PrimaryChartIndicatorType) = when (type) {
        PrimaryChartIndicatorType.INTERVAL_SELECTION -> intervalSelectionEnabled
        PrimaryChartIndicatorType.GRID -> gridBackgroundVisible
        PrimaryChartIndicatorType.SCALE -> scaleVisible
        PrimaryChartIndicatorType.CH -> crosshair.visible
        PrimaryChartIndicatorType.LTP -> lastPriceLine.visible
        PrimaryChartIndicatorType.MA -> maVisible
        PrimaryChartIndicatorType.EMA -> emaVisible
        PrimaryChartIndicatorType.BOLL -> bollVisible
        PrimaryChartIndicatorType.FIBONACCI -> fibonacciVisible
        PrimaryChartIndicatorType.PEN -> pen.visible
        PrimaryChartIndicatorType.SEGMENT_TOP_DIVERGENCE -> segmentTopDivergence.visible
        PrimaryChartIndicatorType.SEGMENT_BOTTOM_DIVERGENCE -> segmentBottomDivergence.visible
        PrimaryChartIndicatorType.SEGMENT -> segment.visible
        PrimaryChartIndicatorType.PEN_PIVOT -> penPivot.visible
        PrimaryChartIndicatorType.SEGMENT_PIVOT -> segmentPivot.visible
        PrimaryChartIndicatorType.TREND -> trend.visible
        PrimaryChartIndicatorType.BUY1_POINT -> buy1PointVisible
        PrimaryChartIndicatorType.BUY2_POINT -> buy2PointVisible
        PrimaryChartIndicatorType.BUY3_POINT -> buy3PointVisible
        PrimaryChartIndicatorType.SELL1_POINT -> sell1PointVisible
        PrimaryChartIndicatorType.SELL2_POINT -> sell2PointVisible
        PrimaryChartIndicatorType.SELL3_POINT -> sell3PointVisible
    }

    // A trade-point label is shown only when its own flag and the flag of the element it sits on
    // (pen or segment) are both on. The per-point element scope is not checked here. For example,
    // "2S" on SEGMENT with segment.visible=true and sell2PointVisible=false gives false.
    fun isTradePointVisible(
        tradePoint: String,
        elementKind: ChartElementKind,
    ): Boolean {
        val elementVisible = when (elementKind) {
            ChartElementKind.PEN -> pen.visible
            ChartElementKind.SEGMENT -> segment.visible
        }
        // Labels are matched as exact strings from "1B" to "3S". Any other text, including
        // lowercase or a blank string, counts as hidden.
        val pointVisible = when (tradePoint) {
            "1B" -> buy1PointVisible
            "2B" -> buy2PointVisible
            "3B" -> buy3PointVisible
            "1S" -> sell1PointVisible
            "2S" -> sell2PointVisible
            "3S" -> sell3PointVisible
            else -> false
        }
        // Both flags are worked out before the combined result is returned, so a hidden element
        // hides every point placed on it.
        return elementVisible && pointVisible
    }

    // Only the six buy and sell point types have their own scope. Every other type reports ALL,
    // which is also the constructor default for each point, so restoring a non-trade-point type
    // leaves the scopes unchanged.
    fun getTradePointElementScope(
        type: PrimaryChartIndicatorType
    ): TradePointElementScope {
        return when (type) {
            PrimaryChartIndicatorType.BUY1_POINT -> buy1PointElementScope
            PrimaryChartIndicatorType.BUY2_POINT -> buy2PointElementScope
            PrimaryChartIndicatorType.BUY3_POINT -> buy3PointElementScope
            PrimaryChartIndicatorType.SELL1_POINT -> sell1PointElementScope
            PrimaryChartIndicatorType.SELL2_POINT -> sell2PointElementScope
            PrimaryChartIndicatorType.SELL3_POINT -> sell3PointElementScope
            else -> TradePointElementScope.ALL
        }
    }

    // Sets the visibility of one buy or sell point. Any other type, including the two segment
    // divergence types, returns this unchanged, so this method cannot toggle pens, segments or
    // divergence markers.
    fun copyTradePointVisible(
        type: PrimaryChartIndicatorType,
        visible: Boolean,
    ): PrimaryChartConfig {
        return when (type) {
            PrimaryChartIndicatorType.BUY1_POINT -> copy(buy1PointVisible = visible)
            PrimaryChartIndicatorType.BUY2_POINT -> copy(buy2PointVisible = visible)
            PrimaryChartIndicatorType.BUY3_POINT -> copy(buy3PointVisible = visible)
            PrimaryChartIndicatorType.SELL1_POINT -> copy(sell1PointVisible = visible)
            PrimaryChartIndicatorType.SELL2_POINT -> copy(sell2PointVisible = visible)
            PrimaryChartIndicatorType.SELL3_POINT -> copy(sell3PointVisible = visible)
            else -> this
        }
    }

    // Works like copyTradePointVisible but writes the element scope. Types that are not trade
    // points leave the config unchanged.
    fun copyTradePointElementScope(
        type: PrimaryChartIndicatorType,
        elementScope: TradePointElementScope,
    ): PrimaryChartConfig {
        return when (type) {
            PrimaryChartIndicatorType.BUY1_POINT -> copy(buy1PointElementScope = elementScope)
            PrimaryChartIndicatorType.BUY2_POINT -> copy(buy2PointElementScope = elementScope)
            PrimaryChartIndicatorType.BUY3_POINT -> copy(buy3PointElementScope = elementScope)
            PrimaryChartIndicatorType.SELL1_POINT -> copy(sell1PointElementScope = elementScope)
            PrimaryChartIndicatorType.SELL2_POINT -> copy(sell2PointElementScope = elementScope)
            PrimaryChartIndicatorType.SELL3_POINT -> copy(sell3PointElementScope = elementScope)
            else -> this
        }
    }

    // Only the first buy and first sell point carry a divergence confirmation scope. The null
    // returned for every other type tells restoreTradePoint that there is nothing to reset.
    fun getDivergenceConfirmationScope(
        type: PrimaryChartIndicatorType,
    ): DivergenceConfirmationScope? {
        return when (type) {
            PrimaryChartIndicatorType.BUY1_POINT -> buy1DivergenceConfirmationScope
            PrimaryChartIndicatorType.SELL1_POINT -> sell1DivergenceConfirmationScope
            else -> null
        }
    }

    // Writes the confirmation scope for BUY1_POINT or SELL1_POINT only. For any other type the
    // value passed in is dropped.
    fun copyDivergenceConfirmationScope(
        type: PrimaryChartIndicatorType,
        confirmationScope: DivergenceConfirmationScope,
    ): PrimaryChartConfig {
        return when (type) {
            PrimaryChartIndicatorType.BUY1_POINT -> copy(
                buy1DivergenceConfirmationScope = confirmationScope,
            )

            PrimaryChartIndicatorType.SELL1_POINT -> copy(
                sell1DivergenceConfirmationScope = confirmationScope,
            )

            else -> this
        }
    }

    // Resets one trade point's visibility and element scope, and also its confirmation scope for
    // BUY1 or SELL1, to the constructor defaults. All other settings are kept. For example, a
    // visible BUY1_POINT with a different scope comes back hidden, with scope ALL and confirmation
    // CURRENT_LEVEL. For a type such as PEN, each step returns this, so the config is unchanged.
    fun restoreTradePoint(
        type: PrimaryChartIndicatorType,
    ): PrimaryChartConfig {
        // The defaults come from a new default instance, so changing a default parameter of the
        // constructor also changes what restore produces. Each call builds the full default
        // object, including both 10-entry moving-average lists.
        val defaultConfig = PrimaryChartConfig()
        // Visibility and scope are read from the default instance but written onto this instance,
        // so only the requested type's fields differ from the current config.
        val restoredConfig = copyTradePointVisible(
            type = type,
            visible = defaultConfig.getVisible(type),
        ).copyTradePointElementScope(
            type = type,
            elementScope = defaultConfig.getTradePointElementScope(type),
        )
        // For types with no confirmation scope, the elvis operator returns early with the result
        // of the first two steps.
        val confirmationScope = defaultConfig.getDivergenceConfirmationScope(type)
            ?: return restoredConfig

        return restoredConfig.copyDivergenceConfirmationScope(
            type = type,
            confirmationScope = confirmationScope,
        )
    }

    // Gives the colour swatches shown for an indicator. Colours that depend on price direction
    // come from marketColorMode, which defaults to RED_UP. The list length varies by type: empty
    // for INTERVAL_SELECTION, one colour for most types, three for LTP and BOLL, and a variable
    // count for MA, EMA and FIBONACCI.
    fun getColors(
        type: PrimaryChartIndicatorType,
        marketColorMode: MarketColorMode = MarketColorMode.RED_UP,
    ): List<Color> {
        return when (type) {
            PrimaryChartIndicatorType.INTERVAL_SELECTION -> emptyList()
            PrimaryChartIndicatorType.GRID -> listOf(gridBackgroundLineColor)
            // SCALE and CH always use fixed gray, whatever is set in the config.
            PrimaryChartIndicatorType.SCALE -> listOf(Color.Gray)
            PrimaryChartIndicatorType.CH -> listOf(Color.Gray)
            // The order is up, flat, down, so callers reading the list by index depend on this
            // order.
            PrimaryChartIndicatorType.LTP -> listOf(
                marketColorMode.up,
                marketColorMode.flat,
                marketColorMode.down,
            )

            // Only entries with visible set are used, in list order, whether or not maVisible is
            // on. With the default list this gives four colours, for periods 5, 10, 20 and 60.
            PrimaryChartIndicatorType.MA -> maConfigList.filter { it.visible }.map { it.color }.toList()
            // Uses the same filtering as MA but reads the separate EMA list, so the two legends
            // can differ in colour and count.
            PrimaryChartIndicatorType.EMA -> emaConfigList.filter { it.visible }.map { it.color }.toList()
            // The three BOLL colours are in upper, middle, lower order.
            PrimaryChartIndicatorType.BOLL -> listOf(
                bollIndicatorConfig.upperLineColor,
                bollIndicatorConfig.middleLineColor,
                bollIndicatorConfig.lowerLineColor,
            )

            // Gives one colour per entry of FibonacciLevel.baseLevels, in that order, looked up
            // through the config's colorOf.
            PrimaryChartIndicatorType.FIBONACCI -> FibonacciLevel.baseLevels.map {
                fibonacciIndicatorConfig.colorOf(it)
            }

            PrimaryChartIndicatorType.PEN -> listOf(pen.color)
            // Top divergence takes the down colour and bottom divergence the up colour, so both
            // follow the market colour mode instead of a fixed colour.
            PrimaryChartIndicatorType.SEGMENT_TOP_DIVERGENCE -> listOf(marketColorMode.down)
            PrimaryChartIndicatorType.SEGMENT_BOTTOM_DIVERGENCE -> listOf(marketColorMode.up)
            PrimaryChartIndicatorType.SEGMENT -> listOf(segment.color)
            PrimaryChartIndicatorType.PEN_PIVOT -> listOf(penPivot.color)
            PrimaryChartIndicatorType.SEGMENT_PIVOT -> listOf(segmentPivot.color)
            PrimaryChartIndicatorType.TREND -> listOf(trend.color)
            // All buy points use the up colour and all sell points the down colour, so switching
            // marketColorMode swaps both groups together.
            PrimaryChartIndicatorType.BUY1_POINT -> listOf(marketColorMode.up)
            PrimaryChartIndicatorType.BUY2_POINT -> listOf(marketColorMode.up)
            PrimaryChartIndicatorType.BUY3_POINT -> listOf(marketColorMode.up)
            PrimaryChartIndicatorType.SELL1_POINT -> listOf(marketColorMode.down)
            PrimaryChartIndicatorType.SELL2_POINT -> listOf(marketColorMode.down)
            PrimaryChartIndicatorType.SELL3_POINT -> listOf(marketColorMode.down)
        }
    }
}
