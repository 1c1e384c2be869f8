package dzx.chan.client.chart.timeshare

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * 标签布局请求。
 *
 * @property price 业务价格。
 * @property anchor 图表坐标系里的价格锚点。
 * @property size 标签绘制尺寸。
 * @property above 是否优先放在锚点上方；候选位置冲突时会自动尝试另一侧。
 * @property alignRight 是否让标签右边贴近锚点。
 * @property text 已经格式化好的标签文本，例如 `ZD = 12.30`。
 */
internal data class TimeShareLabelRequest(
    val price: Double,
    val anchor: Offset,
    val size: Size,
    val above: Boolean,
    val alignRight: Boolean,
    val text: String,
    val alignLeft: Boolean,
)
