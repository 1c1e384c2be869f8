package chan.client.chart

import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.PrimaryChartIndicatorType
import app.chan.client.chart.indicator.CrosshairConfig
import app.chan.client.chart.indicator.LastPriceLineConfig
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartConfigIntent
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartIntent
import app.chan.client.chart.indicator.SecondaryChartViewModel
import app.chan.client.chart.indicator.SegmentDivergenceConfig
import app.chan.client.chart.indicator.SegmentPivotConfig
import app.chan.client.chart.indicator.TrendConfig
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import chan.client.chart.indicator.fibonacci.FibonacciIndicatorConfig
import dzx.chan.client.chart.indicator.kdj.KDJIndicatorConfig
import dzx.chan.client.chart.indicator.macd.MACDIndicatorConfig
import app.chan.client.chart.indicator.rsi.RSIIndicatorConfig
import dzx.chan.client.chart.indicator.vol.VolumeIndicatorConfig

// Helpers that apply primary and secondary chart configuration changes:
// each one sends an intent to its view model; most primary chart ones then
// pass the updated config with the old and new values on to the supplied callback.
private fun setSegmentDivergence(
    primaryChartViewModel: PrimaryChartViewModel,
    value: Boolean,
    primaryChartConfig: PrimaryChartConfig,
    onConfigChange: (PrimaryChartConfig, SegmentDivergenceConfig, SegmentDivergenceConfig) -> Unit,
    defaultSegmentDivergenceConfig: SegmentDivergenceConfig,
    finalConfig: SegmentDivergenceConfig
) {
    // The view model intent carries the same flag, so it can tell which of the two divergence
    // fields to update.
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.SegmentDivergenceChange(value, finalConfig)
    )
    // When value is true the result goes into segmentDivergence, otherwise into
    // reverseSegmentDivergence. The old value reported is always defaultSegmentDivergenceConfig,
    // not the field that was replaced.
    onConfigChange(
        if (value) primaryChartConfig.copy(
            segmentDivergence = finalConfig
        ) else primaryChartConfig.copy(
            reverseSegmentDivergence = finalConfig
        ),
        defaultSegmentDivergenceConfig,
        finalConfig
    )
}

private fun setTrend(
    primaryChartViewModel: PrimaryChartViewModel,
    onConfigChange: (PrimaryChartConfig, TrendConfig, TrendConfig) -> Unit,
    primaryChartConfig: PrimaryChartConfig,
    finalConfig: TrendConfig
) {
    primaryChartViewModel.onIntent(PrimaryChartConfigIntent.TrendConfigChange(finalConfig))
    // Unlike the pivot, last price line and crosshair helpers, the old trend is passed as is,
    // without a copy().
    onConfigChange(
        primaryChartConfig.copy(trend = finalConfig),
        primaryChartConfig.trend,
        finalConfig
    )
}

private fun setSegmentPivot(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onConfigChange: (PrimaryChartConfig, SegmentPivotConfig, SegmentPivotConfig) -> Unit,
    finalSegmentPivotConfig: SegmentPivotConfig
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.SegmentPivotConfigChange(finalSegmentPivotConfig)
    )
    // The old value is taken from the config that was passed in, so the callback gets the state
    // before this change whatever the intent did.
    val oldSegmentPivotConfig = primaryChartConfig.segmentPivot.copy()
    onConfigChange(
        primaryChartConfig.copy(segmentPivot = finalSegmentPivotConfig),
        oldSegmentPivotConfig,
        finalSegmentPivotConfig
    )
}

private fun setLastPriceLine(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, LastPriceLineConfig, LastPriceLineConfig) -> Unit,
    finalLastPriceLineConfig: LastPriceLineConfig
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.LastPriceLineConfigChange(finalLastPriceLineConfig)
    )
    val oldLastPriceLineConfig = primaryChartConfig.lastPriceLine.copy()
    onDataChange(
        primaryChartConfig.copy(lastPriceLine = finalLastPriceLineConfig),
        oldLastPriceLineConfig,
        finalLastPriceLineConfig
    )
}

private fun setCrosshair(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, CrosshairConfig, CrosshairConfig) -> Unit,
    finalCrosshairConfig: CrosshairConfig
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.CrosshairConfigChange(finalCrosshairConfig)
    )
    val oldCrosshairConfig = primaryChartConfig.crosshair.copy()
    onDataChange(
        primaryChartConfig.copy(crosshair = finalCrosshairConfig),
        oldCrosshairConfig,
        finalCrosshairConfig
    )
}

/**
 * This sends the whole config to the view model and does not call any change callback.
 */
private fun publishConfig(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.PrimaryConfigChange(primaryChartConfig)
    )
}

