package chan.client.chart

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartViewModel
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.chart.enum.PrimaryChartIndicatorType
import dzx.chan.client.chart.setting.BOLLConfigCmp
import dzx.chan.client.chart.setting.Content
import dzx.chan.client.chart.setting.CrosshairConfigPanel
import dzx.chan.client.chart.setting.FibonacciConfigCmp
import dzx.chan.client.chart.setting.IntervalSelectionConfigCmp
import dzx.chan.client.chart.setting.KdjConfigEditor
import dzx.chan.client.chart.setting.LastPriceLineSettings
import dzx.chan.client.chart.setting.MACDConfig
import dzx.chan.client.chart.setting.RSIConfigPanel
import dzx.chan.client.chart.setting.ScaleConfigCmp
import dzx.chan.client.chart.setting.SegmentConfigPanel
import dzx.chan.client.chart.setting.SegmentDivergenceConfigCmp
import dzx.chan.client.chart.setting.SegmentPivotConfigCmp
import dzx.chan.client.chart.setting.TradePointConfig
import dzx.chan.client.chart.setting.VolumeIndicatorConfigCmp
import dzx.chan.client.chart.setting.renderPenConfig
import dzx.chan.client.chart.setting.showEmaConfig
import dzx.chan.client.chart.setting.showMaConfig
import dzx.chan.client.chart.setting.trendConfigCmp

