/*
 * Builds a MonitorPlan from the current chart layout. Any readiness check or plan validation that
 * fails is thrown as an IllegalArgumentException.
 */
package dzx.chan.client.screen.favorite

import chan.client.alert.AlertPreferences
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.enum.LayoutWindowType
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import dzx.chan.client.model.Security
import app.chan.client.monitor.MonitorCell
import app.chan.client.monitor.MonitorLayout
import app.chan.client.monitor.MonitorPlan

/**
 * 由当前图表布局生成盯盘计划；图表尚未就绪或计划校验失败时抛出 IllegalArgumentException。
 */
fun createMonitorPlan(
    security: Security,
    layoutType: LayoutWindowType,
    cells: List<MonitorCell>,
    primaryConfig: PrimaryChartConfig,
    secondaryConfig: SecondaryChartConfig
): MonitorPlan {
    // Cells beyond the layout's pane count are ignored.
    val paneCells = cells.take(layoutType.paneNum)
    // Fails if there are fewer cells than panes, if any cell holds another security, or if any
    // period is still NONE.
    require(
        paneCells.size == layoutType.paneNum &&
            paneCells.all { security.isSame(it.security) && it.period != KlineFreq.NONE }
    ) { "图表正在初始化，请稍后再加入盯盘" }
    val name = security.name
    // Each of the nine window types maps to exactly one monitor layout.
    val layout = when (layoutType) {
        LayoutWindowType.H1 -> MonitorLayout.SINGLE
        LayoutWindowType.H2 -> MonitorLayout.COLUMNS
        LayoutWindowType.V2 -> MonitorLayout.ROWS
        LayoutWindowType.T1B2 -> MonitorLayout.TOP
        LayoutWindowType.T2B1 -> MonitorLayout.BOTTOM
        LayoutWindowType.L1R2 -> MonitorLayout.LEFT
        LayoutWindowType.L2R1 -> MonitorLayout.RIGHT
        LayoutWindowType.T2B2 -> MonitorLayout.GRID
        LayoutWindowType.T3B3 -> MonitorLayout.GRID_6
    }
    // The plan's copy of the primary config always shows the last-price line, and a non-null
    // validationError becomes the exception message.
    return MonitorPlan(
        name = name,
        layout = layout,
        // 复制单元格及证券，盯盘计划不与当前图表共享实例
        cells = paneCells.map { it.copy(security = it.security?.copy()) },
        primaryConfig = primaryConfig.copy(lastPriceLine = primaryConfig.lastPriceLine.copy(visible = true)),
        secondaryConfig = secondaryConfig,
        deliveryPreferences = AlertPreferences(true, true)
    ).also { plan ->
        plan.validationError()?.let { throw IllegalArgumentException(it) }
    }
}
