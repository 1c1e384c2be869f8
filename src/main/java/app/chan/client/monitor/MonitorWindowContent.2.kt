package app.chan.client.monitor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import chan.client.api.SecurityRepository
import chan.client.chart.StandardChart
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartViewModel
import app.chan.client.chart.model.ChartAction
import app.chan.client.chart.model.ChartAction3
import app.chan.client.chart.model.ChartMouseViewModel
import app.chan.client.chart.model.ChartSharedViewModel
import app.chan.client.chart.model.ChartViewModel
import app.chan.client.chart.model.StandardChartState
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.chart.timeshare.ChartBinder
import dzx.chan.client.chart.timeshare.TimeShareChart
import chan.client.chart.OverlayPlacement
import dzx.chan.client.chart.explanation.TradePointLifecycleFacts
import dzx.chan.client.chart.explanation.TradePointSnapshot
import dzx.chan.client.chart.explanation.SelectionHolder
import chan.client.chart.ChartPresentation
import dzx.chan.client.model.Security
import dzx.chan.client.mqtt.MqttManager
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

// Chart cell of the monitor window: keeps one monitor cell's chart, its view models and its
// effects in step with the cell's security, period and focused log.
@Composable
private fun MonitorChartCell(
    cell: MonitorCell,
    primaryConfig: PrimaryChartConfig,
    secondaryConfig: SecondaryChartConfig,
    followLatest: Boolean,
    monitorEnabled: Boolean,
    onSnapshot: suspend (StandardChartState) -> Unit,
    focusedLog: MonitorLog?,
    realtimeAllowed: Boolean,
    onSecondaryChartConfigClick: (SecondaryChartIndicatorType) -> Unit,
    inspectionLifecycleLookup: (TradePointSnapshot) -> TradePointLifecycleFacts,
    inspectionCoordinator: SelectionHolder
) {
    // Holds every view model of this cell so that one clear() releases them all.
    val chartViewModelStore = remember { ViewModelStore() }
    val primary = remember { PrimaryChartViewModel(false).also { chartViewModelStore.put("primary", it) } }
    val secondary = remember { SecondaryChartViewModel(false).also { chartViewModelStore.put("secondary", it) } }
    val chart = remember { ChartViewModel(SecurityRepository(), 1000, realtimeAllowed = realtimeAllowed).also { chartViewModelStore.put("chart", it) } }
    val sharedChartState = remember { ChartSharedViewModel().also { chartViewModelStore.put("shared", it) } }
    val mouseChartState = remember { ChartMouseViewModel().also { chartViewModelStore.put("mouse", it) } }
    val timeshare = remember { ChartBinder(SecurityRepository(), realtimeAllowed = realtimeAllowed).also { chartViewModelStore.put("timeshare", it) } }
    // The long-running collector below calls the newest callback without restarting.
    val latestOnSnapshot by rememberUpdatedState(onSnapshot)
    // Turning the monitor off cancels the collection; otherwise it runs until this cell leaves
    // composition.
    LaunchedEffect(chart, monitorEnabled) {
        if (monitorEnabled) {
            chart.state.collect { state ->
                val effectiveState = if (state.isLoading) state.copy(securityCode = "") else state
                // Loading states reach the callback with the security code cleared.
                latestOnSnapshot(effectiveState)
            }
        }
    }

    // Everything above this line runs even when the cell has no security, so snapshot reporting
    // keeps going; the effects and the chart below exist only while a security is set.
    val security: Security = cell.security ?: return

    // 聚焦日志后，将图表跳转到对应位置及前后 20 根 K 线
    LaunchedEffect(focusedLog?.id) {
        if (focusedLog != null) {
            // Suspends until the shared data holds a bar at or after the log's structural time; if
            // none arrives, it waits until the focused log changes.
            val data = sharedChartState.state
                .mapNotNull { it.marketDataSource }
                .first { list -> list.any { it.time >= focusedLog.structuralTime } }
            val targetIndex = data.indexOfFirst { it.time >= focusedLog.structuralTime }
            if (targetIndex >= 0) {
                // Twenty bars either side, clipped to the data: with 100 bars, index 5 gives 0..25
                // and index 95 gives 75..99.
                val start = (targetIndex - 20).coerceAtLeast(0)
                val end = (targetIndex + 20).coerceAtMost(data.lastIndex)
                sharedChartState.onAction(ChartAction3.ChangeVisibleRange(start, end))
            }
        }
    }

    // Also runs on first composition, so the view models start from the given configs.
    LaunchedEffect(primaryConfig, secondaryConfig) {
        primary.applyConfig(primaryConfig)
        secondary.setConfig(secondaryConfig)
    }

    // The topic and key are read once, at composition; the subscription is redone only when the
    // cell id changes.
    val subscribeQuoteTopic = security.subscribeQuoteTopic
    val subscribeKey = chart.state.value.subscribeKey
    LaunchedEffect(cell.id) {
        if (realtimeAllowed)
            MqttManager.subscribeWithOwner(subscribeQuoteTopic, subscribeKey)
    }
    // Runs when the cell id changes or the cell leaves composition: the quote subscription, the
    // timeshare scope and every stored view model are released together.
    DisposableEffect(cell.id) {
        onDispose {
            MqttManager.unsubscribe(subscribeKey)
            timeshare.viewModelScope.cancel()
            chartViewModelStore.clear()
        }
    }

    // Keyed on the cell id only; later config changes reach the view models through the effect
    // above rather than through a reload.
    LaunchedEffect(cell.id) {
        // The NONE period is drawn by the timeshare chart, so no K-line request is made.
        if (cell.period != KlineFreq.NONE) {
            val request = KlineRequest(
                securityCode = security.code,
                securityType = security.type,
                freq = cell.period,
                adjustment = primaryConfig.adjustmentType
            )
            chart.handleAction(
                ChartAction.LoadMarketData(
                    security = security,
                    request = request,
                    primaryConfig = primaryConfig,
                    secondaryConfig = secondaryConfig,
                    isRefresh = true
                )
            )
        }
    }

    val chartName = "${security.name}  ${security.symbol}  ${freqLabel(cell.period)}"
    Box(Modifier.fillMaxSize()) {
        if (cell.period == KlineFreq.NONE) {
            TimeShareChart(
                security = security,
                ts = timeshare,
                secondaryConfig = secondaryConfig,
                primaryConfig = primaryConfig,
                onSecondaryChartConfigClick = onSecondaryChartConfigClick,
                modifier = Modifier.fillMaxSize(),
                title = chartName,
                showStartHint = false,
                presentation = ChartPresentation(readOnly = true)
            )
        } else {
            StandardChart(
                chart = chart,
                sharedChartState = sharedChartState,
                mouseChartState = mouseChartState,
                primary = primary,
                secondary = secondary,
                onChartEvent = {},
                onContextMenu = { _, _, _ -> },
                followLatest = followLatest,
                onSecondaryChartConfigClick = onSecondaryChartConfigClick,
                modifier = Modifier.fillMaxSize(),
                title = chartName,
                showTradePoints = true,
                perGroupAggregation = true,
                allowRealtime = realtimeAllowed,
                showStartHint = false,
                inspectionLifecycleLookup = inspectionLifecycleLookup,
                inspectionCoordinator = inspectionCoordinator,
                overlayPlacement = OverlayPlacement.BottomStartOnHover,
            )
        }
    }
}
