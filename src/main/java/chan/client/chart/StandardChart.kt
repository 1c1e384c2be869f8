package chan.client.chart

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import chan.client.chart.drawing.DrawingState
import app.chan.client.chart.model.ChartSharedAction
import app.chan.client.chart.model.ChartSharedViewModel
import dzx.chan.client.model.Security
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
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
import dzx.chan.client.window.AdaptiveWindowLocals.LocalShortHeight as LocalCompactWindow
import dzx.chan.client.window.AdaptiveWindowLocals.isLargeScreen as isCompactLayout
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import chan.client.chart.drawing.DrawingScope
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import dzx.chan.client.chart.enum.resolveLabelPosition
import app.chan.client.chart.indicator.SecondaryChartViewModel
import app.chan.client.chart.indicator.ChartEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.toSize
import chan.client.chart.indicator.fibonacci.FibonacciElementType
import dzx.chan.client.chart.explanation.TradePointObservationTracker
import dzx.chan.client.chart.explanation.DivergenceResolver
import app.chan.client.chart.model.ChartAction
import app.chan.client.chart.model.NestingTimeParam
import app.chan.client.chart.model.MarketDataLoadedNotice
import app.chan.client.chart.model.ChartMouseViewModel
import app.chan.client.chart.model.ChartViewModel
import dzx.chan.client.mqtt.MqttManager
import app.chan.client.util.SessionStore
import app.chan.client.util.LogHolder
import app.chan.client.util.toKernelPrimaryConfig
import app.chan.client.util.toKernelSecondaryConfig
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.chan.client.GlobalState
import chan.client.chart.drawing.DrawingScopeState
import chan.client.chart.drawing.DrawingStore
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.explanation.TradePointObservation
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChart
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chan.client.chart.drawing.ChartDrawing
import chan.client.chart.drawing.DrawingSyncStatus
import chan.client.chart.drawing.DrawingTextEditor
import chan.client.chart.drawing.DrawingToolbar
import chan.client.chart.drawing.anchorOffsets
import dzx.chan.client.chart.ChartVerticalPanels
import dzx.chan.client.chart.explanation.SelectionHolder
import dzx.chan.client.chart.explanation.TradePointExplanationPanel
import dzx.chan.client.chart.explanation.TradePointLifecycleFacts
import dzx.chan.client.chart.explanation.TradePointSnapshot
import dzx.chan.client.chart.indicator.slider.SliderIndicator
import dzx.chan.client.chart.indicator.time.TimeIndicator
import app.chan.client.chart.model.StandardChartState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import chan.client.chart.drawing.DrawingEdit
import chan.client.chart.drawing.DrawingSessionState
import chan.client.chart.drawing.LocalDrawingRecord
import app.chan.client.chart.indicator.PrimaryChartConfigIntent
import app.chan.client.chart.indicator.PrimaryChartState
import chan.client.chart.indicator.fibonacci.LineType2
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.chart.indicator.PrimaryChart
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartMouseAction
import app.chan.client.chart.indicator.PrimaryChartViewModel

/**
 * Computes the fraction of usable width left after giving every bar a fixed slot, clamped to
 * 0.6..0.8. Example: chartWidth 1000 with the drawing entry gives a usable width of 951; in
 * portrait with 3 bars, needed = 240 and raw = 711 / 951 ≈ 0.748, which is returned unchanged.
 * With 10 bars, needed = 800 and raw ≈ 0.159, which is clamped up to 0.6.
 */
fun computeScaleFactor(chartWidth: Float, barCount: Int, hasDrawingEntry: Boolean, isLandscape: Boolean): Float {
    // With no bars the slot arithmetic has nothing to measure, so the neutral factor 1 is
    // returned; it lies outside the clamp range used below.
    if (barCount <= 0) return 1f
    // The floor of 1 keeps the divisor positive when the entry reserve is as wide as, or wider
    // than, the chart, so a zero or negative width cannot produce a division by zero or a sign
    // flip.
    val usableWidth = (chartWidth - if (hasDrawingEntry) 49f else 0f).coerceAtLeast(1f)
    val targetSlotWidth = if (isLandscape) 70f else 80f
    val needed = targetSlotWidth * barCount
    // raw turns negative once the slots need more than the usable width; the clamp below then pins
    // it to 0.6.
    val raw = (usableWidth - needed) / usableWidth
    return raw.coerceIn(0.6f, 0.8f)
}

/**
 * Two nulls count as unchanged, and losing the security (curr null) counts as changed. Every other
 * case is decided by Security.isSame, including a null prev with a non-null curr, where the result
 * is whatever isSame returns for a null argument.
 */
fun isSecurityChanged(prev: Security?, curr: Security?): Boolean {
    if (prev == null && curr == null) return false
    if (curr == null) return true
    return !curr.isSame(prev)
}

/**
 * Sends LoadData first, so that the refresh-or-reset decision afterwards reads the model's state
 * as it stands after the load action. With forceRefresh false, only the load is dispatched.
 */
fun applyChartModeAndRefresh(model: ChartSharedViewModel, action: ChartSharedAction.LoadData, forceRefresh: Boolean) {
    model.onAction(action)
    if (forceRefresh) {
        dispatchRefreshOrReset(model)
    }
}

/**
 * Chooses between Reset and Refresh from where the last bar sits. Example: offset.x = -500,
 * totalExtent = 10 and 60 markets (lastIndex 59) give right = 90; with width 8 and chart width
 * 400, 98 > 0 and 90 < 400, so Reset is sent. With offset.x = 0, right = 590 is not below 400, so
 * Refresh is sent.
 */
fun dispatchRefreshOrReset(model: ChartSharedViewModel) {
    val state = model.stateFlow.value
    // Nothing is dispatched before the shared state is ready, with no markets, or while either
    // chart dimension is still zero or negative; the unmeasured chart simply gets no action.
    if (!state.isReady || state.markets.isEmpty()) return
    val chartSize = state.chartSize
    val cw = chartSize.width
    if (cw <= 0f) return
    val ch = chartSize.height
    if (ch <= 0f) return
    val spacing = state.lineSize.totalExtent
    val mt = state.offset.x
    // right is the x position of the last bar: the pan offset plus one full slot extent for each
    // bar before it.
    val right = mt + spacing * state.markets.lastIndex
    val padding = state.lineSize.width
    // The last bar is on screen: reset; otherwise refresh.
    val visible = right + padding > 0f && right < cw
    model.onAction(if (visible) ChartSharedAction.Reset else ChartSharedAction.Refresh)
}

/**
 * Reports pointer enter and leave over the modified area through onHover. The pointerInput key is
 * Unit, so the gesture block is started once and keeps the onHover lambda it received first, for
 * as long as the modifier stays attached.
 */
fun Modifier.chartDrawingEntryHover(
    onHover: (Boolean) -> Unit,
): Modifier = this.pointerInput(Unit) {
    awaitPointerEventScope {
        with(PointerInsideChecker(onHover)) { run() }
    }
}

/**
 * Clicking toggles DrawingState.active through resetDrawings, despite that helper's name; the icon
 * tint follows the same flag.
 */
@Composable
fun ChartDrawingEntryButton(drawingState: DrawingState, modifier: Modifier = Modifier) {
    IconButton(onClick = { resetDrawings(drawingState) }, modifier) {
        ChartDrawingEntryIcon(drawingState)
    }
}

/**
 * Top-level chart composable. It turns view-model flows into Compose state, keeps the shared,
 * mouse and primary view models in step through effects, builds the pointer handlers and key
 * shortcuts, then hands everything to StandardChartLayout inside a BoxWithConstraints.
 */
