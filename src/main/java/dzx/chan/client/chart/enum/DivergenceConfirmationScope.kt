/*
 * Three serializable confirmation scopes, each with a display title and a description.
 */
package dzx.chan.client.chart.enum

import kotlinx.serialization.Serializable

@Serializable
enum class DivergenceConfirmationScope(
    val title: String,
    val description: String,
) {
    CURRENT_LEVEL("本级", "仅要求当前级别背驰。"),
    CURRENT_AND_LOWER_LEVEL("本级+次级", "当前级别与次级别都背驰后确认。"),
    ALL_LEVELS("全级别", "区间套：当前级别及所有递归次级别都背驰后确认。"),
}
