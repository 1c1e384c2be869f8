/*
 * Lists the selectable calculation engines with a display title and description; visible defaults
 * to true, and COMPARE is the only entry that sets it false.
 */
package dzx.chan.client.chart.enum

import kotlinx.serialization.Serializable

@Serializable
enum class ChanCalculationEngine(
    val title: String,
    val description: String,
    val visible: Boolean = true,
) {
    FULL(
        title = "全量计算",
        description = "每次按完整行情计算，保留原有行为。",
    ),
    INCREMENTAL(
        title = "增量计算",
        description = "复用历史状态，更新活动结构；历史修订从检查点恢复。",
    ),
    COMPARE(
        title = "双引擎对照",
        description = "同时运行两套引擎并记录差异，仅显示全量结果，耗时会增加。",
        visible = false,
    ),
}
