package app.chan.client.chart.indicator

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * 笔枢轴范围区域展示配置。
 */
@Serializable
data class PenPivotConfig(
    val visible: Boolean = true,
    val timeValidityEnabled: Boolean = false,
    val allLineOverlap: Boolean = true,
    val enterLeaveSameDirection: Boolean = true,
    val segmentBoundedSameDirection: Boolean = true,
    @Contextual val color: Color = Color(0xFF769BA1).copy(alpha = 0.10f),
    @Contextual val borderColor: Color = Color(0xFF769BA1).copy(alpha = 0.50f),
    val borderLineWidth: Float = 2f,
)
