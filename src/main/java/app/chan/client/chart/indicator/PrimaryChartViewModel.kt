/*
 * Holds the primary chart's runtime state (markets, frequency, size, mouse status and indicator
 * caches) and its display config (which lines and indicators are shown, and their settings). Each
 * sits in a MutableStateFlow that is exposed read-only. handleEvent rewrites only the state and
 * never saves anything. onIntent rewrites only the config, with one atomic update per intent;
 * afterwards, when syncEnabled is true, it saves the resulting config to Preferences2 and asks
 * GlobalViewModel to sync it. applyConfig replaces the config without that save-and-sync step, so
 * a config set through it is not written back or synced.
 */
package app.chan.client.chart.indicator

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import co.touchlab.kermit.Logger
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.UserConfigSection
import dzx.chan.client.constant.Preferences2
import app.chan.client.util.LogHolder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * syncEnabled defaults to true. Passing false makes onIntent change only the in-memory config,
 * with no save or sync.
 */
@Stable
class PrimaryChartViewModel(
    private val syncEnabled: Boolean = true
) : ViewModel() {

    private val logger: Logger = LogHolder.createLogger("PrimaryChartViewModel")

    /**
     * Replaces the whole config with the result of normalizeMovingAverageVisible on the given one,
     * ignoring the current value, just as PrimaryConfigChange does in onIntent. Unlike that
     * branch, it skips the save-and-sync block at the end of onIntent.
     */
    fun applyConfig(config: PrimaryChartConfig) {
        this.mutableConfig.update { config.normalizeMovingAverageVisible() }
    }

    /**
     * Both flows start from default-constructed values, and this class only ever replaces them
     * with copies. Collectors of state and config therefore receive a new value on each change.
     */
    private val mutableState: MutableStateFlow<PrimaryChartState> = MutableStateFlow(PrimaryChartState())
    private val mutableConfig = MutableStateFlow(PrimaryChartConfig())

    val config = mutableConfig.asStateFlow()
    val state: StateFlow<PrimaryChartState> = mutableState.asStateFlow()

    /**
     * Each branch does one atomic update of the state flow and leaves the config untouched.
     */
    fun handleEvent(e: ChartEvent) {
        when (e) {
            // A market change resets the cached per-chart maps
            is ChartEvent.ChangeMarkets -> mutableState.update {
                // copy keeps the fields not listed here, such as chartSize and isMouseExited, so
                // switching markets keeps the current size and hover status. New maps are created
                // on each change, so no MA, EMA or BOLL result cached for the old markets or
                // frequency can be read for the new ones.
                it.copy(
                    securityType = e.securityType,
                    klineFreq = e.klineFreq,
                    markets = e.markets,
                    maCache = mutableMapOf(),
                    emaCache = mutableMapOf(),
                    bollCache = mutableMapOf()
                )
            }
            is ChartEvent.MouseMove -> mutableState.update {
                // isMouseExited is true exactly when the move carries no position. The position
                // itself is not stored in state.
                it.copy(isMouseExited = e.position == null)
            }
            is ChartEvent.ChangeChartSize -> mutableState.update {
                // The size is stored exactly as given; nothing here checks for zero or negative
                // sizes.
                it.copy(chartSize = e.size)
            }
        }
    }

    /**
     * Toggle intents flip the current value inside the update lambda, so two toggles of the same
     * flag end where they started. Change intents overwrite the field with the value the intent
     * carries. Every intent reaches the save-and-sync block below, including one that leaves the
     * config unchanged.
     */
    fun onIntent(i: PrimaryChartConfigIntent) {
        when (i) {
            is PrimaryChartConfigIntent.LineTypeChange -> {
                mutableConfig.update { it.copy(lineType = i.lineType) }
            }
            is PrimaryChartConfigIntent.GridBackgroundVisibleChange -> {
                mutableConfig.update { it.copy(gridBackgroundVisible = i.visible) }
            }
            is PrimaryChartConfigIntent.ScaleVisibleChange -> {
                mutableConfig.update { it.copy(scaleVisible = i.visible) }
            }
            is PrimaryChartConfigIntent.ChToggle -> {
                mutableConfig.update {
                    // Only the nested visible flag flips; copy carries over the rest of the
                    // crosshair config. lastPriceLine, pen, segment, penPivot, trend and
                    // segmentPivot follow the same pattern below.
                    it.copy(crosshair = it.crosshair.copy(visible = !it.crosshair.visible))
                }
            }
            is PrimaryChartConfigIntent.LtpToggle -> {
                mutableConfig.update {
                    it.copy(lastPriceLine = it.lastPriceLine.copy(visible = !it.lastPriceLine.visible))
                }
            }
            is PrimaryChartConfigIntent.GridToggle -> {
                // Writes the same field as GridBackgroundVisibleChange, but flips it instead of
                // setting it.
                mutableConfig.update { it.copy(gridBackgroundVisible = !it.gridBackgroundVisible) }
            }
            is PrimaryChartConfigIntent.ScaleToggle -> {
                mutableConfig.update { it.copy(scaleVisible = !it.scaleVisible) }
            }
            is PrimaryChartConfigIntent.IntervalSelectionToggle -> {
                mutableConfig.update { it.copy(intervalSelectionEnabled = !it.intervalSelectionEnabled) }
            }
            // MA and EMA are mutually exclusive: enabling one hides the other
            is PrimaryChartConfigIntent.MaToggle -> {
                // Example: with maVisible false and emaVisible true, enabled becomes true, so the
                // result is MA on and EMA off. Turning MA off leaves emaVisible as it was, so both
                // can end up off, but this branch never leaves both on.
                mutableConfig.update { current ->
                    val enabled = !current.maVisible
                    current.copy(
                        maVisible = enabled,
                        emaVisible = if (enabled) false else current.emaVisible,
                    )
                }
            }
            is PrimaryChartConfigIntent.EmaToggle -> {
                // Mirrors MaToggle with the roles swapped. Enabling EMA forces maVisible to false,
                // and disabling EMA leaves maVisible unchanged.
                mutableConfig.update { current ->
                    val enabled = !current.emaVisible
                    current.copy(
                        emaVisible = enabled,
                        maVisible = if (enabled) false else current.maVisible,
                    )
                }
            }
            is PrimaryChartConfigIntent.BollToggle -> {
                mutableConfig.update { it.copy(bollVisible = !it.bollVisible) }
            }
            is PrimaryChartConfigIntent.FibonacciToggle -> {
                mutableConfig.update { it.copy(fibonacciVisible = !it.fibonacciVisible) }
            }
            is PrimaryChartConfigIntent.PenToggle -> {
                mutableConfig.update { it.copy(pen = it.pen.copy(visible = !it.pen.visible)) }
            }
            is PrimaryChartConfigIntent.SegmentDivergenceToggle -> {
                mutableConfig.update {
                    // top selects which of the two divergence configs flips its visible flag; the
                    // other side is left as it was.
                    if (i.top) {
                        it.copy(segmentTopDivergence = it.segmentTopDivergence.copy(visible = !it.segmentTopDivergence.visible))
                    } else {
                        it.copy(segmentBottomDivergence = it.segmentBottomDivergence.copy(visible = !it.segmentBottomDivergence.visible))
                    }
                }
            }
            is PrimaryChartConfigIntent.SegmentDivergenceChange -> {
                mutableConfig.update {
                    // Replaces the whole divergence config for the chosen side, including its
                    // visible flag.
                    return@update if (i.top) {
                        it.copy(segmentTopDivergence = i.config)
                    } else {
                        it.copy(segmentBottomDivergence = i.config)
                    }
                }
            }
            is PrimaryChartConfigIntent.SegmentToggle -> {
                mutableConfig.update { it.copy(segment = it.segment.copy(visible = !it.segment.visible)) }
            }
            is PrimaryChartConfigIntent.PenPivotToggle -> {
                mutableConfig.update { it.copy(penPivot = it.penPivot.copy(visible = !it.penPivot.visible)) }
            }

            is PrimaryChartConfigIntent.TrendToggle -> {
                mutableConfig.update { it.copy(trend = it.trend.copy(visible = !it.trend.visible)) }
            }

            is PrimaryChartConfigIntent.TrendConfigChange -> {
                // The incoming trend config replaces the old one whole, so its own visible flag
                // overrides any earlier TrendToggle. The pen, segment, penPivot, segmentPivot,
                // crosshair and lastPriceLine changes below behave the same way.
                mutableConfig.update { it.copy(trend = i.config) }
            }

            is PrimaryChartConfigIntent.SegmentPivotToggle -> {
                mutableConfig.update { it.copy(segmentPivot = it.segmentPivot.copy(visible = !it.segmentPivot.visible)) }
            }
            is PrimaryChartConfigIntent.Buy1PointToggle -> {
                // The six buy and sell point flags toggle independently; none of them affects
                // another.
                mutableConfig.update { it.copy(buy1PointVisible = !it.buy1PointVisible) }
            }
            is PrimaryChartConfigIntent.Buy2PointToggle -> {
                mutableConfig.update { it.copy(buy2PointVisible = !it.buy2PointVisible) }
            }
            is PrimaryChartConfigIntent.Buy3PointToggle -> {
                mutableConfig.update { it.copy(buy3PointVisible = !it.buy3PointVisible) }
            }
            is PrimaryChartConfigIntent.Sell1PointToggle -> {
                mutableConfig.update { it.copy(sell1PointVisible = !it.sell1PointVisible) }
            }
            is PrimaryChartConfigIntent.Sell2PointToggle -> {
                mutableConfig.update { it.copy(sell2PointVisible = !it.sell2PointVisible) }
            }
            is PrimaryChartConfigIntent.Sell3PointToggle -> {
                mutableConfig.update { it.copy(sell3PointVisible = !it.sell3PointVisible) }
            }

            is PrimaryChartConfigIntent.PenConfigChange -> {
                mutableConfig.update { return@update it.copy(pen = i.config) }
            }

            is PrimaryChartConfigIntent.SegmentConfigChange -> {
                mutableConfig.update { it.copy(segment = i.config) }
            }

            is PrimaryChartConfigIntent.KlineRecordSettingsChange -> {
                mutableConfig.update { it.copy(klineRecordSettings = i.settings) }
            }

            is PrimaryChartConfigIntent.PrimaryConfigChange -> {
                // The current config is discarded and only the normalized incoming config remains,
                // as in applyConfig. Here it is also saved and synced below.
                mutableConfig.update { return@update i.config.normalizeMovingAverageVisible() }
            }

            is PrimaryChartConfigIntent.MaConfigListChange -> {
                // The new list replaces the previous one as given, and maVisible does not change.
                // An MA list can therefore be updated while MA lines are hidden.
                mutableConfig.update { it.copy(maConfigList = i.maConfigs) }
            }

            is PrimaryChartConfigIntent.EmaConfigListChange -> {
                mutableConfig.update { it.copy(emaConfigList = i.emaConfigs) }
            }

            is PrimaryChartConfigIntent.BollConfigChange -> {
                mutableConfig.update { it.copy(bollIndicatorConfig = i.bollConfig) }
            }

            is PrimaryChartConfigIntent.FibonacciConfigChange -> {
                mutableConfig.update { it.copy(fibonacciIndicatorConfig = i.fibonacciConfig) }
            }

            is PrimaryChartConfigIntent.PenPivotConfigChange -> {
                mutableConfig.update { it.copy(penPivot = i.penPivotConfig) }
            }

            is PrimaryChartConfigIntent.SegmentPivotConfigChange -> {
                mutableConfig.update { it.copy(segmentPivot = i.segmentPivotConfig) }
            }

            is PrimaryChartConfigIntent.CrosshairConfigChange -> {
                mutableConfig.update { it.copy(crosshair = i.crosshairConfig) }
            }

            is PrimaryChartConfigIntent.LastPriceLineConfigChange -> {
                mutableConfig.update { it.copy(lastPriceLine = i.lastPriceLineConfig) }
            }

            is PrimaryChartConfigIntent.MaVisibleChange -> {
                // Sets the flag instead of flipping it. Example: visible true forces emaVisible to
                // false, while visible false leaves emaVisible as it was, so an explicit hide
                // never turns EMA on.
                mutableConfig.update { current ->
                    current.copy(
                        maVisible = i.visible,
                        emaVisible = if (i.visible) false else current.emaVisible,
                    )
                }
            }

            is PrimaryChartConfigIntent.EmaVisibleChange -> {
                // Same rule as MaVisibleChange, with MA and EMA swapped.
                mutableConfig.update { current ->
                    current.copy(
                        emaVisible = i.visible,
                        maVisible = if (i.visible) false else current.maVisible,
                    )
                }
            }

            is PrimaryChartConfigIntent.BollVisibleChange -> {
                mutableConfig.update { it.copy(bollVisible = i.visible) }
            }

            is PrimaryChartConfigIntent.FibonacciVisibleChange -> {
                mutableConfig.update { it.copy(fibonacciVisible = i.visible) }
            }
        }
        // Persist the new config and mark it for syncing
        if (syncEnabled) {
            // config.value is read after the update above has finished, so the saved value
            // includes this intent's change.
            Preferences2.instance.setPrimaryChartConfig(config.value)
            // PRIMARY_CHART is flagged before syncChartSettings is called on the next line.
            // Swapping the two calls would request the sync before the section is marked.
            GlobalViewModel.instance.markSectionDirty(UserConfigSection.PRIMARY_CHART)
            GlobalViewModel.instance.syncChartSettings()
        }
    }

}