private fun setMaConfigList(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, List<MAConfig>, List<MAConfig>) -> Unit,
    finalMaConfigList: List<MAConfig>
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.MaConfigListChange(finalMaConfigList)
    )
    // The old list is passed as the same reference, without a copy.
    val oldMaConfigList = primaryChartConfig.maConfigList
    onDataChange(
        primaryChartConfig.copy(maConfigList = finalMaConfigList),
        oldMaConfigList,
        finalMaConfigList
    )
}

private fun setMaVisible(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, Boolean, Boolean) -> Unit,
    maVisible: Boolean
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.MaVisibleChange(maVisible)
    )
    val oldMaVisible = primaryChartConfig.maVisible
    // Turning MA on also turns EMA off in the config given to the callback, so the two are never
    // both on in it. Turning MA off leaves emaVisible unchanged.
    onDataChange(
        primaryChartConfig.copy(
            maVisible = maVisible,
            emaVisible = if (maVisible) false else primaryChartConfig.emaVisible
        ),
        oldMaVisible,
        maVisible
    )
}

private fun setEmaConfigList(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, List<EMAConfig>, List<EMAConfig>) -> Unit,
    finaleMaConfigList: List<EMAConfig>
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.EmaConfigListChange(finaleMaConfigList)
    )
    val oldEmaConfigList = primaryChartConfig.emaConfigList
    onDataChange(
        primaryChartConfig.copy(emaConfigList = finaleMaConfigList),
        oldEmaConfigList,
        finaleMaConfigList
    )
}

private fun setEmaVisible(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, Boolean, Boolean) -> Unit,
    emaVisible: Boolean
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.EmaVisibleChange(emaVisible)
    )
    val oldEmaVisible = primaryChartConfig.emaVisible
    // This mirrors setMaVisible: turning EMA on clears maVisible, and turning it off leaves
    // maVisible unchanged. The intent itself carries only the EMA flag.
    onDataChange(
        primaryChartConfig.copy(
            emaVisible = emaVisible,
            maVisible = if (emaVisible) false else primaryChartConfig.maVisible
        ),
        oldEmaVisible,
        emaVisible
    )
}

private fun setBollIndicatorConfig(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, BOLLIndicatorConfig, BOLLIndicatorConfig) -> Unit,
    finalBollConfig: BOLLIndicatorConfig
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.BollConfigChange(finalBollConfig)
    )
    val oldBollConfig = primaryChartConfig.bollIndicatorConfig
    onDataChange(
        primaryChartConfig.copy(bollIndicatorConfig = finalBollConfig),
        oldBollConfig,
        finalBollConfig
    )
}

private fun setBollVisible(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, Boolean, Boolean) -> Unit,
    bollVisible: Boolean
) {
    // BOLL visibility changes only bollVisible; unlike MA and EMA, no other flag is cleared.
    primaryChartViewModel.onIntent(PrimaryChartConfigIntent.BollVisibleChange(bollVisible))
    val oldBollVisible = primaryChartConfig.bollVisible
    onDataChange(
        primaryChartConfig.copy(bollVisible = bollVisible),
        oldBollVisible,
        bollVisible
    )
}

private fun setFibonacciIndicatorConfig(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, FibonacciIndicatorConfig, FibonacciIndicatorConfig) -> Unit,
    finalFibConfig: FibonacciIndicatorConfig
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.FibonacciConfigChange(finalFibConfig)
    )
    val oldFibConfig = primaryChartConfig.fibonacciIndicatorConfig
    onDataChange(
        primaryChartConfig.copy(fibonacciIndicatorConfig = finalFibConfig),
        oldFibConfig,
        finalFibConfig
    )
}

private fun setFibonacciVisible(
    viewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, Boolean, Boolean) -> Unit,
    finalFibonacciVisible: Boolean
) {
    viewModel.onIntent(
        PrimaryChartConfigIntent.FibonacciVisibleChange(finalFibonacciVisible)
    )
    // Fibonacci visibility changes only fibonacciVisible in the config passed to the callback.
    val oldFibVisible = primaryChartConfig.fibonacciVisible
    onDataChange(
        primaryChartConfig.copy(fibonacciVisible = finalFibonacciVisible),
        oldFibVisible,
        finalFibonacciVisible
    )
}

private fun setTradePointVisible(
    primaryChartConfig: PrimaryChartConfig,
    tradePointType: PrimaryChartIndicatorType,
    viewModel: PrimaryChartViewModel,
    onDataChange: (PrimaryChartConfig, Boolean?, Boolean) -> Unit,
    finalVisible: Boolean
) {
    // The old visibility can be null for this type and is passed to the callback as null. There is
    // no default as there is for the divergence scope.
    val oldVisible = primaryChartConfig.getVisible(tradePointType)
    val finalConfig = primaryChartConfig.copyTradePointVisible(
        type = tradePointType,
        visible = finalVisible
    )
    // Trade point changes send the whole rebuilt config through PrimaryConfigChange rather than a
    // per-field intent, so the config is built first.
    viewModel.onIntent(PrimaryChartConfigIntent.PrimaryConfigChange(finalConfig))
    onDataChange(
        finalConfig,
        oldVisible,
        finalVisible
    )
}

