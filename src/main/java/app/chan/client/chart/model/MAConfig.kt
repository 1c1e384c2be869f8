package app.chan.client.chart.model

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * 均线配置
 */
@Serializable
data class MAConfig(
    val visible: Boolean,   // 是否显示
    val period: Int,        // 均线周期
    @Contextual val color: Color,   // 均线颜色
    val lineWidth: Float = 2f       // 均线宽度
)
