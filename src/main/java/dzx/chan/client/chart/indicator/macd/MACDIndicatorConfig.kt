package dzx.chan.client.chart.indicator.macd

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * MACD（异同移动平均线）指标配置
 *
 * 封装 MACD 指标渲染所需的所有配置项，包括 DIF、DEA、MACD 组件的可见性、
 * 线宽、颜色、参数周期，以及纵轴标签和金叉死叉标记设置。
 *
 * @property difLineColor DIF 线颜色，默认橙色
 * @property deaLineColor DEA 线颜色，默认蓝色
 * @property yAxisLabelCount 纵轴标签数量，默认 5
 * @property yAxisLabelPadding 纵轴标签边距，默认 4
 * @property difVisible 是否显示 DIF 线，默认 true
 * @property difLineWidth DIF 线宽，默认 2.0f
 * @property deaVisible 是否显示 DEA 线，默认 true
 * @property deaLineWidth DEA 线宽，默认 1.0f
 * @property macdVisible 是否显示 MACD 柱状图，默认 true
 * @property macdLineWidth MACD 柱状图宽度，默认 3.0f
 * @property crossLabelVisible 是否显示金叉/死叉标记，默认 false
 * @property difPeriod DIF 周期，默认 12
 * @property deaPeriod DEA 周期，默认 26
 * @property macdPeriod MACD 周期，默认 9
 */
@Serializable
data class MACDIndicatorConfig(
    // ===== 颜色配置 =====
    @Contextual val difLineColor: Color = Color(0xFFE6963C),
    @Contextual val deaLineColor: Color = Color(0xFF4F94F5),
    // ===== 纵轴标签配置 =====
    val yAxisLabelCount: Int = 5,
    val yAxisLabelPadding: Int = 4,
    // ===== DIF 配置 =====
    val difVisible: Boolean = true,
    val difLineWidth: Float = 2f,
    // ===== DEA 配置 =====
    val deaVisible: Boolean = true,
    val deaLineWidth: Float = 1f,
    // ===== MACD 柱状图配置 =====
    val macdVisible: Boolean = true,
    val macdLineWidth: Float = 3f,
    // ===== 金叉死叉标记 =====
    val crossLabelVisible: Boolean = false,
    // ===== 参数配置 =====
    val difPeriod: Int = 12,
    val deaPeriod: Int = 26,
    val macdPeriod: Int = 9
)
