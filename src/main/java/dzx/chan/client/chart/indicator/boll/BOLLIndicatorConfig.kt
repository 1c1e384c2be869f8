/*
 * Holds the settings for a three-line band indicator: a period, a standard-deviation multiplier,
 * and the visibility, color and width of each of the middle, upper and lower lines.
 */
package dzx.chan.client.chart.indicator.boll

import androidx.compose.ui.graphics.Color
import dzx.chan.client.chart.enum.MarketColorMode
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class BOLLIndicatorConfig(
    val period: Int = 20,
    val standardDeviationMultiplier: Double = 2.0,
    val middleVisible: Boolean = true,
    val upperVisible: Boolean = true,
    val lowerVisible: Boolean = true,
    @Contextual val middleLineColor: Color = MarketColorMode.RED_UP.flat,
    @Contextual val upperLineColor: Color = MarketColorMode.RED_UP.up,
    @Contextual val lowerLineColor: Color = MarketColorMode.RED_UP.down,
    val middleLineWidth: Float = 1f,
    val upperLineWidth: Float = 1f,
    val lowerLineWidth: Float = 1f,
)
