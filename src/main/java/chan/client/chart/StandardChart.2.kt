package chan.client.chart

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.chan.client.GlobalViewModel
import dzx.chan.client.window.AdaptiveWindowLocals.LocalWindowProfile as LocalAdaptiveWindowProfile
import dzx.chan.client.window.AdaptiveWindowLocals.LocalShortHeight as LocalCompactWindow
import dzx.chan.client.window.AdaptiveWindowLocals.isLargeScreen as isCompactLayout
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import chan.client.chart.drawing.DrawingRepository
import chan.client.chart.drawing.DrawingScope
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import dzx.chan.client.chart.enum.resolveLabelPosition
import app.chan.client.chart.indicator.ChartPrimaryConfigViewModel
import app.chan.client.chart.indicator.ChartSecondaryConfigViewModel
import app.chan.client.chart.indicator.PrimaryConfigIntent
import chan.client.chart.indicator.fibonacci.LineType2
import dzx.chan.client.chart.inspection.MultiChartFollowerCoordinator
import dzx.chan.client.chart.inspection.TradePoint
import dzx.chan.client.chart.inspection.TradePointInspector
import dzx.chan.client.chart.inspection.TradePointLifecycle
import dzx.chan.client.chart.inspection.TradePointSelection
import dzx.chan.client.chart.inspection.inspectionOptions
import app.chan.client.chart.model.ChartAction
import app.chan.client.chart.model.ChartClickElement
import app.chan.client.chart.model.ChartLoadedData
import app.chan.client.chart.model.ChartMouseIntent
import app.chan.client.chart.model.ChartMouseViewModel
import app.chan.client.chart.model.ChartSharedAction
import app.chan.client.chart.model.ChartSharedViewModel
import app.chan.client.chart.model.ChartViewModel
import dzx.chan.client.realtime.RealtimeHub
import app.chan.client.util.AppRuntime
import app.chan.client.util.LogHolder
import app.chan.client.util.toKernelPrimaryConfig
import app.chan.client.util.toKernelSecondaryConfig

