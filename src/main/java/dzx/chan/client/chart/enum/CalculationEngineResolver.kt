/*
 * Chooses a chart's data source mode from its kline frequency and flags, then chooses its
 * calculation engine; the global forceFull override takes precedence over both the config and the
 * mode.
 */
package dzx.chan.client.chart.enum

import app.chan.client.chart.indicator.PrimaryChartConfig

object CalculationEngineResolver {
/**
 * 根据数据源模式选择引擎。
 */
fun resolveEngine(
    config: PrimaryChartConfig,
    dataMode: DataSourceMode,
    incrementalAllowed: Boolean,
    forceFull: Boolean = EngineOverride.forceFull
): ChanCalculationEngine {
    return when {
        forceFull -> ChanCalculationEngine.FULL
        !config.autoSelectCalculationEngine -> config.calculationEngine
        // Recorded data keeps the configured engine even when auto-selection is on; history data,
        // or realtime data without incremental permission, falls through to FULL.
        dataMode == DataSourceMode.RECORDED -> config.calculationEngine
        dataMode == DataSourceMode.REALTIME && incrementalAllowed -> ChanCalculationEngine.INCREMENTAL
        else -> ChanCalculationEngine.FULL
    }
}

/**
 * 判断频率的数据源模式。
 *
 * @param freq K 线频率
 * @param weeklyMonthlyRealtime 周线/月线是否走实时路径
 * @param forceRealtime 是否强制走实时路径
 */
fun resolveDataMode(
    freq: KlineFreq,
    weeklyMonthlyRealtime: Boolean,
    forceRealtime: Boolean
): DataSourceMode = when {
    // Day and intraday frequencies count as realtime whatever the flags say.
    freq == KlineFreq.DAY || FreqTopics.isIntradayFreq(freq) -> DataSourceMode.REALTIME
    weeklyMonthlyRealtime && freq in listOf(KlineFreq.WEEK, KlineFreq.MONTH) -> DataSourceMode.REALTIME
    forceRealtime -> DataSourceMode.REALTIME
    else -> DataSourceMode.HISTORY
}

/**
 * 默认配置。
 */
fun defaultConfig(): PrimaryChartConfig = PrimaryChartConfig(autoSelectCalculationEngine = true)
}
