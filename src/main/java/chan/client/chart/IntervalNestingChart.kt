package chan.client.chart

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import androidx.compose.runtime.snapshotFlow
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.enum.LayoutWindowType
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import dzx.chan.client.chart.explanation.SelectionHolder
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartConfigIntent
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartIntent
import app.chan.client.chart.indicator.SecondaryChartViewModel
import chan.client.chart.indicator.fibonacci.FibonacciElementType
import app.chan.client.chart.model.ChartAction
import app.chan.client.chart.model.ChartMouseAction
import app.chan.client.chart.model.ChartSharedAction
import app.chan.client.chart.model.IntervalNestingChartAction
import app.chan.client.chart.model.IntervalNestingChartState
import androidx.compose.runtime.State
import app.chan.client.chart.model.ChartMouseViewModel
import app.chan.client.chart.model.ChartSharedViewModel
import app.chan.client.chart.model.ChartViewModel
import app.chan.client.chart.model.IntervalNestingChartViewModel
import app.chan.client.chart.model.MarketDataLoadedNotice
import app.chan.client.chart.model.NestingTimeParam
import dzx.chan.client.model.Security
import dzx.chan.client.ui.userinfo.SplitPanel
import dzx.chan.client.userinfo.TradePointAlertHolder
import app.chan.client.util.LogHolder
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.qualifier.named

/**
 * Six kline frequencies, one per pane index, from MONTH down to MINUTE1. The T3B3 layout load
 * walks these indices and uses the same index into the six-element view-model lists, so the list
 * length must not exceed six.
 */
val klineFreqs: List<KlineFreq> = listOf(
    KlineFreq.MONTH, KlineFreq.WEEK, KlineFreq.DAY,
    KlineFreq.MINUTE30, KlineFreq.MINUTE5, KlineFreq.MINUTE1
)

/**
 * Copies the request and changes only its freq, to klineFreqs[index]; code, type and adjustment
 * type are kept. An index outside 0..5 throws. The security and both configs are passed to
 * LoadMarketData unchanged.
 */
fun buildIntervalIntent(
    index: Int,
    security: Security,
    request: KlineRequest,
    config: PrimaryChartConfig,
    config1: SecondaryChartConfig
) = ChartAction.LoadMarketData(
    security,
    request.copy(freq = klineFreqs.get(index)),
    config,
    config1,
    true
)

/**
 * Hosts six standard chart panes. Each pane is wired to its own set of five view models, and
 * SplitPanel lays them out according to the layout type. Layout changes reset and reload the
 * panes, config changes are pushed to all six panes, and trade-point alerts load a security into a
 * pane and scroll it to the signal.
 */
