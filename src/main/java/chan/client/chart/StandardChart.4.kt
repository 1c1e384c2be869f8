package chan.client.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.chan.client.GlobalState
import chan.client.chart.drawing.ChartDrawing
import chan.client.chart.drawing.DrawingScope
import chan.client.chart.drawing.DrawingScopeState
import chan.client.chart.drawing.DrawingState
import chan.client.chart.drawing.DrawingSyncStatus
import chan.client.chart.drawing.DrawingTextEditor
import chan.client.chart.drawing.DrawingToolbar
import chan.client.chart.drawing.resolveDrawingGeometry
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.explanation.SelectionHolder
import dzx.chan.client.chart.explanation.TradePointExplanationPanel
import dzx.chan.client.chart.explanation.TradePointLifecycleFacts
import dzx.chan.client.chart.explanation.TradePointObservation
import dzx.chan.client.chart.explanation.TradePointOverlay
import dzx.chan.client.chart.explanation.TradePointSnapshot
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import dzx.chan.client.chart.indicator.slider.SliderIndicator
import dzx.chan.client.chart.indicator.time.TimeIndicator
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartMouseViewModel
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.ChartViewModel
import app.chan.client.chart.model.ChartViewport
import app.chan.client.chart.model.StandardChartState
import dzx.chan.client.common.Checkpoint
import kotlinx.coroutines.CoroutineScope

