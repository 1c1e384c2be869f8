/*
 * Holds serializable settings for drawing Fibonacci levels on a chart: label visibility, the
 * element type the levels are built on, line length in dp, line width, and seven stored colors.
 * colorOf reads a color for any of the thirteen levels and copyLevelColor writes one. Both use the
 * same level-to-field mapping, so they must be changed together or a color set for a level would
 * not be the one read back.
 */
package chan.client.chart.indicator.fibonacci

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class FibonacciIndicatorConfig(
    val labelVisible: Boolean = true,
    val elementType: FibonacciElementType = FibonacciElementType.PEN,
    val lineLengthDp: Int = 60,
    val lineWidth: Float = 1f,

    @Contextual
    val zeroLineColor: Color = Color(0xFFE85D75),
    @Contextual
    val level236LineColor: Color = Color(0xFFD946EF),
    @Contextual
    val level382LineColor: Color = Color(0xFFA855F7),
    @Contextual
    val level50LineColor: Color = Color(0xFF6366F1),
    @Contextual
    val level618LineColor: Color = Color(0xFF06B6D4),
    @Contextual
    val level786LineColor: Color = Color(0xFF14B8A6),
    @Contextual
    val oneHundredLineColor: Color = Color(0xFFF59E0B)
)  {

    // Extension levels above 100% reuse the colors of their counterparts below 100%.
    fun colorOf(level : FibonacciLevel): Color {
        // The when has no else branch and covers every FibonacciLevel, so adding a new level stops
        // compilation until it is mapped here and in copyLevelColor.
        return when(level){
            FibonacciLevel.ZERO -> zeroLineColor
            FibonacciLevel.LEVEL_23_6 -> level236LineColor
            FibonacciLevel.LEVEL_38_2 -> level382LineColor
            FibonacciLevel.LEVEL_50 -> level50LineColor
            FibonacciLevel.LEVEL_61_8 -> level618LineColor
            FibonacciLevel.LEVEL_78_6 -> level786LineColor
            FibonacciLevel.ONE_HUNDRED -> oneHundredLineColor
            FibonacciLevel.LEVEL_123_6 -> level236LineColor
            FibonacciLevel.LEVEL_138_2 -> level382LineColor
            FibonacciLevel.LEVEL_150 -> level50LineColor
            FibonacciLevel.LEVEL_161_8 -> level618LineColor
            FibonacciLevel.LEVEL_178_6 -> level786LineColor
            FibonacciLevel.TWO_HUNDRED -> oneHundredLineColor
        }
    }

    /**
     * The receiver is left unchanged; the caller must keep the returned copy.
     */
    fun copyLevelColor(level: FibonacciLevel, color : Color) : FibonacciIndicatorConfig{
        return when(level){
            FibonacciLevel.ZERO -> copy(zeroLineColor = color)
            FibonacciLevel.LEVEL_23_6 ->  copy(level236LineColor = color)
            FibonacciLevel.LEVEL_38_2 ->  copy(level382LineColor = color)
            FibonacciLevel.LEVEL_50 ->  copy(level50LineColor = color)
            FibonacciLevel.LEVEL_61_8 ->  copy(level618LineColor = color)
            FibonacciLevel.LEVEL_78_6 ->  copy(level786LineColor = color)
            FibonacciLevel.ONE_HUNDRED ->  copy(oneHundredLineColor = color)
            // Extension levels write to the same field as their lower counterpart. For example,
            // copyLevelColor(LEVEL_150, c) followed by colorOf(LEVEL_50) also returns c.
            FibonacciLevel.LEVEL_123_6 -> copy(level236LineColor = color)
            FibonacciLevel.LEVEL_138_2 -> copy(level382LineColor = color)
            FibonacciLevel.LEVEL_150 -> copy(level50LineColor = color)
            FibonacciLevel.LEVEL_161_8 -> copy(level618LineColor = color)
            FibonacciLevel.LEVEL_178_6 -> copy(level786LineColor = color)
            FibonacciLevel.TWO_HUNDRED -> copy(oneHundredLineColor = color)
        }
    }

}