@Composable
fun IntervalNestingChart(
    modifier: Modifier = Modifier.fillMaxSize(),
    intervalNestingChartViewModel: IntervalNestingChartViewModel,
    primaryChartViewModel: PrimaryChartViewModel,
    secondaryChartViewModel: SecondaryChartViewModel,
    onMarketDataLoaded: (MarketDataLoadedNotice) -> Unit,
    onKlineFreqChanged: (KlineFreq) -> Unit,
    onIntervalNestingChanged: (List<NestingTimeParam>) -> Unit,
    onSecondaryChartConfigClick: ((SecondaryChartIndicatorType) -> Unit)? = ::noopIndicatorSelect,
    keyboardShortcutsEnabled: Boolean = true,
    drawingEnabled: Boolean = false,
) {
    LogHolder.instance.log("IntervalNestingChart")
    // The State object is kept as well as the delegate. Long-lived effects and the event collector
    // then read rememberedState.value at the moment they act, rather than a uiState captured when
    // they were launched.
    val rememberedState = intervalNestingChartViewModel.uiState.collectAsStateWithLifecycle()
    val uiState by rememberedState
    val globalState by GlobalViewModel.instance.state.collectAsStateWithLifecycle()
    val accountType = globalState.account
    // A fresh SelectionHolder is created whenever the account changes. It is shared by all six
    // panes as their inspectionCoordinator.
    val selectionHolder = remember(accountType) { SelectionHolder() }

    val config by primaryChartViewModel.config.collectAsStateWithLifecycle()
    // Trade points stay visible only for an ACTIVE member whose level is not FREE. Every other
    // member gets the config with trade points stripped, and only this sanitized config is handed
    // to the panes.
    val activeMember = globalState.memberStatus == MemberStatus.ACTIVE && globalState.memberLevel != MemberLevel.FREE
    val sanitizedConfig = if (activeMember) config else config.withoutTradePointVisible()
    val secondaryConfig by secondaryChartViewModel.configState.collectAsStateWithLifecycle()

    // rememberUpdatedState lets effects that are not restarted on config changes, such as the
    // Unit-keyed collector, read the latest configs through these State objects.
    val currentConfigState = rememberUpdatedState(sanitizedConfig)
    val currentSecondaryConfigState = rememberUpdatedState(secondaryConfig)
    val currentConfig by currentConfigState
    val currentSecondaryConfig by currentSecondaryConfigState

    // Pane i uses element i of each of these five lists. The qualifiers are numbered 1 to 6, so
    // index 0 resolves "primaryChartViewModel1" and so on.
    val viewModels1 = List(6) { index ->
        koinViewModel<PrimaryChartViewModel>(qualifier = named("primaryChartViewModel${index + 1}"))
    }
    val viewModels2 = List(6) { index ->
        koinViewModel<SecondaryChartViewModel>(qualifier = named("secondaryChartViewModel${index + 1}"))
    }
    val viewModels3 = List(6) { index ->
        koinViewModel<ChartViewModel>(qualifier = named("standardChartViewModel${index + 1}"))
    }
    val viewModels4 = List(6) { index ->
        koinViewModel<ChartSharedViewModel>(qualifier = named("chartSharedViewModel${index + 1}"))
    }
    val viewModels5 = List(6) { index ->
        koinViewModel<ChartMouseViewModel>(qualifier = named("chartMouseViewModel${index + 1}"))
    }

    val tradePointAlertRequest by TradePointAlertHolder.instance.state.collectAsStateWithLifecycle()
    // There is one state per pane. alertMarketData is null when the alert has no target window or
    // the index has no pane.
    val chartStates = viewModels4.map { it.stateFlow.collectAsStateWithLifecycle() }
    val alertWindowIndex = tradePointAlertRequest?.targetWindowIndex
    val alertMarketData = alertWindowIndex?.let { chartStates.getOrNull(it)?.value?.markets }

    // An opened alert loads its security at the alert's period into the selected pane, which the
    // effect below then scrolls to the signal.
    LaunchedEffect(tradePointAlertRequest?.alert?.id) {
        // Only alerts that do not yet have a target window are handled here; targeted ones are
        // left to the next effect. The effect is keyed on the alert id, so each new alert starts
        // it again.
        val alert = tradePointAlertRequest?.takeIf { it.targetWindowIndex == null }?.alert ?: return@LaunchedEffect
        // The pane that is selected when the effect runs becomes the alert's pane.
        val index = rememberedState.value.currentSelectedIndex
        val code = alert.securityCode
        // The part of the code before the first '.' becomes the second Security argument, and the
        // part after it picks the exchange. For example, "ABC.XY" yields "ABC" and "XY". A code
        // without a dot keeps the whole code and passes "" for the exchange.
        val security = Security(code, code.substringBefore('.'), alert.securityName, alert.securityType, exchange = dzx.chan.client.enum.SecurityExchange.of(code.substringAfter('.', "")))
        val freq = KlineFreq.of(alert.klineFreq)
        // Captured before the load is dispatched, so the wait below can tell the newly loaded list
        // from the old one by reference.
        val shown = chartStates.getOrNull(index)?.value?.markets
        intervalNestingChartViewModel.dispatch(IntervalNestingChartAction.LoadMarketData(index, security, KlineRequest(code, alert.securityType, freq, alert.adjustmentType), true))
        // The pane shows its old bars until the alert's period has loaded; the scroll waits for those.
        withTimeoutOrNull(10_000) {
            // The wait ends on the first market list that is a different instance, is not empty,
            // and belongs to a pane whose frequency equals the alert's. If 10 seconds pass,
            // withTimeoutOrNull returns null and execution still continues.
            snapshotFlow { chartStates[index].value.markets }.first { it !== shown && !it.isNullOrEmpty() && viewModels3[index].currentKlineFreq() == freq }
        }
        // Records the pane for this alert. The next effect is keyed on targetWindowIndex and uses
        // it to pick the pane to scroll.
        TradePointAlertHolder.instance.updateSelectedIndex(alert.id, index)
    }

    // Scrolls the target pane to the alert's signal bar once its data is loaded
    LaunchedEffect(tradePointAlertRequest?.alert?.id, tradePointAlertRequest?.targetWindowIndex, alertMarketData) {
        val alertRequest = tradePointAlertRequest ?: return@LaunchedEffect
        val alert = alertRequest.alert
        val targetIndex = alertRequest.targetWindowIndex ?: return@LaunchedEffect
        val targetWindow = viewModels3.getOrNull(targetIndex)
        val targetSecurity = targetWindow?.currentSecurity()
        // If the pane shows another security, or has none, the effect returns without clearing the
        // alert. A later data change can then run it again.
        if (targetSecurity == null ||
            targetSecurity.type != alert.securityType ||
            targetSecurity.code != alert.securityCode
        ) {
            return@LaunchedEffect
        }

        val marketData = alertMarketData.orEmpty()
        if (marketData.isEmpty()) {
            return@LaunchedEffect
        }

        // A bar matches on equal times or when either time is a prefix of the other. For example,
        // a signal time "ab12" matches a bar time "ab". The first matching bar wins.
        val signalIndex = marketData.indexOfFirst { item ->
            item.time == alert.signalTime ||
                alert.signalTime.startsWith(item.time) ||
                item.time.startsWith(alert.signalTime)
        }
        if (signalIndex >= 0) {
            // The range runs from 30 bars before the signal to 30 bars after it, clamped to the
            // data. With signalIndex 10 and 100 bars the range is 0..41; with signalIndex 90 it is
            // 60..100.
            val leftIndex = (signalIndex - 30).coerceAtLeast(0)
            val rightIndex = (signalIndex + 31).coerceAtMost(marketData.size)
            viewModels4[targetIndex].onAction(ChartSharedAction.ChangeVisibleRange(leftIndex, rightIndex))
        }
        // The alert is cleared even when no bar matched. Clearing is tied to this alert's id, so a
        // newer alert is not removed.
        TradePointAlertHolder.instance.clearIfMatches(alert.id)
    }


    val layoutKey = uiState.layoutWindowType
    LaunchedEffect(layoutKey) {
        // Clears the nestings of the panes in the new layout before any data is loaded.
        resetPanes(viewModels4, viewModels5, onIntervalNestingChanged, rememberedState)
        val paneCount = uiState.layoutWindowType.paneNum
        if (paneCount > 0) {
            val initialViewModel = viewModels3[0]
            val baseSecurity = initialViewModel.currentSecurity()

            // The && short-circuits, so consumeLayoutFlag runs only when a base security exists
            // and the layout is T3B3. The flag is therefore consumed only when the full reload
            // actually happens.
            if (baseSecurity != null && uiState.layoutWindowType == LayoutWindowType.T3B3 && intervalNestingChartViewModel.consumeLayoutFlag()) {
                val initialRequest = KlineRequest(
                    code = baseSecurity.code,
                    type = baseSecurity.type,
                    freq = KlineFreq.MONTH,
                    adjustmentType = initialViewModel.currentAdjustmentType()
                )
                // All six panes are loaded with pane 0's security, pane i at klineFreqs[i]. The
                // MONTH in initialRequest is overwritten for each index.
                klineFreqs.indices.forEach { index ->
                    viewModels3[index].handleAction(
                        buildIntervalIntent(
                            index,
                            baseSecurity,
                            initialRequest,
                            currentConfig,
                            currentSecondaryConfig
                        )
                    )
                }
            } else if (baseSecurity != null) {
                // Otherwise pane 0 stays as it is. freq starts at pane 0's frequency passed
                // through low() and is carried from each pane to the next.
                var freq = initialViewModel.currentKlineFreq().low()
                val adjustmentType = initialViewModel.currentAdjustmentType()

                (1 until paneCount).forEach { i ->
                    val vm = viewModels3[i]
                    val securitySnapshot = vm.currentSecurity()
                    val freqSnapshot = vm.currentKlineFreq()
                    // There are three cases. A pane with no frequency yet is initialised at the
                    // carried freq. A pane already on the base security is left alone, and its
                    // frequency seeds the next one. Any other pane loads the base security at the
                    // carried freq, and its frequency from before the load seeds the next one.
                    when {
                        freqSnapshot == KlineFreq.NONE -> {
                            // InitMarketData takes the configs read in this composition, while the
                            // other branch reads the State-backed current configs.
                            vm.handleAction(
                                ChartAction.InitMarketData(
                                    security = baseSecurity,
                                    klineRequest = KlineRequest(
                                        code = baseSecurity.code,
                                        type = baseSecurity.type,
                                        freq = freq,
                                        adjustmentType = adjustmentType
                                    ),
                                    primaryChartConfig = sanitizedConfig,
                                    secondaryChartConfig = secondaryConfig
                                )
                            )
                            freq = freq.low()
                        }

                        securitySnapshot != null &&
                            securitySnapshot.type == baseSecurity.type &&
                            securitySnapshot.code == baseSecurity.code -> {
                            freq = freqSnapshot.low()
                        }

                        else -> {
                            vm.handleAction(
                                ChartAction.LoadMarketData(
                                    security = baseSecurity,
                                    klineRequest = KlineRequest(
                                        code = baseSecurity.code,
                                        type = baseSecurity.type,
                                        freq = freq,
                                        adjustmentType = adjustmentType
                                    ),
                                    primaryChartConfig = currentConfig,
                                    secondaryChartConfig = currentSecondaryConfig
                                )
                            )
                            freq = freqSnapshot.low()
                        }
                    }
                }
            }

            // The reported frequency comes from the selected pane in T3B3, and from pane 0 in
            // every other layout.
            val activeIndex = if (uiState.layoutWindowType == LayoutWindowType.T3B3) {
                uiState.currentSelectedIndex
            } else {
                0
            }
            // Reads the frequency right after dispatching the loads, so this is whatever the view
            // model reports at that moment.
            onKlineFreqChanged(viewModels3[activeIndex].currentKlineFreq())
        }
    }

    LaunchedEffect(sanitizedConfig) {
        // All six panes get the config, including panes the current layout does not show. Their
        // config is then already current when a layout change shows them.
        viewModels1.forEach { it.onIntent(PrimaryChartConfigIntent.PrimaryConfigChange(sanitizedConfig)) }
        viewModels5.forEach { it.setConfig(sanitizedConfig) }
    }

    LaunchedEffect(secondaryConfig) {
        // Like the effect above, this pushes to all six secondary view models, not just the
        // visible ones.
        viewModels2.forEach { it.handleIntent(SecondaryChartIntent.ChangeConfig(secondaryConfig)) }
    }

    // Routes the chart's events to the panes for as long as this chart is composed.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so exactly one collector runs for as long as this chart is composed. It
        // receives State objects rather than values, so later layout and config changes are still
        // visible to it.
        intervalNestingChartViewModel.events.collect(IntervalNestingEventCollector<Any>(viewModels3, intervalNestingChartViewModel, viewModels4, rememberedState, currentConfigState, currentSecondaryConfigState, viewModels5, onIntervalNestingChanged))
    }

    // Forwards every pane's load notice. The frequency callback fires only for the selected pane,
    // so the reported frequency always follows the selected pane.
    fun onMarketDataTapped(index: Int, data: MarketDataLoadedNotice) {
        onMarketDataLoaded(data)
        if (uiState.currentSelectedIndex == index) {
            onKlineFreqChanged(viewModels3[index].currentKlineFreq())
        }
    }

    // A tap first selects the pane if needed. When the tap carries nesting coordinates, they are
    // sent to every other pane in the layout whose frequency has fewer minutes than the tapped
    // pane's, then reported. Panes with equal or coarser frequency are left unchanged.
    fun onChartTap(
        index: Int,
        offset: Offset,
        coordinates: List<NestingTimeParam>,
        coordinate: PrimaryChartCoordinate?
    ) {
        if (uiState.currentSelectedIndex != index) {
            intervalNestingChartViewModel.dispatch(IntervalNestingChartAction.ChangeSelected(index))
            onKlineFreqChanged(viewModels3[index].currentKlineFreq())
        }

        if (coordinates.isNotEmpty()) {
            val freq = viewModels3[index].currentKlineFreq()
            val paneCount = uiState.layoutWindowType.paneNum
            for (i in 0 until paneCount) {
                if (i != index && viewModels3[i].currentKlineFreq().minutes < freq.minutes) {
                    viewModels4[i].onAction(ChartSharedAction.ChangeIntervalNestingTimes(coordinates))
                }
            }
            onIntervalNestingChanged(coordinates)
        }
    }

    // Only elementType of the Fibonacci config changes. The copy starts from the unsanitized
    // config of the outer primary view model, not from a pane's config.
    fun onFibonacciConfigChanged(lineType: FibonacciElementType) {
        primaryChartViewModel.onIntent(
            PrimaryChartConfigIntent.FibonacciConfigChange(
                config.fibonacciIndicatorConfig.copy(elementType = lineType)
            )
        )
    }

    // This lazy delegate is a local of the composable function, so it is rebuilt each time the
    // function body runs. Its first read, SplitPanel's contents argument, applies the current
    // configs to all six panes during that composition.
    val paneContents by lazy {
        (0 until 6).map { index ->
            viewModels1[index].applyConfig(sanitizedConfig)
            viewModels2[index].setConfig(secondaryConfig)
            viewModels5[index].setConfig(sanitizedConfig)

            val content: @Composable () -> Unit = {
                StandardChart(
                    modifier = Modifier
                        .fillMaxSize()
                        .border(2.dp, if (LayoutWindowType.H1 == uiState.layoutWindowType || uiState.currentSelectedIndex != index) Color.Transparent else Color.Blue),
                    standardChartViewModel = viewModels3[index],
                    chartSharedViewModel = viewModels4[index],
                    chartMouseViewModel = viewModels5[index],
                    primaryChartViewModel = viewModels1[index],
                    secondaryChartViewModel = viewModels2[index],
                    onMarketDataLoaded = { data ->
                        onMarketDataTapped(index, data)
                    },
                    onClick = { offset, coordinates, coordinate ->
                        onChartTap(index, offset, coordinates, coordinate)
                    },
                    onSecondaryChartConfigClick = onSecondaryChartConfigClick ?: ::noopIndicatorSelect,
                    onFibonacciElementTypeChange = { lineType ->
                        onFibonacciConfigChanged(lineType)
                    },
                    keyboardShortcutsEnabled = keyboardShortcutsEnabled,
                    inspectionCoordinator = selectionHolder,
                    drawingEnabled = drawingEnabled,
                    drawingEntryVisible = drawingEnabled,
                )
            }
            content
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // SplitPanel receives all six pane contents together with the layout type and a 2 dp
        // divider.
        SplitPanel(
            modifier = Modifier
                .fillMaxSize()
                .weight(1f),
            layoutWindowType = uiState.layoutWindowType,
            dividerThickness = 2.dp,
            contents = paneContents
        )

        // Leaves an 8 dp gap after the panel, which takes the remaining width through weight(1f).
        Spacer(modifier = Modifier.width(8.dp))
    }
}

/**
 * Clears the nestings and the selected coordinate of the panes in the current layout, then reports
 * an empty nesting list.
 */
internal fun resetPanes(
    sharedViewModels: List<ChartSharedViewModel>,
    mouseViewModels: List<ChartMouseViewModel>,
    onReset: (List<NestingTimeParam>) -> Unit,
    layoutState: State<IntervalNestingChartState>,
) {
    // Only the panes of the current layout are reset, so panes outside paneNum keep their
    // nestings. The view-model lists must hold at least paneNum elements.
    for (index in 0 until layoutState.value.layoutWindowType.paneNum) {
        sharedViewModels[index].onAction(ChartSharedAction.ChangeIntervalNestings(emptyList()))
        mouseViewModels[index].handleAction(ChartMouseAction.ChangeSelectedCoordinate(null))
        mouseViewModels[index].handleAction(ChartMouseAction.ChangeIntervalNestingIconCoordinates(emptyList()))
    }
    onReset(emptyList())
}

/**
 * Default for onSecondaryChartConfigClick and fallback when a null is passed; it ignores the
 * indicator type.
 */
private fun noopIndicatorSelect(indicatorType: SecondaryChartIndicatorType) = Unit