@Composable
private fun BoxWithConstraintsScope.StandardChartLayout(
    secondaryConfig: SecondaryChartConfig,
    mainPaneRatio: Checkpoint,
    drawingEntryVisible: Boolean,
    entryPlacement: OverlayPlacement,
    drawingState: DrawingState,
    drawingEnabled: Boolean,
    drawingRuntime: DrawingScopeState?,
    drawingScope: DrawingScope?,
    globalState: State<GlobalState>,
    drawings: List<ChartDrawing>,
    chartSharedState: State<ChartSharedState>,
    dividerVisible: Boolean,
    presentation: ChartPresentation,
    secondaryViewport: ChartViewport,
    axisVisible: Boolean,
    axisLabelPosition: ChartAxisLabelPosition,
    tradePointOverlay: TradePointOverlay,
    selectionHolder: SelectionHolder,
    compact: Boolean,
    primaryTouchHandler: ChartTouchHandler,
    coroutineScope: CoroutineScope,
    primaryChartState: State<*>,
    crosshairController: CrosshairController,
    primaryViewModel: PrimaryChartViewModel,
    mouseViewModel: ChartMouseViewModel,
    primaryConfig: PrimaryChartConfig,
    primaryViewport: ChartViewport,
    onPrimaryAction: (Any?) -> Unit,
    primaryExtraState: State<*>,
    symbol: String,
    debugEnabled: Boolean,
    markers: List<*>,
    onTradePickTap: (Any?, Any?, Any?) -> Unit,
    selectedTradePoint: MutableState<TradePointObservation?>,
    panelTab: MutableIntState,
    mouseState: State<ChartMouseState>,
    primaryScaleState: State<*>,
    secondaryTouchHandler: ChartTouchHandler,
    secondaryChartState: State<*>,
    onSecondaryAction: (Any?) -> Unit,
    visiblePrimaryConfig: PrimaryChartConfig,
    tradePointFacts: (TradePointSnapshot) -> TradePointLifecycleFacts,
    standardChartState: State<StandardChartState>,
    viewModel: ChartViewModel,
) {
    // Share of the panel height given to the main pane, from the box height, the number of visible
    // indicator panels, whether the time axis shows, and the stored ratio.
    val chartSlot = mainPaneWeight(
        maxHeight,
        secondaryConfig.visibleCount,
        secondaryConfig.timeVisible,
        mainPaneRatio.ratio,
    )

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // ── 绘图工具栏（仅在绘图模式下显示）──
        // 过滤绘图：排除锁定绘图，仅显示当前周期或全周期绘图
        if (drawingEnabled && drawingState.toolbarVisible) {
            val currentFreq = chartSharedState.value.freq
            // Locked drawings are left out. A drawing is listed when it spans all periods or was
            // created on the current frequency.
            val filteredDrawings = drawings.filter {
                !it.locked && (it.acrossPeriods || it.originFreq == currentFreq)
            }
            // With no runtime injected, the pending count falls back to zero.
            val selection = drawingRuntime?.pendingCount ?: 0
            val visible = filteredDrawings.size
            // Counted from the filtered list, so locked and other-period drawings are never
            // included.
            val acrossPeriodsCount = filteredDrawings.count { it.acrossPeriods }
            DrawingToolbar(
                drawingState,
                pendingDrawingCount = selection,
                totalDrawings = visible,
                totalDrawables = acrossPeriodsCount,
                onUndo = {
                    restoreTemporary(
                        drawingState,
                        drawings,
                        drawingRuntime,
                        drawingScope,
                        globalState,
                    )
                },
                onClear = {
                    restoreSelected(
                        drawingState,
                        drawings,
                        drawingRuntime,
                        drawingScope,
                        globalState,
                    )
                },
                onReplace = {
                    runRestoreSelectedLater(
                        filteredDrawings,
                        drawingState,
                        drawingScope,
                        drawingRuntime,
                        globalState,
                    )
                },
                onDeleteLast = {
                    runRestoreTemporaryLater(
                        drawingScope,
                        globalState,
                    )
                },
            )
        }

        // Takes all width left over after the toolbar, which is absent outside drawing mode.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (dividerVisible) HorizontalDivider(color = Color.Gray.copy(alpha = 0.3f))

            // The indicator area is marked present only when at least one secondary panel is
            // visible.
            ChartVerticalPanels(
                modifier = Modifier.weight(1f),
                mainWeight = chartSlot,
                indicatorPanelLabel = presentation.mode,
                hasIndicator = secondaryConfig.visibleCount > 0,
                main = {
                    StandardChartContent(
                        tradePointOverlay,
                        selectionHolder,
                        drawingState,
                        compact,
                        primaryTouchHandler,
                        coroutineScope,
                        primaryChartState,
                        crosshairController,
                        secondaryConfig,
                        primaryViewModel,
                        mouseViewModel,
                        primaryConfig,
                        axisLabelPosition,
                        axisVisible,
                        primaryViewport,
                        onPrimaryAction,
                        primaryExtraState,
                        symbol,
                        debugEnabled,
                        markers,
                        drawingRuntime,
                        drawingScope,
                        globalState,
                        onTradePickTap,
                        drawingEntryVisible,
                        entryPlacement,
                        selectedTradePoint,
                        panelTab,
                        drawingEnabled,
                        chartSharedState,
                        mouseState,
                        primaryScaleState,
                    )
                },
                indicators = {
                    ChartInteractionLayer(
                        compact,
                        secondaryTouchHandler,
                        coroutineScope,
                        secondaryChartState,
                        crosshairController,
                        secondaryConfig,
                        primaryConfig,
                        axisLabelPosition,
                        axisVisible,
                        secondaryViewport,
                        onSecondaryAction,
                        dividerVisible,
                        chartSharedState,
                        mouseState,
                    )
                },
            )

            if (secondaryConfig.timeVisible) {
                // With no indicator panels, nothing else separates the main pane from the time
                // axis, so a divider is drawn here.
                if (secondaryConfig.visibleCount == 0) HorizontalDivider(color = Color.Gray.copy(alpha = 0.3f))
                // The flag is true only when axis labels are shown outside on the right.
                // TimeIndicator and SliderIndicator get the same value.
                TimeIndicator(
                    chartSharedState.value,
                    mouseState.value,
                    secondaryViewport,
                    axisVisible && axisLabelPosition == ChartAxisLabelPosition.RIGHT_OUTSIDE,
                    Modifier
                        .height(25.dp)
                        .fillMaxWidth(),
                )
                SliderIndicator(
                    chartSharedState.value,
                    secondaryViewport,
                    axisVisible && axisLabelPosition == ChartAxisLabelPosition.RIGHT_OUTSIDE,
                    Modifier
                        .height(24.dp)
                        .fillMaxWidth(),
                )
            }
        }
    }

    // This is drawn after the Row in the same box, so it sits above the chart. Only the
    // TopEndAlways placement is drawn here; entryPlacement is also passed to StandardChartContent.
    if (drawingEntryVisible && entryPlacement == OverlayPlacement.TopEndAlways) {
        chartDrawingEntryButton(drawingState, Modifier.align(Alignment.TopEnd).padding(end = 4.dp))
    }

    // ── 绘图状态指示（仅在绘图模式且 runtime 已注入时显示）──
    if (drawingEnabled && drawingRuntime != null && drawingScope != null) {
        // The sync callbacks are remembered per globalState and drawingScope, so DrawingSyncStatus
        // gets the same lambda instances across recompositions. drawingScope is non-null inside
        // them because of the check above.
        val syncOnCreate = remember(globalState, drawingScope) {
            { drawMainLayer(drawingScope, globalState) }
        }
        val syncOnEdit = remember(globalState, drawingScope) {
            { id: String, label: Boolean -> drawLabeledLayer(drawingScope, globalState, id, label) }
        }
        val syncOnRemove = remember(globalState, drawingScope) {
            { drawSecondaryLayer(drawingScope, globalState) }
        }
        val syncOnReset = remember(globalState, drawingScope) {
            { drawTertiaryLayer(drawingScope, globalState) }
        }
        DrawingSyncStatus(
            state = drawingRuntime,
            drawingState = drawingState,
            onCreate = syncOnCreate,
            onEdit = syncOnEdit,
            onRemove = syncOnRemove,
            onReset = syncOnReset,
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }

    // 统计属于当前周期、但在当前行情数据上无法定位的绘图数量
    val hiddenDrawingCount =
        if (drawingEnabled && !drawingState.readOnly && chartSharedState.value.loaded &&
            chartSharedState.value.klines.isNotEmpty()
        ) {
            // Unlike the toolbar filter, locked drawings are counted here. A drawing counts when
            // it belongs to this period (cross-period or same origin frequency) and its geometry
            // resolves to nothing on the current series.
            drawings.count { drawing ->
                val belongsHere = drawing.acrossPeriods || drawing.originFreq == chartSharedState.value.freq
                belongsHere && resolveDrawingGeometry(chartSharedState.value, drawing).isEmpty()
            }
        } else {
            // Zero while drawing is off, read-only, not yet loaded, or the series is empty, so an
            // unloaded chart never reports drawings as hidden.
            0
        }

    // ── 绘图版本、作用域、周期或隐藏绘图状态变化时重新执行 ──
    val currentFreq = chartSharedState.value.freq
    // Keyed on whether any drawing is hidden, not on the count itself, so the effect restarts when
    // the count crosses zero but not each time it moves between non-zero values. A new revision,
    // scope or period also restarts it.
    LaunchedEffect(globalState.value.revision, drawingScope, currentFreq, hiddenDrawingCount > 0) {
        ReloadDrawingsEffect(hiddenDrawingCount)
    }

    // ── 绘图文字编辑 ──
    if (drawingEnabled) {
        // Runs with the id of the drawing chosen for text editing. The runtime and scope are
        // passed through as nullable.
        DrawingTextEditor(drawingState) { id: String ->
            selectDrawingForEdit(drawingState, drawingRuntime, drawingScope, chartSharedState, globalState, id)
        }
    }

    // ── Trade 选点说明面板 ──
    selectedTradePoint.value
        ?.takeIf { visiblePrimaryConfig.isTradePointVisible(it.snapshot.type, it.snapshot.direction) }
        ?.let { point ->
            val macdCfg = standardChartState.value.indicatorSettings.macdIndicatorConfig
            val facts = tradePointFacts(point.snapshot)
            TradePointExplanationPanel(
                snapshot = point,
                macdSettings = macdCfg,
                facts = facts,
                onTabChange = { tab: Int -> panelTab.intValue = tab },
                onClose = { selectedTradePoint.value = null },
                modifier = Modifier
                    .align(if (compact) Alignment.BottomCenter else Alignment.TopEnd)
                    .padding(6.dp)
                    .width(if (compact) maxWidth else minOf(420.dp, maxWidth * 0.55f))
                    .heightIn(max = maxHeight * if (compact) 0.55f else 0.9f),
            )
        }

    // ── 周期选择栏 ──
    if (standardChartState.value.periodBarVisible) {
        // Drawn last, so the period bar overlays the top centre of the chart and the other
        // overlays.
        Box(
            modifier = Modifier
                .height(30.dp)
                .background(Color.LightGray.copy(alpha = 0.1f))
                .padding(start = 2.dp, top = 2.dp)
                .align(
                    Alignment.TopCenter,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // A chosen period goes to the view model; the chart follows standardChartState.freq.
            PeriodSelector(
                selected = standardChartState.value.freq,
                onSelect = { freq -> setFrequency(viewModel, freq) },
            )
        }
    }
}
