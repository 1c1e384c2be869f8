package chan.client.chart.drawing

import dzx.chan.client.chart.enum.KlineFreq
import kotlinx.serialization.Serializable

/**
 * 单条绘图。
 *
 * [colorArgb] 以 Long 保存 ARGB 颜色值。
 */
@Serializable
data class ChartDrawing(
    val id: String,
    val kind: DrawingKind,
    val originFreq: KlineFreq,
    val anchors: List<DrawingAnchor>,
    val colorArgb: Long = 0xFF2474F5,
    val lineWidthDp: Float = 2f,
    val lineStyle: DrawingLineStyle = DrawingLineStyle.SOLID,
    val locked: Boolean = false,
    val acrossPeriods: Boolean = true,
    val text: String = "",
)
