/*
 * Serializable monitor plan holding a layout, its cells, chart configs and alert delivery
 * preferences; validationError checks name, cell count, cell id uniqueness and cell securities in
 * that order and reports only the first failure.
 */
package app.chan.client.monitor

import chan.client.alert.AlertPreferences
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@OptIn(ExperimentalUuidApi::class)
@Serializable
data class MonitorPlan(
    val id: String = Uuid.random().toString(),
    val name: String = "",
    val layout: MonitorLayout = MonitorLayout.GRID,
    val cells: List<MonitorCell> = List(4) { MonitorCell() },
    val primaryConfig: PrimaryChartConfig = PrimaryChartConfig(),
    val secondaryConfig: SecondaryChartConfig = SecondaryChartConfig(),
    val deliveryPreferences: AlertPreferences = AlertPreferences(),
    val followLatest: Boolean = true,
    val revision: Long = 0,
    val createdAt: String = "",
) {
    /** Returns a message describing the first problem with this plan, or null if it is valid. */
    fun validationError(): String? {
        val trimmedName = name.trim()
        // Only the trimmed length counts, so "  ab  " passes as 2 characters and an all-space name
        // fails.
        if (trimmedName.length !in 1..40) return "名称须为 1～40 个字符"
        if (cells.size != layout.count) return "网格数量与布局不一致"
        // Any repeated id shrinks the distinct list, e.g. ids a, b, a give 2 versus 3.
        if (cells.map(MonitorCell::id).distinct().size != cells.size) return "网格标识重复"
        // A single cell without a security fails the plan.
        if (cells.any { it.security == null }) return "请为每个网格选择证券"
        return null
    }
}
