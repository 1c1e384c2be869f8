/*
 * Holds the serializable display settings for the secondary chart area: a visibility flag for each
 * indicator and for the time, grid and scale layers, plus nested configs for volume, MACD, KDJ and
 * RSI. Callers pass a SecondaryChartIndicatorType to getVisible and getColors, which map it to the
 * matching flag or colors. visibleCount totals only the four indicator flags. Because Color is
 * @Contextual, a serializer for it must be registered in the serializers module in use.
 */
package app.chan.client.chart.indicator

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import dzx.chan.client.chart.indicator.kdj.KDJIndicatorConfig
import dzx.chan.client.chart.indicator.macd.MACDIndicatorConfig
import app.chan.client.chart.indicator.rsi.RSIIndicatorConfig
import dzx.chan.client.chart.indicator.vol.VolumeIndicatorConfig
import dzx.chan.client.ext.converter.boolToInt
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * All properties are vals, so a change means building a new instance with copy(). By default VOL
 * and MACD are shown while KDJ and RSI are hidden.
 */
@Stable
@Serializable
data class SecondaryChartConfig(
    val gridBackgroundVisible: Boolean = true,

    @Contextual
    val gridBackgroundLineColor: Color = Color.Gray.copy(alpha = 0.3f),

    val scaleVisible: Boolean = true,

    val volVisible: Boolean = true,

    val macdVisible: Boolean = true,

    val kdjVisible: Boolean = false,

    val rsiVisible: Boolean = false,

    val timeVisible: Boolean = true,

    val volumeIndicatorConfig: VolumeIndicatorConfig = VolumeIndicatorConfig(),

    val macdIndicatorConfig: MACDIndicatorConfig = MACDIndicatorConfig(),

    val kdjIndicatorConfig: KDJIndicatorConfig = KDJIndicatorConfig(),

    val rsiIndicatorConfig: RSIIndicatorConfig = RSIIndicatorConfig(),
) {

    /** Number of visible indicator panes (VOL, MACD, KDJ, RSI). */
    val visibleCount: Int
        get() {
            // The time, grid and scale flags are left out, so toggling them never changes this
            // count.
            return volVisible.boolToInt() + macdVisible.boolToInt() + kdjVisible.boolToInt() + rsiVisible.boolToInt()
        }


    /**
     * The when is an expression over the enum with no else branch, so any new constant needs a
     * branch here and in getVisible.
     */
    fun getColors(type: SecondaryChartIndicatorType): List<Color> {
        return when (type) {
            SecondaryChartIndicatorType.VOL -> {
                // Only visible moving-average entries add a color, kept in list order. The result
                // can be shorter than maConfigList, or empty when every entry is hidden.
                volumeIndicatorConfig.maConfigList.filter { it.visible }.map { m -> m.color }.toList()
            }

            SecondaryChartIndicatorType.MACD -> {
                // Always two colors, DIF before DEA, whatever the other MACD settings are.
                listOf(macdIndicatorConfig.difLineColor, macdIndicatorConfig.deaLineColor)
            }

            SecondaryChartIndicatorType.KDJ -> {
                listOf(
                    kdjIndicatorConfig.kLineColor, kdjIndicatorConfig.dLineColor, kdjIndicatorConfig.jLineColor
                )
            }

            SecondaryChartIndicatorType.RSI -> {
                listOf(
                    rsiIndicatorConfig.rsi1LineColor, rsiIndicatorConfig.rsi2LineColor, rsiIndicatorConfig.rsi3LineColor
                )
            }

            // TIME and SCALE return a constant gray that no field of this class can change.
            SecondaryChartIndicatorType.TIME -> {
                listOf(Color.Gray)
            }

            SecondaryChartIndicatorType.GRID -> {
                listOf(gridBackgroundLineColor)
            }

            SecondaryChartIndicatorType.SCALE -> {
                listOf(Color.Gray)
            }
        }
    }

    /**
     * Covers all seven types, unlike visibleCount, which counts only the four indicators.
     */
    fun getVisible(type: SecondaryChartIndicatorType): Boolean {
        return when (type) {
            SecondaryChartIndicatorType.VOL -> volVisible
            SecondaryChartIndicatorType.MACD -> macdVisible
            SecondaryChartIndicatorType.KDJ -> kdjVisible
            SecondaryChartIndicatorType.RSI -> rsiVisible
            SecondaryChartIndicatorType.TIME -> timeVisible
            SecondaryChartIndicatorType.GRID -> gridBackgroundVisible
            SecondaryChartIndicatorType.SCALE -> scaleVisible
        }
    }
}