@Composable
fun StandardChart(
    modifier: Modifier = Modifier.fillMaxSize(),
    standardChartViewModel: ChartViewModel,
    chartSharedViewModel: ChartSharedViewModel,
    chartMouseViewModel: ChartMouseViewModel,
    primaryChartViewModel: ChartPrimaryConfigViewModel,
    secondaryChartViewModel: ChartSecondaryConfigViewModel,
    onMarketDataLoaded: (ChartLoadedData) -> Unit,
    onClick: (Offset, List<ChartClickElement>, PrimaryChartCoordinate) -> Unit,
    onSecondaryChartConfigClick: (SecondaryChartIndicatorType) -> Unit = {},
    onFibonacciElementTypeChange: (LineType2) -> Unit = {},
    chartTitle: String? = null,
    outerDividersVisible: Boolean = true,
    followLatest: Boolean = false,
    realtimeEnabled: Boolean = true,
    keyboardShortcutsEnabled: Boolean = true,
    inspectionLifecycleLookup: (TradePoint) -> TradePointLifecycle? = { null },
    inspectionCoordinator: MultiChartFollowerCoordinator? = null,
    presentation: ChartGestureConfig = ChartGestureConfig(),
    drawingEnabled: Boolean = false,
    drawingContext: String = "market",
    drawingEntryVisible: Boolean = false,
    drawingEntryMode: DrawingEntryMode = DrawingEntryMode.TopEndAlways,
) {
    val logger = LogHolder.loggerFor("StandardChart")
    val standardChartStateSource = standardChartViewModel.state.collectAsStateWithLifecycle()
    val standardChartState by standardChartStateSource
    val globalStateSource = GlobalViewModel.instance.stateFlow.collectAsStateWithLifecycle()
    val globalState by globalStateSource
    val primaryConfigStateSource = primaryChartViewModel.state.collectAsStateWithLifecycle()
    val primaryConfigState by primaryConfigStateSource
    // Trade points stay in the config only for active members above the free level.
    val buy1EmitMember = globalState.memberStatus == MemberStatus.ACTIVE &&
        globalState.memberLevel != MemberLevel.FREE
    // Other users get the config from withoutTradePointVisible().
    var primaryConfig = if (buy1EmitMember) primaryConfigState else primaryConfigState.withoutTradePointVisible()
    val primaryLayoutSource = primaryChartViewModel.layoutState.collectAsStateWithLifecycle()
    val primaryLayout by primaryLayoutSource
    val secondaryConfig by secondaryChartViewModel.configState.collectAsStateWithLifecycle()
    val baseConfig = presentation.applyPrimaryStyle(primaryConfig)
    val premiumConfig = presentation.applySecondaryStyle(secondaryConfig)
    // Long-running collectors read configs through these, so they see the latest values without
    // being restarted.
    val effectiveConfig = rememberUpdatedState(primaryConfig)
    val effectiveSecondaryConfig = rememberUpdatedState(secondaryConfig)
    val followLatestState = rememberUpdatedState(followLatest)
    val logicalScale = LocalDensity.current.density
    // Any change to user, security, frequency, adjustment or either config builds a new inspector.
    // The selection and token below are keyed on it, so they reset to null and -2 at the same
    // time.
    val localTradePoint = remember(
        globalState.userId,
        standardChartState.security?.type,
        standardChartState.security?.code,
        standardChartState.klineFreq,
        standardChartState.adjustmentType,
        primaryConfig,
        secondaryConfig,
        standardChartState.primaryConfig,
        standardChartState.secondaryConfig,
    ) {
        TradePointInspector()
    }
    val requestedTradePoint = remember(localTradePoint) {
        mutableStateOf<TradePointSelection?>(null)
    }
    val requestedTradePointToken = remember(localTradePoint) { mutableIntStateOf(-2) }
    // Identity of this chart towards the shared coordinator
    val controllerOwner = remember { Any() }
    // The pieces are joined with '|'. Charts only share points under an identical key, that is,
    // with the same kernel configs, adjustment and both divergence confirmation scopes.
    val configCacheKey = remember(
        standardChartState.primaryConfig,
        standardChartState.secondaryConfig,
        standardChartState.adjustmentType,
    ) {
        buildString {
            append(toKernelPrimaryConfig(standardChartState.primaryConfig))
            append('|')
            append(toKernelSecondaryConfig(standardChartState.secondaryConfig))
            append('|')
            append(standardChartState.adjustmentType)
            append('|')
            append(standardChartState.primaryConfig.buy1DivergenceConfirmationScope)
            append('|')
            append(standardChartState.primaryConfig.sell1DivergenceConfirmationScope)
        }
    }
    // Ownership is released when the inspector is replaced, the coordinator changes, or the chart
    // leaves composition. The dispose block uses the coordinator captured when the effect started,
    // so on a coordinator change the previous one is released.
    DisposableEffect(localTradePoint, inspectionCoordinator) {
        onDispose { inspectionCoordinator?.releaseOwner(controllerOwner) }
    }
    // The token is a key, so bumping it publishes the same point again. A non-null point on a
    // chart that does not own the session does nothing. Only a null point releases ownership.
    LaunchedEffect(requestedTradePoint.value, requestedTradePointToken.intValue, inspectionCoordinator) {
        val point = requestedTradePoint.value?.point
        val security = standardChartState.security
        if (point != null && security != null) {
            // Only the chart that currently owns the coordinator session publishes its selection
            if (inspectionCoordinator?.activeSession?.owner === controllerOwner) {
                inspectionCoordinator?.select(
                    controllerOwner,
                    security.type,
                    security.code,
                    standardChartState.klineFreq,
                    configCacheKey,
                    point,
                    requestedTradePointToken.intValue,
                )
                return@LaunchedEffect
            }
        }
        if (point == null) {
            inspectionCoordinator?.releaseOwner(controllerOwner)
        }
    }
    // When another chart takes the session, the local selection is dropped so only the owner shows
    // one.
    LaunchedEffect(inspectionCoordinator?.activeSession?.owner) {
        val owner = inspectionCoordinator?.activeSession?.owner
        if (owner != null && owner !== controllerOwner) {
            requestedTradePoint.value = null
        }
    }
    // Shared points go through this chart's own visibility check, so a point hidden here stays
    // hidden even when another chart published it.
    val sharedTradePoint = standardChartState.security?.let { security ->
        inspectionCoordinator?.findPoint(
            security.type,
            security.code,
            standardChartState.klineFreq,
            configCacheKey,
        )?.takeIf { point -> primaryConfig.isTradePointVisible(point.pointType, point.pointLevel) }
    }
    // Re-resolves after new chan data. It only replaces an existing request and never starts one.
    // A null result keeps the old selection.
    LaunchedEffect(
        localTradePoint,
        standardChartState.chan,
        standardChartState.awaitingData,
        standardChartState.chanReady,
    ) {
        val selection = localTradePoint.resolve(standardChartState, inspectionOptions())
        if (requestedTradePoint.value != null && selection != null) {
            requestedTradePoint.value = selection
        }
    }
    val sharedState = chartSharedViewModel.state.collectAsStateWithLifecycle()
    val drawingEditor = chartSharedViewModel.drawingEditor
    val drawingStoreState by DrawingRepository.state.collectAsStateWithLifecycle()
    // Null when drawing is disabled or no security is loaded.
    val drawingScope = remember(
        standardChartState.security?.type,
        standardChartState.security?.code,
        standardChartState.adjustmentType,
        drawingContext,
        drawingEnabled,
    ) {
        standardChartState.security
            ?.takeIf { drawingEnabled }
            ?.let { security ->
                DrawingScope(security.type, security.code, standardChartState.adjustmentType, drawingContext)
            }
    }
    // Stored drawings only count when they belong to the signed-in user and session
    val drawingEntry = if (drawingStoreState.userId == globalState.userId &&
        drawingStoreState.sessionId == globalState.sessionId && drawingScope != null
    ) {
        drawingStoreState.entries[drawingScope.wireKey()]
    } else {
        null
    }
    val drawingRecords = drawingEntry?.document?.records.orEmpty()
    val activeDrawingRecords = drawingRecords.filter { record -> !record.deleted }
    val drawings = activeDrawingRecords.map { record -> record.drawing }
    // Collects every live drawing id seen for this user, session and scope. It starts empty again
    // whenever any of the three changes.
    val drawingIds = remember(globalState.userId, globalState.sessionId, drawingScope) { mutableSetOf<String>() }
    LaunchedEffect(drawingRecords) {
        val currentIds = drawingRecords.filter { record -> !record.deleted }
            .map { record -> record.drawing.id }
            .toSet()
        val selectedId = drawingEditor.selectedId
        // A selection is cleared only when its id was seen in an earlier record set and has since
        // disappeared, with no removal callback pending. A selected id that has never appeared in
        // the records is left alone.
        if (selectedId != null && drawingIds.contains(selectedId) && !currentIds.contains(selectedId) &&
            drawingEditor.onRemove == null
        ) {
            drawingEditor.setSelectedId(null)
        }
        // Ids are recorded after the check, so a drawing's first appearance can never count as a
        // removal.
        drawingIds.addAll(currentIds)
    }
    // When the keys change, the old scope is closed before the new one is opened.
    DisposableEffect(globalState.userId, globalState.sessionId, drawingScope) {
        if (drawingScope != null) {
            DrawingRepository.open(drawingScope, globalState.userId)
        }
        onDispose {
            if (drawingScope != null) {
                DrawingRepository.close(drawingScope)
            }
        }
    }
    // The editor is reset on a change of user, session, scope or frequency.
    LaunchedEffect(globalState.userId, globalState.sessionId, drawingScope, standardChartState.klineFreq) {
        drawingEditor.reset()
    }
    // Runs after every successful composition so the editor always holds the records that were
    // just composed.
    SideEffect {
        drawingEditor.sync(drawingRecords, drawingScope, drawingEntry, globalState.userId, drawings)
    }
    DisposableEffect(drawingEditor) {
        onDispose {
            drawingEditor.reset()
        }
    }
    val mouseStateSource = chartMouseViewModel.state.collectAsStateWithLifecycle()
    val mouseState by mouseStateSource
    val userPlatform = AppRuntime.instance.host.platform
    val compactLayout = isCompactLayout(userPlatform, LocalCompactWindow.current)
    val scope = rememberCoroutineScope()
    val viewportUpdateInterval = viewportUpdateIntervalMillis(compactLayout)
    // Switching between compact and regular layouts changes the interval and creates a new
    // scheduler.
    val viewportScheduler = remember(chartSharedViewModel, scope, viewportUpdateInterval) {
        ViewportUpdateScheduler(scope, viewportUpdateInterval) { update ->
            chartSharedViewModel.applyViewportUpdate(update)
        }
    }
    // Pending updates from a discarded scheduler are cancelled so they never apply late.
    DisposableEffect(viewportScheduler) {
        onDispose { viewportScheduler.cancelPending() }
    }
    LaunchedEffect(standardChartState.awaitingData) {
        chartSharedViewModel.onAction(
            ChartSharedAction.ChangeLoading(standardChartState.awaitingData)
        )
    }
    // Only a security or indicator change restarts this effect. A frequency mismatch forces a
    // reload only when it comes with one of those changes.
    LaunchedEffect(standardChartState.security, standardChartState.indicatorKeys) {
        val security = standardChartState.security
        val previousSecurity = mouseState.security
        val forceReload = isSecurityChanged(previousSecurity, security) ||
            chartSharedViewModel.state.value.klineFreq != standardChartState.klineFreq
        // The reload flag is computed above from the mouse state's old security, before this
        // intent replaces it.
        if (isSecurityChanged(previousSecurity, security)) {
            chartMouseViewModel.onIntent(ChartMouseIntent.ChangeSecurity(security))
            chartSharedViewModel.onAction(ChartSharedAction.UpdateMarkers(emptyList()))
        }
        standardChartState.security?.let { current ->
            primaryChartViewModel.onIntent(
                PrimaryConfigIntent.SecurityChanged(
                    current.type,
                    standardChartState.klineFreq,
                    standardChartState.indicatorKeys,
                )
            )
            // Reads the updated state, so the current follow setting is used without restarting
            // the load when it changes.
            loadKline(
                chartSharedViewModel,
                ChartSharedAction.LoadKline(
                    standardChartState.forceReload || forceReload,
                    current.type,
                    standardChartState.klineFreq,
                    standardChartState.indicatorKeys,
                    standardChartState.chan,
                    standardChartState.loadWindow,
                ),
                followLatestState.value,
            )
        }
    }
    LaunchedEffect(followLatest) {
        if (followLatest) {
            jumpToLatest(chartSharedViewModel)
        }
    }
    LaunchedEffect(primaryConfig, secondaryConfig) {
        chartMouseViewModel.updatePrimaryConfig(primaryConfig)
        // ChangeConfig is sent only when the config differs from the one the view model holds.
        // Otherwise the current config is refreshed.
        val action = if (standardChartViewModel.state.value.primaryConfig != primaryConfig) {
            ChartAction.ChangeConfig(primaryConfig, secondaryConfig)
        } else {
            ChartAction.RefreshConfig(primaryConfig, secondaryConfig)
        }
        standardChartViewModel.onAction(action)
    }
    LaunchedEffect(standardChartState.chan) {
        chartSharedViewModel.onAction(ChartSharedAction.ChangeChan(standardChartState.chan))
    }
    LaunchedEffect(primaryLayout.canvasSize, logicalScale) {
        chartSharedViewModel.onAction(
            ChartSharedAction.SharedSizeChanged(primaryLayout.canvasSize, logicalScale)
        )
    }
    // Turning realtime off restarts the effect and returns early, which cancels the running
    // collection. Each event refreshes with the newest configs.
    LaunchedEffect(realtimeEnabled) {
        if (!realtimeEnabled) {
            return@LaunchedEffect
        }
        RealtimeHub.instance.events.collect {
            standardChartViewModel.onAction(
                ChartAction.RefreshConfig(effectiveConfig.value, effectiveSecondaryConfig.value)
            )
        }
    }
    // Collected once for the life of the composition. The callback captured on first composition
    // is the one invoked.
    LaunchedEffect(Unit) {
        standardChartViewModel.events.collect { evt ->
            onMarketDataLoaded(evt)
        }
    }
    val primaryPointerHandler = StandardChartPointerHandler(
        chartSharedViewModel,
        drawingEnabled,
        drawingEditor,
        chartMouseViewModel,
        sharedState,
        viewportScheduler,
        mouseStateSource,
        onClick,
        drawingScope,
        drawingEntry,
        drawings,
        buy1EmitMember,
        standardChartViewModel,
        localTradePoint,
        logger,
        standardChartStateSource,
        globalStateSource,
        effectiveConfig,
        requestedTradePoint,
        requestedTradePointToken,
        inspectionCoordinator,
        controllerOwner,
        configCacheKey,
    )
    val secondaryPointerHandler = SecondaryChartPointerHandler(
        chartMouseViewModel,
        sharedState,
        chartSharedViewModel,
        viewportScheduler,
        onClick,
    )
    // Long-lived pointer input reads the handlers through these. The handlers are rebuilt on every
    // composition.
    val currentPrimaryPointerHandler = rememberUpdatedState(primaryPointerHandler)
    val currentSecondaryPointerHandler = rememberUpdatedState(secondaryPointerHandler)
    val adaptiveWindowProfile = LocalAdaptiveWindowProfile.current
    val primaryInteractionCache = remember { ChartInteractionCache() }
    val secondaryInteractionCache = remember { ChartInteractionCache() }
    // Nothing cached or queued for the previous series carries over after a security or frequency
    // change.
    LaunchedEffect(
        standardChartState.security?.type,
        standardChartState.security?.code,
        standardChartState.klineFreq,
    ) {
        primaryInteractionCache.clear()
        secondaryInteractionCache.clear()
        viewportScheduler.cancelPending()
    }
    val axisLabelPosition = resolveLabelPosition(baseConfig.axisLabelPosition, compactLayout)
    // The secondary scale only counts when at least one secondary pane is visible.
    val hasVisibleScale = baseConfig.scaleVisible || (premiumConfig.scaleVisible && premiumConfig.visibleCount > 0)
    // The drawing entry waits for hover only in this mode and outside compact layouts
    val showEntryOnHover = drawingEntryMode == DrawingEntryMode.BottomStartOnHover && !compactLayout
    // Hover state resets when the mode or layout class changes.
    var entryHovered by remember(drawingEntryMode, compactLayout) { mutableStateOf(false) }
    val drawingEntryShown = drawingEnabled && drawingEntryVisible && (!showEntryOnHover || entryHovered)
    val hoverModifier = if (showEntryOnHover) {
        Modifier.onHoverChange { hovered -> entryHovered = hovered }
    } else {
        Modifier
    }
    BoxWithConstraints(
        modifier = modifier.then(hoverModifier).onPreviewKeyEvent { event ->
            when {
                // While text is being edited every key passes through untouched, including Escape
                // and Delete.
                drawingEnabled && drawingEditor.isTextEditing -> false
                // Escape is consumed only if there was an interaction to cancel. Otherwise it
                // falls through and may clear the trade point selection below.
                drawingEnabled && event.type == KeyEventType.KeyDown && event.key == Key.Escape &&
                    drawingEditor.cancelInteraction() -> true
                // Deletion is blocked while a gesture is in progress.
                drawingEnabled && event.type == KeyEventType.KeyDown && drawingEditor.selectedId != null &&
                    (event.key == Key.Delete || event.key == Key.Backspace) &&
                    drawingEditor.activeGesture == null -> {
                    // The key is consumed even when no delete handler is set.
                    drawingEditor.deleteSelected?.invoke()
                    true
                }
                // Because && binds tighter than ||, this matches Ctrl/Cmd+Y or Ctrl/Cmd+Shift+Z.
                // It is checked before undo, and undo also excludes Shift, so the two never
                // overlap.
                drawingEnabled && event.type == KeyEventType.KeyDown &&
                    (event.isCtrlPressed || event.isMetaPressed) &&
                    (event.key == Key.Y || event.key == Key.Z && event.isShiftPressed) &&
                    drawingEditor.activeGesture == null -> {
                    redoDrawing(drawingEditor, drawings, drawingEntry, drawingScope, globalStateSource)
                    true
                }
                drawingEnabled && event.type == KeyEventType.KeyDown && event.key == Key.Z &&
                    !event.isShiftPressed && (event.isCtrlPressed || event.isMetaPressed) &&
                    drawingEditor.activeGesture == null -> {
                    undoDrawing(drawingEditor, drawings, drawingEntry, drawingScope, globalStateSource)
                    true
                }
                // Comes last so drawing cancellation takes precedence over Escape.
                requestedTradePoint.value != null && event.key == Key.Escape &&
                    event.type == KeyEventType.KeyDown -> {
                    requestedTradePoint.value = null
                    true
                }
                else -> false
            }
        },
    ) {
        StandardChartContent(
            premiumConfig,
            adaptiveWindowProfile,
            drawingEntryShown,
            drawingEntryMode,
            drawingEditor,
            drawingEnabled,
            drawingEntry,
            drawingScope,
            globalStateSource,
            drawings,
            sharedState,
            outerDividersVisible,
            presentation,
            secondaryPointerHandler,
            hasVisibleScale,
            axisLabelPosition,
            sharedTradePoint,
            inspectionCoordinator,
            compactLayout,
            primaryInteractionCache,
            scope,
            currentPrimaryPointerHandler,
            viewportScheduler,
            primaryChartViewModel,
            chartMouseViewModel,
            baseConfig,
            primaryPointerHandler,
            onFibonacciElementTypeChange,
            primaryConfigStateSource,
            chartTitle,
            keyboardShortcutsEnabled,
            drawingRecords,
            onClick,
            requestedTradePoint,
            requestedTradePointToken,
            mouseStateSource,
            primaryLayoutSource,
            secondaryInteractionCache,
            currentSecondaryPointerHandler,
            onSecondaryChartConfigClick,
            primaryConfig,
            inspectionLifecycleLookup,
            standardChartStateSource,
            standardChartViewModel,
        )
    }
}
