/*
 * Holds the serializable settings for a KDJ chart indicator: line colours, widths and visibility,
 * y-axis label count, a cross-label toggle and three calculation periods, each with a default.
 */
package dzx.chan.client.chart.indicator.kdj

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class KDJIndicatorConfig(
    // 基础样式
    @Contextual
    val kLineColor: Color = Color(0xFFE6963C),
    @Contextual
    val dLineColor: Color = Color(0xFF4F94F5),
    @Contextual
    val jLineColor: Color = Color(0xFFDB77D7),
    val yAxisLabelCount: Int = 5,
    // 参数列表
    val kVisible: Boolean = true,
    val kLineWidth: Float = 2f,
    val dVisible: Boolean = true,
    val dLineWidth: Float = 1f,
    val jVisible: Boolean = true,
    val jLineWidth: Float = 1f,
    val crossLabelVisible: Boolean = false,
    // 计算参数
    val rsvPeriod: Int = 9,
    val kPeriod: Int = 3,
    val dPeriod: Int = 3,
)
