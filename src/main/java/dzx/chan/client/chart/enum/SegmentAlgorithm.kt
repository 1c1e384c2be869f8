/*
 * Names the two segment-splitting algorithms; flag holds the display label and desc the rules each
 * applies.
 */
package dzx.chan.client.chart.enum

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dzx.chan.client.chart.enum.SegmentAlgorithm")
enum class SegmentAlgorithm(val flag: String, val desc: String) {
    SIMPLE("标准算法", "三笔重叠、方向延续；有缺口时按特征序列确认，可选空间破坏。"),
    FEATURE_SEQUENCE("严格特征序列", "至少三笔；无缺口按特征分型终结，有缺口等待反向第二特征序列分型，不使用空间破坏。"),
}
