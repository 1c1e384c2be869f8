/*
 * Immutable chart state that maps between screen pixels and candle indices or prices, using the
 * chart size, zoom, pan offset and the price range in indexRange. Prices map to y through
 * h·zoom.y·(1 − (v − minPrice)/priceMargin) + offset.y, and yToValue inverts this.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.enum.LineSizeType
import dzx.chan.client.enum.SecurityType

@Stable
data class ChartSharedState(
    val isReady: Boolean = false,
    val isLoading: Boolean = false,
    val chartSize: Size = Size.Zero,

    val densityScale: Float = 1f,
    val scaleWidth: Int = 70,

    val securityType: SecurityType = SecurityType.STK,
    val klineFreq: KlineFreq = KlineFreq.NONE,
    val markets: List<MarketData> = emptyList(),
    val chan: Chan = Chan(),
    val indexRange: IndexRange = IndexRange(first = 0, last = 0, 0.0, 0.0, 0.0),

    // 外边边距
    private val marginTop: Float = 0f,

    val offset: Offset = Offset.Zero,
    val baseLineSizeType: LineSizeType = LineSizeType.NORMAL,
    val lineSize: LineSize = LineSize(baseLineSizeType.width, baseLineSizeType.spacing),
    val rightBlankRatio: Float = 0.33333334f,

    val zoom: Offset = Offset(1F, 1F),

    val intervalNestings: List<IntervalNesting> = emptyList(),
)
{


    fun xToIndex(x: Float): Int {
        // 考虑偏移量后计算索引
        val adjustedX = x - offset.x
        // The pan-adjusted x is divided by one candle's extent, and toInt truncates toward zero.
        // For example, offset.x −100, extent 10 and x 55 give 155/10, which is index 15.
        return (adjustedX / (lineSize.totalExtent)).toInt()
    }

    fun priceToY(data: MarketData): Float {
        val scale = (data.close - indexRange.minPrice) / indexRange.priceMargin
        return ((chartSize.height * zoom.y) - (chartSize.height * zoom.y * scale)).toFloat() + offset.y
    }

    /**
     * With minPrice 10, priceMargin 20, height 100, zoom 1 and offset 0, the value 15 gives scale
     * 0.25, so y is 75. Larger values sit higher on screen.
     */
    fun valueToY(value: Double): Float {
        val scale = (value - indexRange.minPrice) / indexRange.priceMargin
        return ((chartSize.height * zoom.y) - (chartSize.height * zoom.y * scale)).toFloat() + offset.y
    }

    fun yToValue(offset: Offset?): Double {
        val value: Double
        // The parameter shadows the pan offset field. A null point returns 0.0.
        if (offset != null) {
            val y = offset.y - this.offset.y
            value = indexRange.minPrice + (1.0 - y / (chartSize.height * zoom.y)) * indexRange.priceMargin
        } else {
            value = 0.0
        }

        return value
    }

    val gridStep: Int get() {
        // 横向缩放越小，网格步长越大
        return when {
            // The ranges share their endpoints, and the first match wins, so 0.005 gives 20. Zoom
            // values of zero or below, or above 0.1, give 0.
            zoom.x in 0.000001f..0.005f -> 20
            zoom.x in 0.005f..0.02f -> 10
            zoom.x in 0.02f..0.05f -> 5
            zoom.x in 0.05f..0.1f -> 2
            else -> 0
        }
    }
}
