/*
 * Lists secondary chart indicators with a title, a description and flags for config and switch
 * visibility, serialized under a fixed name.
 */
package dzx.chan.client.chart.enum

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dzx.chan.client.chart.enum.SecondaryChartIndicatorType")
enum class SecondaryChartIndicatorType(
    val title: String,
    val desc: String,
    val configVisible: Boolean = false,
    val switchVisible: Boolean = true
) {
    GRID("GRID", "网格背景", false, false),
    SCALE("SCALE", "刻度标签", true, false),
    VOL("VOL", "VOL:成交量", true),
    MACD("MACD", "MACD:异同移动平均线", true),
    KDJ("KDJ", "KDJ:随机指标", true),
    RSI("RSI", "RSI:相对强弱指标", true),
    TIME("TIME", "TIME:时间线", false, false);

    companion object {
        fun of(s: String?): SecondaryChartIndicatorType? {
            // Matches on the enum name, title or description and returns the first hit, or null
            // for unknown or null input.
            return entries.firstOrNull { it.name == s || it.title == s || it.desc == s }
        }
    }
}
