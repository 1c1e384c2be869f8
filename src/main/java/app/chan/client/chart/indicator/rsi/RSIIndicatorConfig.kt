package app.chan.client.chart.indicator.rsi

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Configuration data class for RSI (Relative Strength Index) indicator.
 * 
 * @param rsi1LineColor Color for RSI line 1 (short-term).
 * @param rsi2LineColor Color for RSI line 2 (medium-term).
 * @param rsi3LineColor Color for RSI line 3 (long-term).
 * @param yAxisLabelCount Number of labels on Y-axis.
 * @param rsi1Visible Whether to show RSI line 1.
 * @param rsi1LineWidth Width of RSI line 1.
 * @param rsi2Visible Whether to show RSI line 2.
 * @param rsi2LineWidth Width of RSI line 2.
 * @param rsi3Visible Whether to show RSI line 3.
 * @param rsi3LineWidth Width of RSI line 3.
 * @param crossLabelVisible Whether to show cross line label.
 * @param rsi1Period Parameter 1 (short-term period, default: 6).
 * @param rsi2Period Parameter 2 (medium-term period, default: 12).
 * @param rsi3Period Parameter 3 (long-term period, default: 24).
 */
@Serializable
data class RSIIndicatorConfig(
    @Contextual
    val rsi1LineColor: Color = Color(0xFFE6963C),
    @Contextual
    val rsi2LineColor: Color = Color(0xFF4F94F5),
    @Contextual
    val rsi3LineColor: Color = Color(0xFFDB77D7),
    val yAxisLabelCount: Int = 5,
    val rsi1Visible: Boolean = true,
    val rsi1LineWidth: Float = 1f,
    val rsi2Visible: Boolean = true,
    val rsi2LineWidth: Float = 1f,
    val rsi3Visible: Boolean = true,
    val rsi3LineWidth: Float = 1f,
    val crossLabelVisible: Boolean = false,
    val rsi1Period: Int = 6,
    val rsi2Period: Int = 12,
    val rsi3Period: Int = 24,
)