@Composable
fun StandardChart(
    modifier: Modifier = Modifier.fillMaxSize(),
    standardChartViewModel: ChartViewModel,
    chartSharedViewModel: ChartSharedViewModel,
    chartMouseViewModel: ChartMouseViewModel,
    primaryChartViewModel: PrimaryChartViewModel,
    secondaryChartViewModel: SecondaryChartViewModel,
    onMarketDataLoaded: (MarketDataLoadedNotice) -> Unit,
    onClick: (Offset, List<NestingTimeParam>, PrimaryChartCoordinate?) -> Unit,
    onSecondaryChartConfigClick: (SecondaryChartIndicatorType) -> Unit = {},
    onFibonacciElementTypeChange: (FibonacciElementType) -> Unit = {},
    chartTitle: String? = null,
    outerDividersVisible: Boolean = true,
    followLatest: Boolean = false,
    realtimeEnabled: Boolean = true,
    keyboardShortcutsEnabled: Boolean = true,
    inspectionLifecycleLookup: (TradePointSnapshot) -> TradePointLifecycleFacts? = { null },
    inspectionCoordinator: SelectionHolder? = null,
    presentation: ChartPresentation = ChartPresentation(),
    drawingEnabled: Boolean = false,
    drawingContext: String = "market",
    drawingEntryVisible: Boolean = false,
    drawingEntryMode: OverlayPlacement = OverlayPlacement.TopEndAlways,
) {
    val logger = LogHolder.loggerFor("StandardChart")
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. The State
    // objects, not just their values, are passed down so that callbacks read the newest value when
    // they run.
    val standardChartStateSource = standardChartViewModel.state.collectAsStateWithLifecycle()
    val standardChartState by standardChartStateSource
    val globalStateSource = GlobalViewModel.instance.stateFlow.collectAsStateWithLifecycle()
    val globalState by globalStateSource
    val primaryConfigStateSource = primaryChartViewModel.config.collectAsStateWithLifecycle()
    val primaryConfigState by primaryConfigStateSource
    // Trade points are only emitted for an active membership above the FREE level; for every other
    // account, the trade-point visibility flags are stripped from the config used from here on.
    val buy1EmitMember = globalState.memberStatus == MemberStatus.ACTIVE &&
        globalState.memberLevel != MemberLevel.FREE
    var primaryConfig = if (buy1EmitMember) primaryConfigState else primaryConfigState.withoutTradePointVisible()
    val primaryLayoutSource = primaryChartViewModel.state.collectAsStateWithLifecycle()
    val primaryLayout by primaryLayoutSource
    val secondaryConfig by secondaryChartViewModel.configState.collectAsStateWithLifecycle()
    // The presentation styles only affect what is drawn. The unstyled primaryConfig and
    // secondaryConfig are what the view models and the config sync effect receive.
    val baseConfig = presentation.applyPrimaryStyle(primaryConfig)
    val premiumConfig = presentation.applySecondaryStyle(secondaryConfig)
    // These updated states let long-running collectors and remembered lambdas read the latest
    // configs and followLatest flag without being restarted.
    val effectiveConfig = rememberUpdatedState(primaryConfig)
    val effectiveSecondaryConfig = rememberUpdatedState(secondaryConfig)
    val followLatestState = rememberUpdatedState(followLatest)
    val logicalScale = LocalDensity.current.density
    // A new tracker is created whenever the account, the security, the frequency, the adjustment
    // or any of the configs changes. Because the requested point and its token are keyed on this
    // tracker, the same changes also drop the current trade-point selection.
    val localTradePoint = remember(
        globalState.account,
        standardChartState.security?.type,
        standardChartState.security?.code,
        standardChartState.klineFreq,
        standardChartState.adjustmentType,
        primaryConfig,
        secondaryConfig,
        standardChartState.primaryChartConfig,
        standardChartState.secondaryChartConfig,
    ) {
        TradePointObservationTracker()
    }
    val requestedTradePoint = remember(localTradePoint) {
        mutableStateOf<TradePointObservation?>(null)
    }
    // Holds the panel tab index written by the explanation panel's onFocus. It is sent along with
    // select() and, while a point is requested, used as the selected index in
    // StandardChartContent.
    val requestedTradePointToken = remember(localTradePoint) { mutableIntStateOf(-2) }
    // Identity of this chart towards the shared coordinator
    val controllerOwner = remember { Any() }
    // Joins the kernel forms of both configs, the adjustment type and the two divergence
    // confirmation scopes with '|'. Together with security and frequency, this string is how the
    // coordinator tells whether a published point was computed under the same settings as this
    // chart.
    val configCacheKey = remember(
        standardChartState.primaryChartConfig,
        standardChartState.secondaryChartConfig,
        standardChartState.adjustmentType,
    ) {
        buildString {
            append(standardChartState.primaryChartConfig.toKernelPrimaryConfig())
            append('|')
            append(standardChartState.secondaryChartConfig.toKernelSecondaryConfig())
            append('|')
            append(standardChartState.adjustmentType)
            append('|')
            append(standardChartState.primaryChartConfig.buy1DivergenceConfirmationScope)
            append('|')
            append(standardChartState.primaryChartConfig.sell1DivergenceConfirmationScope)
        }
    }
    // Ownership is released when the tracker is replaced, when a different coordinator is passed,
    // or when the chart leaves composition. That prevents a stale owner token from keeping another
    // chart's selection locked out.
    DisposableEffect(localTradePoint, inspectionCoordinator) {
        onDispose { inspectionCoordinator?.releaseOwner(controllerOwner) }
    }
    // Relaunching on the token as well as on the point means that switching the explanation
    // panel's tab republishes the selection with the new index.
    LaunchedEffect(requestedTradePoint.value, requestedTradePointToken.intValue, inspectionCoordinator) {
        val point = requestedTradePoint.value?.snapshot
        val security = standardChartState.security
        if (point != null && security != null) {
            // Only the chart that currently owns the coordinator session publishes its selection
            if (inspectionCoordinator?.getSelection()?.owner === controllerOwner) {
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
        // Clearing the local request gives up ownership. A non-null point on a chart that does not
        // own the session is neither published nor released.
        if (point == null) {
            inspectionCoordinator?.releaseOwner(controllerOwner)
        }
    }
    // When another chart becomes the owner, this chart drops its own request, so only one
    // explanation panel stays open for the shared session.
    LaunchedEffect(inspectionCoordinator?.getSelection()?.owner) {
        val owner = inspectionCoordinator?.getSelection()?.owner
        if (owner != null && owner !== controllerOwner) {
            requestedTradePoint.value = null
        }
    }
    // A point published by any chart for the same security, frequency and config key is shown here
    // too, unless this chart's visibility settings (including the membership gate) hide its type
    // and source.
    val sharedTradePoint = standardChartState.security?.let { security ->
        inspectionCoordinator?.findPoint(
            security.type,
            security.code,
            standardChartState.klineFreq,
            configCacheKey,
        )?.takeIf { point -> primaryConfig.isTradePointVisible(point.type, point.source) }
    }
    // Re-evaluates the tracker when the Chan data or the loading flag changes. The result only
    // replaces a request that already exists, so new data never opens the panel by itself; a null
    // evaluation leaves the old request in place.
    LaunchedEffect(
        localTradePoint,
        standardChartState.chan,
        standardChartState.isLoading,
    ) {
        val selection = localTradePoint.evaluate(standardChartState, DivergenceResolver.formatInstant())
        if (requestedTradePoint.value != null && selection != null) {
            requestedTradePoint.value = selection
        }
    }
    val sharedState = chartSharedViewModel.stateFlow.collectAsStateWithLifecycle()
    val drawingEditor = chartSharedViewModel.drawingController
    val drawingStoreState by DrawingStore.state2.collectAsStateWithLifecycle()
    // The scope is null when drawing is disabled or no security is loaded. Every save, load and
    // register call below then does nothing.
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
    val drawingEntry = if (drawingStoreState.account == globalState.account &&
        drawingStoreState.accountEpoch == globalState.accountEpoch && drawingScope != null
    ) {
        // Entries are looked up by the scope's wire key, so charts with the same security,
        // adjustment and drawing context share one store entry.
        drawingStoreState.scopes[drawingScope.wireKey()]
    } else {
        null
    }
    // Records keep their deleted flag; only non-deleted ones become the drawings list that is
    // shown, counted and used for undo and redo match checks.
    val drawingRecords = drawingEntry?.document?.records.orEmpty()
    val activeDrawingRecords = drawingRecords.filter { record -> !record.deleted }
    val drawings = activeDrawingRecords.map { record -> record.drawing }
    // Collects every drawing id seen under the current account, epoch and scope; a change of any
    // of those keys starts a fresh empty set.
    val drawingIds = remember(globalState.account, globalState.accountEpoch, drawingScope) { mutableSetOf<String>() }
    // Clears the selection when a drawing that was present before has now vanished from the store,
    // unless a measurement is in progress. A selected id that was never seen in the records is
    // left selected.
    LaunchedEffect(drawingRecords) {
        val currentIds = drawingRecords.filter { record -> !record.deleted }
            .map { record -> record.drawing.id }
            .toSet()
        val selectedId = drawingEditor.selectedId
        if (selectedId != null && drawingIds.contains(selectedId) && !currentIds.contains(selectedId) &&
            drawingEditor.measureDrawing == null
        ) {
            drawingEditor.selectedId = null
        }
        // Ids are added after the check, so a drawing that first appears in this list can trigger
        // a deselection only on a later change.
        drawingIds.addAll(currentIds)
    }
    // Registers this chart's scope with DrawingStore and unregisters it on dispose. Compose
    // disposes the old registration before running the new one when account, epoch or scope
    // changes.
    DisposableEffect(globalState.account, globalState.accountEpoch, drawingScope) {
        drawingDisposableEffect(drawingScope, globalStateSource, this)
    }
    // Any change of account, epoch, scope or frequency resets the editor, so a selection or
    // pending edit cannot carry over to drawings it does not belong to.
    LaunchedEffect(globalState.account, globalState.accountEpoch, drawingScope, standardChartState.klineFreq) {
        drawingEditor.reset()
    }
    // Runs after every successful composition, so the DrawingState callbacks always capture the
    // current records, entry and drawings rather than the lists from an earlier frame.
    SideEffect {
        bindDrawingCallbacks(drawingEditor, drawingRecords, drawingScope, drawingEntry, globalStateSource, drawings)
    }
    DisposableEffect(drawingEditor) {
        onDispose {
            drawingEditor.reset()
        }
    }
    val mouseStateSource = chartMouseViewModel.state.collectAsStateWithLifecycle()
    val mouseState by mouseStateSource
    val userPlatform = SessionStore.host.platformType
    val compactLayout = isCompactLayout(userPlatform, LocalCompactWindow.current)
    val scope = rememberCoroutineScope()
    val viewportUpdateInterval = frameRateFor(compactLayout)
    // Coalesces gesture updates and sends them to the shared model as Gesture actions at a rate
    // chosen by the layout size. A new throttler is built when its keys change, and the
    // DisposableEffect below resets the old one.
    val viewportScheduler = remember(chartSharedViewModel, scope, viewportUpdateInterval) {
        FrameThrottler(scope, viewportUpdateInterval) { update ->
            chartSharedViewModel.onAction(ChartSharedAction.Gesture(update.centroid, update.pan, update.zoom))
        }
    }
    DisposableEffect(viewportScheduler) {
        onDispose { viewportScheduler.reset() }
    }
    LaunchedEffect(standardChartState.isLoading) {
        chartSharedViewModel.onAction(
            ChartSharedAction.ChangeLoading(standardChartState.isLoading)
        )
    }
    LaunchedEffect(standardChartState.security, standardChartState.markets) {
        val security = standardChartState.security
        val previousSecurity = mouseState.security
        // A full reload is forced when the security changes or when the shared model still holds a
        // different frequency than the chart state.
        val forceReload = isSecurityChanged(previousSecurity, security) ||
            chartSharedViewModel.stateFlow.value.klineFreq != standardChartState.klineFreq
        // A new security also tells the mouse model about the switch and clears the interval
        // nestings, so nestings computed for the previous security are not reused.
        if (isSecurityChanged(previousSecurity, security)) {
            chartMouseViewModel.handleAction(ChartMouseAction.ChangeSecurity(security))
            chartSharedViewModel.onAction(ChartSharedAction.ChangeIntervalNestings(emptyList()))
        }
        // Order matters here: the primary view model gets the markets first, then the shared model
        // loads them. Without a security, neither step runs.
        standardChartState.security?.let { current ->
            primaryChartViewModel.handleEvent(
                ChartEvent.ChangeMarkets(
                    current.type,
                    standardChartState.klineFreq,
                    standardChartState.markets,
                )
            )
            // followLatestState is read instead of the parameter, so a follow-latest flag that
            // changed since this effect launched still decides whether a refresh or reset follows
            // the load.
            applyChartModeAndRefresh(
                chartSharedViewModel,
                ChartSharedAction.LoadData(
                    standardChartState.resetChart || forceReload,
                    current.type,
                    standardChartState.klineFreq,
                    standardChartState.markets,
                    standardChartState.chan,
                    standardChartState.rightBlankRatio,
                ),
                followLatestState.value,
            )
        }
    }
    // Turning follow-latest on immediately repositions or refreshes once; turning it off
    // dispatches nothing.
    LaunchedEffect(followLatest) {
        if (followLatest) {
            dispatchRefreshOrReset(chartSharedViewModel)
        }
    }
    // The mouse model gets the config first. The chart view model then receives a primary-config
    // change only when its stored primary config differs; otherwise the pair is sent as a
    // secondary-config change.
    LaunchedEffect(primaryConfig, secondaryConfig) {
        chartMouseViewModel.setConfig(primaryConfig)
        val action = if (standardChartViewModel.state.value.primaryChartConfig != primaryConfig) {
            ChartAction.ChangePrimaryChartConfig(primaryConfig, secondaryConfig)
        } else {
            ChartAction.ChangeSecondaryChartConfig(primaryConfig, secondaryConfig)
        }
        standardChartViewModel.handleAction(action)
    }
    LaunchedEffect(standardChartState.chan) {
        chartSharedViewModel.onAction(ChartSharedAction.ChangeChanData(standardChartState.chan))
    }
    // Pushes the measured primary chart size and the display density to the shared model, which
    // uses them for bar layout.
    LaunchedEffect(primaryLayout.chartSize, logicalScale) {
        chartSharedViewModel.onAction(
            ChartSharedAction.ChartSharedSizeChanged(primaryLayout.chartSize, logicalScale)
        )
    }
    // When realtimeEnabled changes, the effect is relaunched and the previous collection is
    // cancelled; with realtime off, nothing is collected.
    LaunchedEffect(realtimeEnabled) {
        if (!realtimeEnabled) {
            return@LaunchedEffect
        }
        // The emitter gets the updated-state holders, not config values, so incoming messages are
        // handled with the configs current at arrival time.
        MqttManager.messages.collect(ChartConfigEmitter(standardChartViewModel, effectiveConfig, effectiveSecondaryConfig))
    }
    // Launched once for the chart's lifetime. The monitorRealtimeUpdate value is the one captured
    // at first composition, while the passed state source gives the collector later values.
    LaunchedEffect(Unit) {
        standardChartViewModel.events.collect(
            SnapshotSubscriptionCollector(onMarketDataLoaded, standardChartState.monitorRealtimeUpdate, standardChartStateSource)
        )
    }
    // Rebuilt on every composition with the current lists and states. Long-running gesture blocks
    // reach it only through currentPrimaryPointerHandler below.
    val primaryPointerHandler = ChartTouchHandler(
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
    val secondaryPointerHandler = ChartTouchForwarder(
        chartMouseViewModel,
        sharedState,
        chartSharedViewModel,
        viewportScheduler,
        onClick,
    )
    // Gesture modifiers keyed once read handlers through these states, so they always call the
    // handler from the latest composition.
    val currentPrimaryPointerHandler = rememberUpdatedState(primaryPointerHandler)
    val currentSecondaryPointerHandler = rememberUpdatedState(secondaryPointerHandler)
    // The crosshair controllers survive recomposition. Together with the throttler, they are reset
    // on every security or frequency change so that a crosshair or pending gesture from the old
    // series does not linger.
    val primaryInteractionCache = remember { CrosshairController() }
    val secondaryInteractionCache = remember { CrosshairController() }
    LaunchedEffect(
        standardChartState.security?.type,
        standardChartState.security?.code,
        standardChartState.klineFreq,
    ) {
        primaryInteractionCache.resetToChart()
        secondaryInteractionCache.resetToChart()
        viewportScheduler.reset()
    }
    val axisLabelPosition = resolveLabelPosition(baseConfig.axisLabelPosition, compactLayout)
    // Axis space is reserved when the primary scale is visible, or when the secondary scale is
    // visible and at least one secondary pane is shown.
    val hasVisibleScale = baseConfig.scaleVisible || (premiumConfig.scaleVisible && premiumConfig.visibleCount > 0)
    // The drawing entry waits for hover only in this mode and outside compact layouts
    val showEntryOnHover = drawingEntryMode == OverlayPlacement.BottomStartOnHover && !compactLayout
    // Hover state starts false again whenever the entry mode or the compact flag changes.
    var entryHovered by remember(drawingEntryMode, compactLayout) { mutableStateOf(false) }
    // The entry needs drawing enabled and the entry requested; in hover mode it also needs the
    // pointer inside the chart.
    val drawingEntryShown = drawingEnabled && drawingEntryVisible && (!showEntryOnHover || entryHovered)
    val hoverModifier = if (showEntryOnHover) {
        Modifier.chartDrawingEntryHover { hovered -> entryHovered = hovered }
    } else {
        Modifier
    }
    // Preview key events reach this box before its children. Branches are tried in order: a
    // pending anchor lets every key pass through; Escape is consumed only if the editor handles
    // back; Delete or Backspace on a selection runs onPrimaryAction; Ctrl or Meta with Y, or with
    // Shift+Z, redoes; plain Ctrl or Meta+Z undoes; finally, Escape closes the trade-point panel.
    BoxWithConstraints(
        modifier = modifier.then(hoverModifier).onPreviewKeyEvent { event ->
            when {
                drawingEnabled && drawingEditor.pendingAnchor != null -> false
                // If handleBack returns false, this branch fails and Escape falls through to the
                // trade-point branch below.
                drawingEnabled && event.type == KeyEventType.KeyDown && event.key == Key.Escape &&
                    drawingEditor.handleBack() -> true
                drawingEnabled && event.type == KeyEventType.KeyDown && drawingEditor.selectedId != null &&
                    (event.key == Key.Delete || event.key == Key.Backspace) &&
                    drawingEditor.measureDrawing == null -> {
                    // onPrimaryAction is bound in bindDrawingCallbacks to selectDrawingFromList,
                    // so this acts on the selected, non-deleted record.
                    drawingEditor.onPrimaryAction?.invoke()
                    true
                }
                // && binds tighter than ||, so this matches Y with Ctrl or Meta, or Z with Ctrl or
                // Meta plus Shift.
                drawingEnabled && event.type == KeyEventType.KeyDown &&
                    (event.isCtrlPressed || event.isMetaPressed) &&
                    (event.key == Key.Y || event.key == Key.Z && event.isShiftPressed) &&
                    drawingEditor.measureDrawing == null -> {
                    runRestoreTemporary(drawingEditor, drawings, drawingEntry, drawingScope, globalStateSource)
                    true
                }
                drawingEnabled && event.type == KeyEventType.KeyDown && event.key == Key.Z &&
                    !event.isShiftPressed && (event.isCtrlPressed || event.isMetaPressed) &&
                    drawingEditor.measureDrawing == null -> {
                    runRestoreSelected(drawingEditor, drawings, drawingEntry, drawingScope, globalStateSource)
                    true
                }
                requestedTradePoint.value != null && event.key == Key.Escape &&
                    event.type == KeyEventType.KeyDown -> {
                    requestedTradePoint.value = null
                    true
                }
                else -> false
            }
        },
    ) {
        // Arguments are positional and map by place onto StandardChartLayout's differently named
        // parameters; for example, drawingEntry becomes drawingRuntime, chartTitle becomes symbol
        // and keyboardShortcutsEnabled becomes debugEnabled. Reordering either list silently
        // rewires the chart.
        StandardChartLayout(
            premiumConfig,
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

/**
 * Secondary indicator pane. Touch crosshair gestures are attached only when useTouch is true, and
 * they go through the forwarder State so that the gesture block, keyed on Unit, still calls the
 * newest ChartTouchForwarder.
 */
@Composable
private fun ChartInteractionLayer(
    useTouch: Boolean,
    controller: CrosshairController,
    scope: CoroutineScope,
    forwarderState: State<ChartTouchForwarder>,
    throttler: FrameThrottler,
    secondaryConfig: SecondaryChartConfig,
    primaryConfig: PrimaryChartConfig,
    axisLabelPosition: ChartAxisLabelPosition,
    highlight: Boolean,
    forwarder: ChartTouchForwarder,
    onIndicatorSelected: (SecondaryChartIndicatorType) -> Unit,
    showTime: Boolean,
    sharedState: State<ChartSharedState>,
    mouseState: State<ChartMouseState>,
) {
    // ── Touch crosshair gestures ──
    val touchModifier = if (useTouch) {
        // Drags and pinches are forwarded as centroid, pan and zoom; a tap flushes any queued
        // throttled gesture; crosshair moves are tagged "secondary", and releasing the crosshair
        // resets the forwarder.
        Modifier.touchChartCrosshairGestures(
            controller = controller,
            scope = scope,
            onTransform = { centroid, pan, zoom ->
                forwarderState.value.onDrag(centroid, pan, zoom)
            },
            onTap = throttler::flush,
            onCrosshairMove = { offset ->
                forwarderState.value.onMouseMove(offset, "secondary")
            },
            onCrosshairRelease = {
                forwarderState.value.onReset()
            },
        ).pointerInput(Unit) {
            // A plain tap also moves the crosshair to the tapped point.
            detectTapGestures(onTap = { offset ->
                forwarderState.value.onMouseMove(offset, "secondary")
            })
        }
    } else Modifier

    // The trailing divider is drawn when the caller asks for outer dividers or when the time axis
    // follows below the pane.
    SecondaryChart(
        modifier = Modifier.fillMaxSize().then(touchModifier),
        sharedState = readChartModel(sharedState),
        mouseState = readChartMouseState(mouseState),
        secondaryChartConfig = secondaryConfig,
        crosshairConfig = primaryConfig.crosshair,
        axisLabelPosition = axisLabelPosition,
        reserveAxisSpace = highlight,
        event = forwarder,
        onConfigClick = onIndicatorSelected,
        trailingDividerVisible = showTime || secondaryConfig.timeVisible,
    )
}

/**
 * Requests DrawingStore.launchRemove for this scope under the current account and epoch.
 * DrawingSyncStatus receives it as onRetryLocal.
 */
private fun onClearDrawings(scope: DrawingScope, settingsState: State<GlobalState>) {
    DrawingStore.launchRemove(
        readSettingsState(settingsState).account,
        scope,
        readSettingsState(settingsState).accountEpoch,
    )
}

/**
 * Forwards the drawing id and flag to DrawingStore.launchText; DrawingSyncStatus receives it as
 * onResolve.
 */
private fun onSetDrawingEnabled(
    scope: DrawingScope,
    settingsState: State<GlobalState>,
    drawingId: String,
    enabled: Boolean,
) {
    DrawingStore.launchText(
        readSettingsState(settingsState).account,
        scope,
        drawingId,
        enabled,
        readSettingsState(settingsState).accountEpoch,
    )
}

/**
 * Issues a DrawingStore.requestLoad for the scope; DrawingSyncStatus receives it as onImportGuest.
 */
private fun onUndoDrawing(scope: DrawingScope, settingsState: State<GlobalState>) {
    DrawingStore.requestLoad(
        readSettingsState(settingsState).account,
        scope,
        readSettingsState(settingsState).accountEpoch,
    )
}

/**
 * Calls DrawingStore.dismissGuestPrompt for the scope; DrawingSyncStatus receives it as
 * onDismissGuest.
 */
private fun onRedoDrawing(scope: DrawingScope, settingsState: State<GlobalState>) {
    DrawingStore.dismissGuestPrompt(
        readSettingsState(settingsState).account,
        scope,
        readSettingsState(settingsState).accountEpoch,
    )
}

private fun onIndexSelected(state: MutableIntState, index: Int) {
    writeIntState2(state, index)
}

private fun onDismissObservation(state: MutableState<TradePointObservation?>) {
    writeTradePoint(state, null)
}

/**
 * The period selector's choice goes to the chart view model as a frequency change; the new markets
 * then flow back through the load effect in StandardChart.
 */
private fun onFreqSelected(viewModel: ChartViewModel, freq: KlineFreq) {
    viewModel.handleAction(ChartAction.ChangeKlineFreq(freq))
}

/**
 * Places the drawing toolbar to the left of a column holding the resizable primary and secondary
 * panes and the time axis and slider. On top of that, it draws the drawing entry button, the sync
 * status, the text editor, the explanation panel and the period selector, in that order.
 */
@Composable
private fun BoxWithConstraintsScope.StandardChartLayout(
    secondaryConfig: SecondaryChartConfig,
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
    secondaryViewport: ChartTouchForwarder,
    axisVisible: Boolean,
    axisLabelPosition: ChartAxisLabelPosition,
    tradePointOverlay: TradePointSnapshot?,
    selectionHolder: SelectionHolder?,
    compact: Boolean,
    primaryTouchHandler: CrosshairController,
    coroutineScope: CoroutineScope,
    primaryChartState: State<ChartTouchHandler>,
    crosshairController: FrameThrottler,
    primaryViewModel: PrimaryChartViewModel,
    mouseViewModel: ChartMouseViewModel,
    primaryConfig: PrimaryChartConfig,
    primaryViewport: ChartTouchHandler,
    onPrimaryAction: (FibonacciElementType) -> Unit,
    primaryExtraState: State<PrimaryChartConfig>,
    symbol: String?,
    debugEnabled: Boolean,
    markers: List<LocalDrawingRecord>,
    onTradePickTap: (Offset, List<NestingTimeParam>, PrimaryChartCoordinate?) -> Unit,
    selectedTradePoint: MutableState<TradePointObservation?>,
    panelTab: MutableIntState,
    mouseState: State<ChartMouseState>,
    primaryScaleState: State<PrimaryChartState>,
    secondaryTouchHandler: CrosshairController,
    secondaryChartState: State<ChartTouchForwarder>,
    onSecondaryAction: (SecondaryChartIndicatorType) -> Unit,
    visiblePrimaryConfig: PrimaryChartConfig,
    tradePointFacts: (TradePointSnapshot) -> TradePointLifecycleFacts?,
    standardChartState: State<StandardChartState>,
    viewModel: ChartViewModel,
) {
    // Share of the panel height given to the main pane: the stored split position.
    val chartSlot = standardChartState.value.initialPercentage

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // ── 绘图工具栏（仅在绘图模式下显示）──
        // 过滤绘图：排除锁定绘图，仅显示当前周期或全周期绘图
        if (drawingEnabled && drawingState.active) {
            // The toolbar counts only unlocked drawings that span all periods or were made on the
            // current frequency. The guest count falls back to 0 while no drawing runtime exists.
            val currentFreq = chartSharedState.value.klineFreq
            val filteredDrawings = drawings.filter {
                !it.locked && (it.acrossPeriods || it.originFreq == currentFreq)
            }
            val selection = drawingRuntime?.guestCount ?: 0
            val visible = filteredDrawings.size
            val acrossPeriodsCount = filteredDrawings.count { it.acrossPeriods }
            // Undo and redo use the full drawings list for their match checks, while Clear acts
            // only on the filtered list.
            DrawingToolbar(
                drawingState,
                guestCount = selection,
                clearCount = visible,
                acrossCount = acrossPeriodsCount,
                onUndo = {
                    runRestoreSelected(
                        drawingState,
                        drawings,
                        drawingRuntime,
                        drawingScope,
                        globalState,
                    )
                },
                onRedo = {
                    runRestoreTemporary(
                        drawingState,
                        drawings,
                        drawingRuntime,
                        drawingScope,
                        globalState,
                    )
                },
                onClear = {
                    selectAllDrawings(
                        filteredDrawings,
                        drawingState,
                        drawingScope,
                        drawingRuntime,
                        globalState,
                    )
                },
                onImportGuest = {
                    refreshDrawingOverlay(
                        drawingScope,
                        globalState,
                    )
                },
            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (dividerVisible) HorizontalDivider(color = Color.Gray.copy(alpha = 0.3f))

            // The secondary slot is requested only when at least one secondary indicator is
            // visible; the split starts at the stored percentage unless the presentation fixes the
            // secondary fraction.
            ChartVerticalPanels(
                modifier = Modifier.weight(1f),
                initialPrimaryPercentage = chartSlot,
                fixedSecondaryFraction = presentation.secondaryFraction,
                hasSecondary = secondaryConfig.visibleCount > 0,
                first = {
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
                second = {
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

            // Time axis and slider appear only when the time row is enabled; with no secondary
            // pane above them, a divider is added to separate them from the primary pane.
            if (secondaryConfig.timeVisible) {
                if (secondaryConfig.visibleCount == 0) HorizontalDivider(color = Color.Gray.copy(alpha = 0.3f))
                // Axis space is reserved only when the scale is visible and labels sit outside on
                // the right, so the time row lines up with the panes above.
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

    // Only the TopEndAlways mode is placed here; the BottomStartOnHover button is drawn inside
    // StandardChartContent.
    if (drawingEntryVisible && entryPlacement == OverlayPlacement.TopEndAlways) {
        ChartDrawingEntryButton(drawingState, Modifier.align(Alignment.TopEnd).padding(end = 4.dp))
    }

    // ── 绘图状态指示（仅在绘图模式且 runtime 已注入时显示）──
    if (drawingEnabled && drawingRuntime != null && drawingScope != null) {
        // The sync callbacks are remembered per globalState and scope, so DrawingSyncStatus
        // receives the same lambda instances across recompositions.
        val syncOnCreate = remember(globalState, drawingScope) {
            { onClearDrawings(drawingScope, globalState) }
        }
        val syncOnEdit = remember(globalState, drawingScope) {
            { id: String, label: Boolean -> onSetDrawingEnabled(drawingScope, globalState, id, label) }
        }
        val syncOnRemove = remember(globalState, drawingScope) {
            { onUndoDrawing(drawingScope, globalState) }
        }
        val syncOnReset = remember(globalState, drawingScope) {
            { onRedoDrawing(drawingScope, globalState) }
        }
        DrawingSyncStatus(
            state = drawingRuntime,
            interaction = drawingState,
            onRetryLocal = syncOnCreate,
            onResolve = syncOnEdit,
            onImportGuest = syncOnRemove,
            onDismissGuest = syncOnReset,
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }

    // 统计属于当前周期、但在当前行情数据上无法定位的绘图数量
    val hiddenDrawingCount =
        if (drawingEnabled && chartSharedState.value.isReady &&
            chartSharedState.value.markets.isNotEmpty()
        ) {
            drawings.count { drawing ->
                val belongsHere = drawing.acrossPeriods || drawing.originFreq == chartSharedState.value.klineFreq
                belongsHere && anchorOffsets(chartSharedState.value, drawing).isEmpty()
            }
        } else {
            0
        }

    // ── 绘图版本、作用域、周期或隐藏绘图状态变化时重新执行 ──
    val currentFreq = chartSharedState.value.klineFreq
    // Keyed on whether the count is positive, not on the count itself. A change from 2 to 3 hidden
    // drawings does not relaunch the logger, which keeps the count it was launched with.
    LaunchedEffect(drawingRuntime?.document?.scopeRevision, drawingScope, currentFreq, hiddenDrawingCount > 0) {
        UnlocatableLineLogger(hiddenDrawingCount)(this)
    }

    // ── 绘图文字编辑 ──
    if (drawingEnabled) {
        // A commit yields an edit only when the text changed something; replaceDrawing saves it
        // with the previous drawing and records it for undo, and an edit without an after state is
        // ignored.
        DrawingTextEditor(drawingState) { text: String ->
            drawingState.commitText(chartSharedState.value, text)?.let { edit ->
                edit.after?.let { replaceDrawing(drawingState, drawingScope, drawingRuntime, globalState, edit.before, it) }
            }
        }
    }

    // ── Trade 选点说明面板 ──
    selectedTradePoint.value
        ?.takeIf { visiblePrimaryConfig.isTradePointVisible(it.snapshot.type, it.snapshot.source) }
        ?.let { point ->
            val macdCfg = standardChartState.value.secondaryChartConfig.macdIndicatorConfig
            val facts = tradePointFacts(point.snapshot)
            // Sizing example: when compact, it spans the full width at the bottom with at most 55%
            // of the height. Otherwise it sits at the top end with a width of min(420dp, 55% of
            // the width), so 600dp gives 330dp and 1000dp gives 420dp, with at most 90% of the
            // height.
            TradePointExplanationPanel(
                record = point,
                macd = macdCfg,
                lifecycle = facts,
                onFocus = { tab: Int -> panelTab.intValue = tab },
                onDismiss = { selectedTradePoint.value = null },
                modifier = Modifier
                    .align(if (compact) Alignment.BottomCenter else Alignment.TopEnd)
                    .padding(6.dp)
                    .width(if (compact) maxWidth else minOf(420.dp, maxWidth * 0.55f))
                    .heightIn(max = maxHeight * if (compact) 0.55f else 0.9f),
            )
        }

    // ── 周期选择栏 ──
    if (standardChartState.value.showKlineFreqSelector) {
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
            PeriodSelector(
                currentKlineFreq = standardChartState.value.klineFreq,
                onClick = { freq -> onFreqSelected(viewModel, freq) },
            )
        }
    }
}

/**
 * These helpers only unwrap or write State values. Reading .value inside a composable still
 * subscribes that scope to the state.
 */
private fun readStandardChartState(state: State<StandardChartState>): StandardChartState {
    return state.value
}

private fun readSettingsState(state: State<GlobalState>): GlobalState {
    return state.value
}

private fun readPrimaryConfig2(state: State<PrimaryChartConfig>): PrimaryChartConfig {
    return state.value
}

private fun readIndicatorState2(state: State<PrimaryChartState>): PrimaryChartState {
    return state.value
}

private fun readSecondaryConfig2(state: State<SecondaryChartConfig>): SecondaryChartConfig {
    return state.value
}

private fun readPrimaryConfigAgain(state: State<PrimaryChartConfig>): PrimaryChartConfig {
    return state.value
}

private fun readSecondaryConfigAgain(state: State<SecondaryChartConfig>): SecondaryChartConfig {
    return state.value
}

private fun readBoolean(state: State<Boolean>): Boolean {
    return state.value
}

private fun readTradePoint(state: MutableState<TradePointObservation?>): TradePointObservation? {
    return state.value
}

private fun writeTradePoint(state: MutableState<TradePointObservation?>, value: TradePointObservation?) {
    state.value = value
}

private fun readIntState2(state: MutableIntState): Int {
    return state.intValue
}

private fun writeIntState2(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readChartModel(state: State<ChartSharedState>): ChartSharedState {
    return state.value
}

private fun readDrawingState2(state: State<DrawingSessionState?>): DrawingSessionState? {
    return state.value
}

/**
 * Editing needs a scope state that has finished loading and has no local error, and a non-null
 * scope. A failing scope state shows a warning toast; a null scope alone returns false without any
 * toast.
 */
private fun canEditDrawing(scopeState: DrawingScopeState?, scope: DrawingScope?): Boolean {
    if (scopeState != null && !scopeState.loading && !scopeState.localError) {
        return scope != null
    }
    ToasterViewModel.showWarning("画线数据尚未就绪或本机保存失败，请稍后重试")
    return false
}

/**
 * Returns true only when DrawingStore.launchSave was called with the current account and epoch.
 * Callers use the result to decide whether to record the change for undo.
 */
internal fun saveDrawing(
    scope: DrawingScope?,
    scopeState: DrawingScopeState?,
    state: State<GlobalState>,
    drawing: ChartDrawing,
    force: Boolean = false,
    previous: ChartDrawing? = null,
): Boolean {
    if (!canEditDrawing(scopeState, scope)) {
        return false
    }
    // canEditDrawing has already rejected a null scope, but this check lets the compiler treat
    // scope as non-null for the call below.
    if (scope == null) {
        return false
    }
    DrawingStore.launchSave(
        readSettingsState(state).account,
        scope,
        drawing,
        force,
        previous,
        readSettingsState(state).accountEpoch,
    )
    return true
}

/**
 * Locked drawings are refused with a warning. Otherwise the drawing is saved with force set and
 * itself as previous, an edit with no after state is recorded, and the selection is cleared. Undo
 * treats that edit shape as one to re-create from a duplicate.
 */
private fun selectDrawingForEdit(
    drawingState: DrawingState,
    scope: DrawingScope?,
    scopeState: DrawingScopeState?,
    state: State<GlobalState>,
    drawing: ChartDrawing,
) {
    if (drawing.locked) {
        ToasterViewModel.showWarning("请先解锁当前画线")
        return
    }
    if (saveDrawing(scope, scopeState, state, drawing, force = true, previous = drawing)) {
        drawingState.recordChange(drawing, null)
        drawingState.selectedId = null
    }
}

/**
 * Pops one undo edit and reverses it, pushing the matching redo entry. An edit with both sides
 * null is popped and dropped without being pushed anywhere.
 */
private fun restoreSelectedDrawing(
    drawingState: DrawingState,
    list: List<ChartDrawing>,
    scopeState: DrawingScopeState?,
    scope: DrawingScope?,
    state: State<GlobalState>,
) {
    if (!canEditDrawing(scopeState, scope)) {
        return
    }
    val edit = drawingState.popUndo()
        ?: return
    // The stored drawing must still match the current one, otherwise the edit is put back
    if (edit.after != null && list.firstOrNull { it.id == edit.after.id } != edit.after) {
        drawingState.pushUndo(edit)
        ToasterViewModel.showWarning("画线已发生变化，请先重新选择后操作")
        return
    }
    // The undo stack has no before state here, so after is saved with force set and itself as
    // previous, the same call shape selectDrawingForEdit uses.
    if (edit.before === null && edit.after != null) {
        saveDrawing(scope, scopeState, state, edit.after, force = true, previous = edit.after)
        drawingState.pushRedo(edit)
    } else if (edit.before != null && edit.after === null) {
        // The before state is re-created as a duplicate and saved as new, with no previous. The
        // redo entry stores the duplicate, so a later redo checks against the drawing that now
        // exists.
        val restored = drawingState.duplicate(edit.before)
        saveDrawing(scope, scopeState, state, restored, force = false, previous = null)
        drawingState.selectedId = restored.id
        drawingState.pushRedo(DrawingEdit(before = restored, after = null))
    } else if (edit.before != null) {
        // For a modification, before is written back with after as the previous version, and the
        // same edit moves to the redo stack.
        saveDrawing(scope, scopeState, state, edit.before, force = false, previous = edit.after)
        drawingState.pushRedo(edit)
    }
}

/**
 * Mirror of restoreSelectedDrawing for the redo stack: it pops one redo edit, checks it against
 * the current drawings, reapplies it and pushes the matching undo entry.
 */
private fun restoreTemporaryDrawing(
    drawingState: DrawingState,
    list: List<ChartDrawing>,
    scopeState: DrawingScopeState?,
    scope: DrawingScope?,
    state: State<GlobalState>,
) {
    if (!canEditDrawing(scopeState, scope)) {
        return
    }
    val edit = drawingState.popRedo()
        ?: return
    // The stored drawing must still match the current one, otherwise the edit is put back
    if (edit.before != null && list.firstOrNull { it.id == edit.before.id } != edit.before) {
        drawingState.pushRedo(edit)
        ToasterViewModel.showWarning("画线已发生变化，请先重新选择后操作")
        return
    }
    // A re-created drawing is duplicated again and saved as new; the duplicate becomes the
    // selection and the undo entry, so a further undo finds it by its own id.
    if (edit.before === null && edit.after != null) {
        val restored = drawingState.duplicate(edit.after)
        saveDrawing(scope, scopeState, state, restored, force = false, previous = null)
        drawingState.selectedId = restored.id
        drawingState.pushUndo(DrawingEdit(before = null, after = restored))
    } else if (edit.before != null && edit.after === null) {
        // Uses the same force and self-previous save as selectDrawingForEdit, then clears the
        // selection because the drawing no longer exists.
        saveDrawing(scope, scopeState, state, edit.before, force = true, previous = edit.before)
        drawingState.selectedId = null
        drawingState.pushUndo(edit)
    } else if (edit.after != null) {
        saveDrawing(scope, scopeState, state, edit.after, force = false, previous = edit.before)
        drawingState.pushUndo(edit)
    }
}

private fun readChartMouseState(state: State<ChartMouseState>): ChartMouseState {
    return state.value
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun resetDrawings(drawingState: DrawingState) {
    drawingState.toggleActive()
}

/**
 * The edit icon takes a fixed accent colour while drawing mode is active, and the theme's
 * onSurfaceVariant colour otherwise.
 */
@Composable
private fun ChartDrawingEntryIcon(drawingState: DrawingState) {
    Icon(
        imageVector = Icons.Outlined.Edit,
        contentDescription = "画线",
        tint = if (drawingState.active) {
            Color(0xFF2474F5)
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
}

private fun consumeSecondaryIndicatorType(type: SecondaryChartIndicatorType) {
}

private fun consumeFibonacciConfig(config: FibonacciElementType) {
}

/**
 * Returns null for every snapshot.
 */
private fun findDrawingForItem(snapshot: TradePointSnapshot): TradePointLifecycleFacts? {
    return null
}

/**
 * On dispose, the owner is released only when both the owner and the holder are non-null.
 */
private fun indicatorDisposableEffect(
    selectionHolder: SelectionHolder?,
    owner: Any?,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    return scope.onDispose {
        owner?.let { selectionHolder?.releaseOwner(it) }
    }
}

/**
 * Registers with DrawingStore using the account and epoch current when the effect starts. The
 * returned unregister function runs on dispose; with no scope, nothing is registered or
 * unregistered.
 */
private fun drawingDisposableEffect(
    scope: DrawingScope?,
    state: State<GlobalState>,
    scope2: DisposableEffectScope,
): DisposableEffectResult {
    val unregister = if (scope != null) {
        DrawingStore.register(
            readSettingsState(state).account,
            scope,
            readSettingsState(state).accountEpoch,
        )
    } else {
        null
    }
    return scope2.onDispose {
        unregister?.invoke()
    }
}

/**
 * Acts only on a non-deleted record whose id equals the current selection; with no selection or no
 * match, nothing happens.
 */
private fun selectDrawingFromList(
    list: List<LocalDrawingRecord>,
    drawingState: DrawingState,
    scope: DrawingScope?,
    scopeState: DrawingScopeState?,
    state: State<GlobalState>,
) {
    list.firstOrNull { !it.deleted && it.drawing.id == drawingState.selectedId }?.let { find ->
        selectDrawingForEdit(drawingState, scope, scopeState, state, find.drawing)
    }
}

private fun runRestoreSelected(
    drawingState: DrawingState,
    list: List<ChartDrawing>,
    scopeState: DrawingScopeState?,
    scope: DrawingScope?,
    state: State<GlobalState>,
) {
    restoreSelectedDrawing(drawingState, list, scopeState, scope, state)
}

private fun runRestoreTemporary(
    drawingState: DrawingState,
    list: List<ChartDrawing>,
    scopeState: DrawingScopeState?,
    scope: DrawingScope?,
    state: State<GlobalState>,
) {
    restoreTemporaryDrawing(drawingState, list, scopeState, scope, state)
}

/**
 * Rebinds the three DrawingState callbacks: the primary action edits the selected record, the
 * secondary one undoes and the tertiary one redoes. Undo and redo check matches against the
 * visible drawings, while the primary action searches the raw records.
 */
private fun bindDrawingCallbacks(
    drawingState: DrawingState,
    list: List<LocalDrawingRecord>,
    scope: DrawingScope?,
    scopeState: DrawingScopeState?,
    state: State<GlobalState>,
    list2: List<ChartDrawing>,
) {
    drawingState.onPrimaryAction = {
            selectDrawingFromList(
                list = list,
                drawingState = drawingState,
                scope = scope,
                scopeState = scopeState,
                state = state,
            )
        }
    drawingState.onSecondaryAction = {
            runRestoreSelected(
                drawingState = drawingState,
                list = list2,
                scopeState = scopeState,
                scope = scope,
                state = state,
            )
        }
    drawingState.onTertiaryAction = {
            runRestoreTemporary(
                drawingState = drawingState,
                list = list2,
                scopeState = scopeState,
                scope = scope,
                state = state,
            )
        }
}

/**
 * Swaps the callbacks for no-op lambdas on dispose, so later calls run nothing instead of acting
 * on lists captured by this chart.
 */
private fun drawingSelectionDisposableEffect(
    drawingState: DrawingState,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    return scope.onDispose {
        drawingState.onSecondaryAction = {}
        drawingState.onTertiaryAction = {}
        drawingState.onPrimaryAction = {}
    }
}

/**
 * Sends the same Gesture action that the throttler in StandardChart emits, with no throttling.
 */
private fun dispatchDrawingEvent(viewModel: ChartSharedViewModel, event: ChartGestureFrame) {
    viewModel.onAction(
        ChartSharedAction.Gesture(
            event.centroid,
            event.pan,
            event.zoom,
        )
    )
}

private fun handlerDisposableEffect(handler: FrameThrottler?, scope: DisposableEffectScope): DisposableEffectResult {
    return scope.onDispose {
        handler?.reset()
    }
}

private fun writeBooleanStateUnit(state: MutableState<Boolean>, value: Boolean) {
    writeBooleanState(state, value)
}

private fun runRestoreSelectedLater(
    drawingState: DrawingState,
    list: List<ChartDrawing>,
    scopeState: DrawingScopeState?,
    scope: DrawingScope?,
    state: State<GlobalState>,
) {
    restoreSelectedDrawing(drawingState, list, scopeState, scope, state)
}

private fun runRestoreTemporaryLater(
    drawingState: DrawingState,
    list: List<ChartDrawing>,
    scopeState: DrawingScopeState?,
    scope: DrawingScope?,
    state: State<GlobalState>,
) {
    restoreTemporaryDrawing(drawingState, list, scopeState, scope, state)
}

/**
 * Applies selectDrawingForEdit to each drawing in turn. Every unlocked one records its own edit,
 * so undo restores them one per step, and each locked one shows its own warning.
 */
private fun selectAllDrawings(
    list: List<ChartDrawing>,
    drawingState: DrawingState,
    scope: DrawingScope?,
    scopeState: DrawingScopeState?,
    state: State<GlobalState>,
) {
    list.forEach { selectDrawingForEdit(drawingState, scope, scopeState, state, it) }
}

/**
 * Requests a reload of the scope's drawings from DrawingStore; it does nothing without a scope.
 * The toolbar uses it as onImportGuest.
 */
private fun refreshDrawingOverlay(scope: DrawingScope?, state: State<GlobalState>) {
    if (scope != null) {
        DrawingStore.requestLoad(readSettingsState(state).account, scope, readSettingsState(state).accountEpoch)
    }
}

/**
 * These touch helpers read the handler State when called, so a remembered lambda reaches the
 * newest ChartTouchHandler; crosshair moves here are tagged "primary".
 */
private fun onDrawingDrag(state: State<ChartTouchHandler>, offset: Offset, offset2: Offset, zoom: Float) {
    state.value.onDrag(offset, offset2, zoom)
}

private fun onDrawingTap(state: State<ChartTouchHandler>, offset: Offset) {
    state.value.onMouseMove(offset, "primary")
}

private fun onDrawingCancel(state: State<ChartTouchHandler>) {
    state.value.onReset()
}

/**
 * The config is read from its State at call time, so a lambda remembered once still copies the
 * latest Fibonacci settings.
 */
private fun applyFibonacciConfig(
    viewModel: PrimaryChartViewModel,
    onConfigChange: (FibonacciElementType) -> Unit,
    state: State<PrimaryChartConfig>,
    config: FibonacciElementType,
) {
    // Only the element type of the current Fibonacci config is replaced; the view model gets the
    // intent before onConfigChange runs.
    viewModel.onIntent(
        PrimaryChartConfigIntent.FibonacciConfigChange(
            readPrimaryConfig2(state).fibonacciIndicatorConfig.copy(
                elementType = config,
            ),
        )
    )
    onConfigChange(config)
}

/**
 * The previous drawing may be null, in which case the save has no previous version. The change is
 * recorded for undo only when saveDrawing accepted the request.
 */
private fun replaceDrawing(
    drawingState: DrawingState,
    scope: DrawingScope?,
    scopeState: DrawingScopeState?,
    state: State<GlobalState>,
    drawing: ChartDrawing?,
    drawing2: ChartDrawing,
) {
    if (saveDrawing(scope, scopeState, state, drawing2, force = false, previous = drawing)) {
        drawingState.recordChange(drawing, drawing2)
    }
}

private fun editDrawingEntry(
    drawingState: DrawingState,
    scope: DrawingScope?,
    scopeState: DrawingScopeState?,
    state: State<GlobalState>,
    drawing: ChartDrawing,
) {
    selectDrawingForEdit(drawingState, scope, scopeState, state, drawing)
}

/**
 * Unlike saveDrawing, this sends text straight to DrawingStore with only a null-scope guard; the
 * readiness checks of canEditDrawing are not applied.
 */
private fun updateDrawingLabel(
    scope: DrawingScope?,
    state: State<GlobalState>,
    label: String,
    force: Boolean,
) {
    if (scope != null) {
        DrawingStore.launchText(
            readSettingsState(state).account,
            scope,
            label,
            force,
            readSettingsState(state).accountEpoch,
        )
    }
}

private fun invokeDrawingCallback(
    callback: (Offset, List<NestingTimeParam>, PrimaryChartCoordinate?) -> Unit,
    offset: Offset,
) {
    // The callback always receives an empty nesting list and no coordinate.
    callback(offset, emptyList(), null)
}

/**
 * Primary price pane with optional touch gestures and the hover-mode drawing entry. It chooses
 * which trade point and index to highlight, builds remembered callbacks that route drawing edits
 * through replaceDrawing, editDrawingEntry and updateDrawingLabel, and passes everything to
 * PrimaryChart by position.
 */
@Composable
internal fun StandardChartContent(
    initialSnapshot: TradePointSnapshot?,
    selectionHolder: SelectionHolder?,
    drawingState: DrawingState,
    pointerEnabled: Boolean,
    crosshairController: CrosshairController,
    coroutineScope: CoroutineScope,
    interactionState: State<ChartTouchHandler>,
    frameThrottler: FrameThrottler,
    secondaryConfig: SecondaryChartConfig,
    primaryViewModel: PrimaryChartViewModel,
    chartMouseViewModel: ChartMouseViewModel,
    primaryConfig: PrimaryChartConfig,
    labelPosition: ChartAxisLabelPosition,
    isCrosshairVisible: Boolean,
    chartTouchHandler: ChartInteractionListener,
    onFibonacciChanged: (FibonacciElementType) -> Unit,
    fibonacciConfigState: State<PrimaryChartConfig>,
    labelText: String?,
    labelEnabled: Boolean,
    drawingRecords: List<LocalDrawingRecord>,
    drawingScopeState: DrawingScopeState?,
    drawingScope: DrawingScope?,
    scopeState: State<GlobalState>,
    drawingCallback: (Offset, List<NestingTimeParam>, PrimaryChartCoordinate?) -> Unit,
    isHovering: Boolean,
    overlayPlacement: OverlayPlacement,
    tradePointState: MutableState<TradePointObservation?>,
    selectedIndexState: MutableIntState,
    hasActiveDrawing: Boolean,
    chartModelState: State<ChartSharedState>,
    chartMouseState: State<ChartMouseState>,
    indicatorState: State<PrimaryChartState>,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // A locally requested point takes priority over the shared one passed in from the
        // coordinator.
        val snapshot = tradePointState.value?.snapshot ?: initialSnapshot
        // An observed trade point uses the stored index; otherwise the holder's selection, or -2 when none.
        val selectedIndex = if (tradePointState.value != null) {
            selectedIndexState.intValue
        } else {
            selectionHolder?.getSelection()?.focus ?: -2
        }
        // The drawing state reaches PrimaryChart only when drawing is enabled; otherwise the chart
        // gets null and shows no editing.
        val activeDrawing = if (hasActiveDrawing) drawingState else null
        val chartKey = scopeState.value.account
        // Gestures are attached only when pointerEnabled is true. Each lambda is remembered per
        // State object and reads .value at call time, so replacing the handler does not restart
        // gesture detection.
        val gestureModifier = if (pointerEnabled) {
            val onTransform = remember(interactionState) {
                { centroid: Offset, pan: Offset, zoom: Float ->
                    onDrawingDrag(interactionState, centroid, pan, zoom)
                }
            }
            val onFlush = remember(frameThrottler) { frameThrottler::flush }
            val onPress = remember(interactionState) {
                { position: Offset -> onDrawingTap(interactionState, position) }
            }
            val onRelease = remember(interactionState) {
                { onDrawingCancel(interactionState) }
            }
            // The tap block restarts only when a new TapSelectionHandler is created, which happens
            // when the interaction State object itself changes.
            val tapHandler = remember(interactionState) { TapSelectionHandler(interactionState) }
            Modifier
                .touchChartCrosshairGestures(crosshairController, coroutineScope, onTransform, onFlush, onPress, onRelease)
                .pointerInput(Unit, tapHandler)
        } else {
            Modifier
        }
        val chartModel = chartModelState.value
        val chartMouse = chartMouseState.value
        val indicator = indicatorState.value
        val macdIndicatorConfig = secondaryConfig.macdIndicatorConfig
        val onIndicatorChange = remember(primaryViewModel) { primaryViewModel::onIntent }
        val onMouseEvent = remember(chartMouseViewModel) { chartMouseViewModel::handleAction }
        // Maps LineType2 to FibonacciElementType by constant name; Enum.valueOf throws
        // IllegalArgumentException if a LineType2 name has no same-named FibonacciElementType
        // constant.
        val onFibonacciSelected = remember(primaryViewModel, fibonacciConfigState, onFibonacciChanged) {
            { lineType: LineType2 ->
                applyFibonacciConfig(primaryViewModel, onFibonacciChanged, fibonacciConfigState, FibonacciElementType.valueOf(lineType.name))
            }
        }
        // The edit callbacks are remembered on the scope state, scope, settings and drawing state,
        // so PrimaryChart gets new lambdas only when one of those changes.
        val onDrawingChange = remember(drawingScopeState, drawingScope, scopeState, drawingState) {
            { previous: ChartDrawing, updated: ChartDrawing ->
                replaceDrawing(drawingState, drawingScope, drawingScopeState, scopeState, previous, updated)
            }
        }
        val onDrawingAction = remember(drawingScopeState, drawingScope, scopeState, drawingState) {
            { drawing: ChartDrawing ->
                editDrawingEntry(drawingState, drawingScope, drawingScopeState, scopeState, drawing)
            }
        }
        val onDrawingToggle = remember(drawingScope, scopeState) {
            { key: String, enabled: Boolean ->
                updateDrawingLabel(drawingScope, scopeState, key, enabled)
            }
        }
        val onDrawingCallback = remember(drawingCallback) {
            { position: Offset -> invokeDrawingCallback(drawingCallback, position) }
        }
        // Arguments are positional and must follow PrimaryChart's parameter order; the size
        // reported by onSizeChanged goes to the primary view model before the gesture modifier is
        // applied.
        PrimaryChart(
            // The measured plot is the chart size the shared state lays the bars out in.
            Modifier.fillMaxSize().onSizeChanged { primaryViewModel.handleEvent(ChartEvent.ChangeChartSize(it.toSize())) }.then(gestureModifier),
            chartModel,
            chartMouse,
            indicator,
            primaryConfig,
            labelPosition,
            isCrosshairVisible,
            macdIndicatorConfig,
            chartTouchHandler,
            onIndicatorChange,
            onMouseEvent,
            onFibonacciSelected,
            labelText,
            labelEnabled,
            snapshot,
            selectedIndex,
            activeDrawing,
            drawingRecords,
            chartKey,
            drawingScopeState,
            onDrawingChange,
            onDrawingAction,
            onDrawingToggle,
            onDrawingCallback,
        )
        // isHovering is the drawingEntryShown value from StandardChart, so this button appears
        // only in hover mode, with drawing enabled and the pointer over the chart.
        if (isHovering && overlayPlacement == OverlayPlacement.BottomStartOnHover) {
            ChartDrawingEntryButton(
                drawingState,
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 4.dp, bottom = 4.dp),
            )
        }
    }
}
