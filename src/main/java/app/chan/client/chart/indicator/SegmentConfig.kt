package app.chan.client.chart.indicator

import androidx.compose.ui.graphics.Color
import dzx.chan.client.chart.enum.SegmentAlgorithm
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * 线段配置
 * - [algorithm] 线段划分算法
 * - [standardized] 是否使用标准化线段处理
 * - [spaceDamageEnabled] 是否启用空间破坏处理，阈值见 [spaceDamageRate]
 */
@Serializable
data class SegmentConfig(
    val visible: Boolean                      = true,                 // 显示开关
    val algorithm: SegmentAlgorithm           = SegmentAlgorithm.SIMPLE, // 线段算法
    val standardized: Boolean                 = true,                 // 是否使用标准化线段处理
    @Contextual
    val color: Color                          = Color(0xFF5857B6),          // 当前走势线段颜色
    // 线条设置
    val lineWidth: Float                      = 3f,                   // 当前走势线宽度
    val spaceDamageEnabled: Boolean           = false,                // 是否启用空间破坏处理
    val spaceDamageRate: Double               = 1.0,                  // 空间破坏阈值
    // 文本标签设置
    val textLabelVisible: Boolean             = true,                 // 线段端点标签显示
)
