package app.chan.client.monitor

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.explanation.TradeExplanationHolder
import dzx.chan.client.chart.explanation.TradePointLifecycleFacts
import dzx.chan.client.chart.explanation.TradePointSnapshot
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import dzx.chan.client.userinfo.ActionButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.Lazy

@Composable
private fun MonitorTopBar(leading: @Composable () -> Unit, title: @Composable (Modifier, String) -> Unit, plan: MonitorPlan?, pausedFlow: MutableStateFlow<Boolean>, extraActions: @Composable RowScope.() -> Unit, onFullscreen: () -> Unit, trailing: @Composable () -> Unit, lastRefreshState: MutableLongState, pausedState: State<Boolean>, editing: MutableState<Boolean>, panel: MutableState<String>, fullscreen: MutableState<Boolean>, onSettings: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        leading()
        // The weighted title takes the leftover width and pushes the buttons to the end; a
        // placeholder is shown until the plan loads.
        title(Modifier.weight(1f), plan?.name ?: "正在读取盯盘…")
        // Rebuilt only when a different flow is passed, so each writes go to the current flow.
        val onUpdatePaused = remember(pausedFlow) { { paused: Boolean -> pausedFlow.value = paused } }
        val onEditEnter = remember { { resetMonitorState(editing, panel) } }
        val onShowLogs = remember { { panel.value = "logs" } }
        val onEnableToggle = remember { { enableFullscreen(fullscreen) } }
        val onOpenSettings = remember { { runAndSelectSettings(onSettings, panel) } }
        MonitorToolButtons(plan != null, lastRefreshState.longValue, pausedState.value, onUpdatePaused, onEditEnter, onShowLogs, onEnableToggle, onOpenSettings, toolbar = true, extraActions = extraActions)
        ActionButton("全屏", toolbar = true, onClick = onFullscreen, fontSize = DialogButtonText.sp())
        trailing()
    }
}

private fun resetMonitorState(editing: MutableState<Boolean>, panel: MutableState<String>) {
    editing.value = true
    panel.value = ""
}

private fun enableFullscreen(fullscreen: MutableState<Boolean>) {
    fullscreen.value = true
}

/**
 * The settings callback runs before the panel switches to settings.
 */
private fun runAndSelectSettings(show: () -> Unit, panel: MutableState<String>) {
    show()
    panel.value = "settings"
}

/**
 * Looks up trade facts only while the plan's saved primary and secondary configs equal the current
 * chart configs, because the log is searched by this plan's revision; otherwise it returns null
 * and no facts are shown.
 */
private fun buildCellChart(plan: MonitorPlan, logCache: Lazy<MonitorLogCache>, cell: MonitorCell, primaryChartConfigState: State<PrimaryChartConfig>, secondaryChartConfigState: State<SecondaryChartConfig>, snapshot: TradePointSnapshot): TradePointLifecycleFacts? =
    if (plan.primaryConfig == primaryChartConfigState.value && plan.secondaryConfig == secondaryChartConfigState.value) logCache.value.find(snapshot, cell, plan.revision) else null

@Composable
private fun MonitorCellChart(plan: MonitorPlan, fullscreen: Boolean, activePlan: State<MonitorPlan?>, primaryChartConfigState: State<PrimaryChartConfig>, secondaryChartConfigState: State<SecondaryChartConfig>, changeCounter: ChanCounter, tradeTaskState: State<String>, scope: CoroutineScope, updateSignal: Channel<String>, onHover: (Offset) -> Unit, logCache: Lazy<MonitorLogCache>, selectionHolder: TradeExplanationHolder, paused: State<Boolean>, activeCellEnabled: MutableState<Boolean>, selectedLogState: MutableState<MonitorLog?>, symbol: String, updateSymbol: MutableState<String>, monitorTicksState: MutableState<Ticks>, index: Int) {
    // index must be within plan.cells, or this throws IndexOutOfBoundsException.
    val cell = plan.cells[index]
    // A change to the cell id, security code, period or fullscreen discards everything remembered
    // below, so the chart observer and snapshot callback are rebuilt for the new cell.
    key(cell.id, cell.security?.code, cell.period, fullscreen) {
        val primaryIndicatorConfig = primaryChartConfigState.value
        val secondaryIndicatorConfig = secondaryChartConfigState.value
        val updatePaused = paused.value
        // Only the first cell showing the same security and period is highlighted.
        val isSelected = fullscreen && activeCellEnabled.value && plan.cells.indexOfFirst { it.security?.code == cell.security?.code && it.security?.type == cell.security?.type && it.period == cell.period } == index
        // A selected log applies only to a cell with the same security code and period code; other
        // cells get null.
        val currentSelectedLog = selectedLogState.value?.takeIf { it.securityCode == cell.security?.code && it.period == cell.period.code }
        // symbol, monitorTicksState and updateSymbol are not keys, so a change to only those keeps
        // the existing observer until the key block above restarts.
        val onChartObserver = remember(activePlan, primaryChartConfigState, secondaryChartConfigState, changeCounter, tradeTaskState, scope, updateSignal) { ChartMonitorCoroutine(symbol, changeCounter, activePlan, primaryChartConfigState, secondaryChartConfigState, tradeTaskState, scope, updateSignal, monitorTicksState, updateSymbol) }
        val onChartTradeSnapshot = remember(plan, primaryChartConfigState, secondaryChartConfigState, logCache, cell) { { snapshot: TradePointSnapshot -> buildCellChart(plan, logCache, cell, primaryChartConfigState, secondaryChartConfigState, snapshot) } }
        MonitorChartCell(cell, primaryIndicatorConfig, secondaryIndicatorConfig, updatePaused, isSelected, onChartObserver, currentSelectedLog, fullscreen, onHover, onChartTradeSnapshot, selectionHolder)
    }
}