// Shows the settings content for the selected indicator.
@Composable
private fun SettingsContent(
    secondaryConfig: SecondaryChartConfig,
    primaryConfig: PrimaryChartConfig,
    secondaryViewModel: SecondaryChartViewModel,
    primaryViewModel: PrimaryChartViewModel,
    onDispatch:(ctx:PlatformContext,id:String,params:Map<String, String>?)->Unit,
    state: MutableState<String>,
    indexState: MutableIntState,
    scope: ColumnScope
) {
    // state.value holds the indicator key. VOL, MACD, KDJ and RSI read secondaryConfig and write
    // through secondaryViewModel without onDispatch. Every other key reads primaryConfig and
    // passes onDispatch to its setter. A key not matched here falls through to a text line that
    // shows the raw key.
    when (state.value) {
        "MA" -> showMaConfig(
            primaryConfig.maVisible,
            primaryConfig.maConfigList,
            onMaListChange = {
                setMaConfigList(primaryViewModel, primaryConfig, onDispatch, it)
            },
            onMaVisibleChange = {
                setMaVisible(primaryViewModel, primaryConfig, onDispatch, it)
            }
        )
        "EMA" -> showEmaConfig(
            primaryConfig.emaVisible,
            primaryConfig.emaConfigList,
            onEmaListChange = {
                setEmaConfigList(primaryViewModel, primaryConfig, onDispatch, it)
            },
            onEmaVisibleChange = {
                setEmaVisible(primaryViewModel, primaryConfig, onDispatch, it)
            }
        )

        "VOL" ->{
            // Secondary setters take only the secondary config and view model; none of them call
            // onDispatch.
            VolumeIndicatorConfigCmp(
                secondaryConfig.volVisible, secondaryConfig.volumeIndicatorConfig,
                { setVolumeConfig(secondaryConfig,secondaryViewModel,it) },
                { setVolVisible(secondaryViewModel,it) }
            )
        }
        "MACD" -> {
            MACDConfig(
                secondaryConfig.macdVisible, secondaryConfig.macdIndicatorConfig,
                { setMacdConfig(secondaryConfig,secondaryViewModel,it) },
                { setMacdVisible(secondaryViewModel,it) }
            )
        }
        "KDJ" -> {
            KdjConfigEditor(
                secondaryConfig.kdjVisible, secondaryConfig.kdjIndicatorConfig,
                { setKdjConfig(secondaryConfig,secondaryViewModel,it) },
                { setKdjVisible(secondaryViewModel,it) }
            )
        }
        "RSI" -> {
            RSIConfigPanel(
                secondaryConfig.rsiVisible, secondaryConfig.rsiIndicatorConfig,
                { setRsiConfig(secondaryConfig,secondaryViewModel,it) },
                { setRsiVisible(secondaryViewModel,it) }
            )
        }
        "BOLL" -> {
            // BOLL overlays the price pane, so it uses the primary config and dispatch path even
            // though it is edited like the secondary indicators.
            BOLLConfigCmp(
                primaryConfig.bollVisible, primaryConfig.bollIndicatorConfig,
                { setBollIndicatorConfig(primaryViewModel,primaryConfig,onDispatch,it) },
                { setBollVisible(primaryViewModel,primaryConfig,onDispatch,it) }
            )
        }
        "FIBONACCI" -> {
            // Fibonacci follows the same primary path as BOLL.
            FibonacciConfigCmp(
                primaryConfig.fibonacciVisible, primaryConfig.fibonacciIndicatorConfig,
                { setFibonacciIndicatorConfig(primaryViewModel,primaryConfig,onDispatch,it) },
                { setFibonacciVisible(primaryViewModel,primaryConfig,onDispatch,it) }
            )
        }
        "PEN" -> renderPenConfig(
            primaryConfig.pen,
            onPenChange = {
                setPen(primaryViewModel,primaryConfig,onDispatch,it)
            }
        )
        "PEN_PIVOT" -> Content(
            penPivot = primaryConfig.penPivot,
            onPenPivotChange = {
                setPenPivot(primaryViewModel,primaryConfig,onDispatch,it)
            }
        )
        "SEGMENT" -> {
            SegmentConfigPanel(
                segment = primaryConfig.segment,
                onSegmentChange = {
                    setSegment(primaryViewModel,primaryConfig,onDispatch,it)
                }
            )
        }
        "SEGMENT_PIVOT" -> SegmentPivotConfigCmp(
            segmentPivot = primaryConfig.segmentPivot,
            onSegmentPivotChange = {
                setSegmentPivot(primaryViewModel,primaryConfig,onDispatch,it)
            }
        )
        "SEGMENT_BOTTOM_DIVERGENCE","SEGMENT_TOP_DIVERGENCE" -> {
            // One branch serves both divergence keys. This flag selects which config is shown, and
            // it is passed to setSegmentDivergence so the change is written back to the same top
            // or bottom side.
            val isTopDivergenceTypeState = state.value == "SEGMENT_TOP_DIVERGENCE"
            val segmentDivergence = if (isTopDivergenceTypeState) {
                primaryConfig.segmentTopDivergence
            }else {
                primaryConfig.segmentBottomDivergence
            }
            // The setter gets both the config captured here and the edited value, so it sees the
            // value before and after the change.
            SegmentDivergenceConfigCmp(
                    segmentDivergence = segmentDivergence,
                onSegmentDivergenceChange   = {
                    setSegmentDivergence(primaryViewModel,isTopDivergenceTypeState,primaryConfig,onDispatch,segmentDivergence,it)
                }
            )
        }
        "BUY1_POINT","BUY2_POINT","BUY3_POINT", "SELL1_POINT", "SELL2_POINT", "SELL3_POINT" -> {
            // PrimaryChartIndicatorType.of returns null when the key does not resolve. BUY1_POINT
            // is the fallback, so this branch always renders a TradePointConfig and never skips
            // it. Visibility, scope, title and all three callbacks share this one resolved type,
            // so edits always target the panel being shown.
            val primaryChartIndicatorType = PrimaryChartIndicatorType.of(state.value) ?: PrimaryChartIndicatorType.BUY1_POINT
            val visible = primaryConfig.getVisible(primaryChartIndicatorType)
            val divergenceConfirmationScope = primaryConfig.getDivergenceConfirmationScope(primaryChartIndicatorType)
            TradePointConfig(
                visible = visible,
                divergenceConfirmationScope = divergenceConfirmationScope,
                title = primaryChartIndicatorType.title,
                onVisibleChange = {
                    setTradePointVisible(primaryConfig,primaryChartIndicatorType,primaryViewModel,onDispatch,it)
                },
                onDivergenceConfirmationScopeChange = {
                    setDivergenceConfirmationScope(primaryConfig,primaryChartIndicatorType,primaryViewModel,onDispatch,it)
                },
                restoreDefaultConfig = {
                    restoreTradePoint(primaryConfig,primaryChartIndicatorType,primaryViewModel,onDispatch)
                }
            )
        }

        "SCALE" -> {
            // indexState value 1 selects the secondary chart's scale. Any other value, including
            // 0, falls back to the primary chart.
            val secondaryMode = indexState.value == 1

            // Only the visibility flag follows the selected chart. The axis label position is
            // always read from and written to primaryConfig.
            val visible = if (secondaryMode) {
                secondaryConfig.scaleVisible
            } else {
                primaryConfig.scaleVisible
            }
            // secondaryMode is captured when this composes, so the callbacks act on the chart that
            // was selected then.
            ScaleConfigCmp(
                visible = visible,
                axisLabelPosition = primaryConfig.axisLabelPosition,
                onVisibleChange = { value ->
                    setScaleVisible(secondaryMode,secondaryViewModel,primaryConfig,primaryViewModel,onDispatch,value)
                },
                onAxisLabelPositionChange = { value ->
                    setAxisLabelPosition(primaryConfig,primaryViewModel,onDispatch,value)
                },
                onShowHideSecondaryClick = {
                    toggleSecondaryScale(secondaryMode,secondaryViewModel,primaryConfig,primaryViewModel,onDispatch)
                }
            )
        }
        "LTP" -> {
            // The last price line and crosshair are stored on primaryConfig only, so they are not
            // split per chart like scale visibility.
            LastPriceLineSettings(
                lastPriceLine = primaryConfig.lastPriceLine,
                onLastPriceLineChange = {
                    setLastPriceLine(primaryViewModel,primaryConfig,onDispatch,it)
                }
            )
        }

        "CH" -> {
            CrosshairConfigPanel(
                crosshair = primaryConfig.crosshair,
                onCrosshairChange = {
                    setCrosshair(primaryViewModel,primaryConfig,onDispatch,it)
                }
            )
        }

        "TREND" ->trendConfigCmp(
            trend = primaryConfig.trend,
            onTrendChange = {
                setTrend(primaryViewModel,onDispatch,primaryConfig,it)
            }
        )

        "INTERVAL_SELECTION" -> IntervalSelectionConfigCmp(
            primaryConfig = primaryConfig,
            onIntervalSelectionChange = {
                publishConfig(primaryViewModel,it)
            }
        )

        else -> MobileCompatibleText("未知的类型：${state.value}")

    }
}