private fun setDivergenceConfirmationScope(
    primaryChartConfig: PrimaryChartConfig,
    tradePointType: PrimaryChartIndicatorType,
    viewModel: PrimaryChartViewModel,
    onDataChange: (PrimaryChartConfig, DivergenceConfirmationScope, DivergenceConfirmationScope) -> Unit,
    finalScope: DivergenceConfirmationScope
) {
    // A type with no stored scope is reported as CURRENT_LEVEL, so the callback's old value is
    // never null.
    val oldScope = primaryChartConfig.getDivergenceConfirmationScope(tradePointType)
        ?: DivergenceConfirmationScope.CURRENT_LEVEL
    val finalConfig = primaryChartConfig.copyDivergenceConfirmationScope(
        type = tradePointType,
        scope = finalScope
    )
    viewModel.onIntent(PrimaryChartConfigIntent.PrimaryConfigChange(finalConfig))
    onDataChange(finalConfig, oldScope, finalScope)
}

/**
 * Resetting one trade point type can touch several fields, so the callback gets the whole config
 * before and after rather than a single field.
 */
private fun restoreTradePoint(
    primaryChartConfig: PrimaryChartConfig,
    tradePointType: PrimaryChartIndicatorType,
    viewModel: PrimaryChartViewModel,
    onDataChange: (PrimaryChartConfig, PrimaryChartConfig, PrimaryChartConfig) -> Unit
) {
    // Only the passed config is read; the view model's current state is not consulted.
    val finalConfig = primaryChartConfig.restoreTradePoint(tradePointType)
    viewModel.onIntent(PrimaryChartConfigIntent.PrimaryConfigChange(finalConfig))
    onDataChange(finalConfig, primaryChartConfig, finalConfig)
}

/**
 * The secondary config sent is rememberInitConfig with only volumeConfig replaced. Every other
 * field comes from that snapshot, not from the view model's current state. The MACD, KDJ and RSI
 * helpers below work the same way.
 */
private fun setVolumeConfig(
    rememberInitConfig: SecondaryChartConfig,
    secondaryViewModel: SecondaryChartViewModel,
    finalConfig: VolumeIndicatorConfig
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeConfig(
            rememberInitConfig.copy(
                volumeConfig = finalConfig
            )
        )
    )
}

/**
 * Secondary visibility uses its own intent and leaves the config untouched. Unlike the primary
 * chart helpers, no change callback is called.
 */
private fun setVolVisible(
    secondaryViewModel: SecondaryChartViewModel,
    finalVisible: Boolean
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeVolVisible(
            finalVisible
        )
    )
}

/**
 * The MACD config is sent on top of rememberInitConfig, as with the volume config.
 */
private fun setMacdConfig(
    rememberInitConfig: SecondaryChartConfig,
    secondaryViewModel: SecondaryChartViewModel,
    finalConfig: MACDIndicatorConfig
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeConfig(
            rememberInitConfig.copy(
                macdConfig = finalConfig
            )
        )
    )
}

private fun setMacdVisible(
    secondaryViewModel: SecondaryChartViewModel,
    finalVisible: Boolean
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeMacdVisible(
            finalVisible
        )
    )
}

/**
 * The KDJ config is sent on top of rememberInitConfig, as with the volume config.
 */
private fun setKdjConfig(
    rememberInitConfig: SecondaryChartConfig,
    secondaryViewModel: SecondaryChartViewModel,
    finalConfig: KDJIndicatorConfig
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeConfig(
            rememberInitConfig.copy(
                kdjConfig = finalConfig
            )
        )
    )
}

private fun setKdjVisible(
    secondaryViewModel: SecondaryChartViewModel,
    finalVisible: Boolean
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeKdjVisible(
            finalVisible
        )
    )
}

/**
 * The RSI config is sent on top of rememberInitConfig, as with the volume config.
 */
private fun setRsiConfig(
    rememberInitConfig: SecondaryChartConfig,
    secondaryViewModel: SecondaryChartViewModel,
    finalConfig: RSIIndicatorConfig
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeConfig(
            rememberInitConfig.copy(
                rsiConfig = finalConfig
            )
        )
    )
}

private fun setRsiVisible(
    secondaryViewModel: SecondaryChartViewModel,
    finalVisible: Boolean
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeRsiVisible(
            finalVisible
        )
    )
}
