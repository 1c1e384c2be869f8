package dzx.chan.client.chart.timeshare

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * 布局后的标签。
 *
 * @property anchor 标签对应的图表坐标点。
 * @property bounds 标签矩形，已经由 [placeLabels] 避让并限制在图表内。
 */
internal data class TimeShareLabelPlacement(
    val price: Double,
    val anchor: Offset,
    val bounds: Rect,
    val text: String,
)
