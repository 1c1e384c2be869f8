package dzx.chan.client.chart.indicator.vol

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import app.chan.client.chart.model.MAConfig
import kotlinx.serialization.Serializable

/**
 * 属性配置
 *
 * @property showVolumeScale 是否显示刻度尺
 * @property volumeScaleSteps 刻度尺的刻度数
 * @property volumeScalePadding 刻度尺数字与指标数据图框的间距
 *
 * @property maVisible 是否显示ma均线
 * @property maConfigList ma均线属性配置
 */
@Serializable
@Stable
data class VolumeIndicatorConfig(
    val showVolumeScale: Boolean = true,
    val volumeScaleSteps: Int = 8,
    val volumeScalePadding: Float = 4f,

    val maVisible: Boolean = true,
    val maConfigList: List<MAConfig> = listOf(
        MAConfig(false, 5, Color(0xffe6963c), 1f),
        MAConfig(false, 10, Color(0xff54abe2), 1f),
        MAConfig(false, 20, Color(0xffdb77d7), 1f),
        MAConfig(false, 30, Color(0xff427df8), 1f),
        MAConfig(false, 60, Color(0xff5dc283), 1f),
        MAConfig(false, 120, Color(0xffec6d64), 1f),
        MAConfig(false, 250, Color(0xff78fbfe), 1f),
        MAConfig(false, 500, Color(0xfff2cf4d), 1f),
        MAConfig(false, 1000, Color(0xff9051f7), 1f),
    ),
)
