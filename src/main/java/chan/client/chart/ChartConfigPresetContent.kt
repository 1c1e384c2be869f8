/*
 * Wraps a primary and secondary chart config as one serializable preset; primaryFor is the shared
 * step, used by portable() with a default PrimaryChartConfig and by matchesCurrent() with the live
 * config.
 */
package chan.client.chart

import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import kotlinx.serialization.Serializable

/**
 * 图表配置 preset。portable() 将主图配置中的计算引擎、K 线记录设置和复权方式重置为默认值；
 * primaryFor() 用给定配置中的这些设置覆盖本 preset 的主图配置。
 */
@Serializable
data class ChartConfigPresetContent(
    val primary: PrimaryChartConfig,
    val secondary: SecondaryChartConfig,
) {
    /**
     * Only the four fields come from the default config; secondary is kept as is.
     */
    fun portable(): ChartConfigPresetContent =
        copy(
            primary =
                primaryFor(
                    PrimaryChartConfig(),
                ),
        )

    fun primaryFor(config: PrimaryChartConfig): PrimaryChartConfig =
        primary.copy(
            calculationEngine = config.calculationEngine,
            autoSelectCalculationEngine = config.autoSelectCalculationEngine,
            klineRecordSettings = config.klineRecordSettings,
            adjustmentType = config.adjustmentType,
        )

    /**
     * Differences only in engine, auto-select flag, kline record settings or adjustment type still
     * count as a match.
     */
    fun matchesCurrent(config: ChartConfigPresetContent): Boolean = secondary == config.secondary && primaryFor(config.primary) == config.primary
}
