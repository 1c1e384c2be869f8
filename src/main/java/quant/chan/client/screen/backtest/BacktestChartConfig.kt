/*
 * Serializable pair of primary and secondary backtest chart settings, each defaulting to its own
 * no-argument instance. Validation and conversion from the chart layer's configs simply delegate
 * to each half.
 */
package quant.chan.client.screen.backtest

import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import kotlinx.serialization.Serializable

/**
 * 回测图表配置：主图与副图配置。
 */
@Serializable
data class BacktestChartConfig(
    val primary: BacktestPrimaryChartConfig = BacktestPrimaryChartConfig(),
    val secondary: BacktestSecondaryChartConfig = BacktestSecondaryChartConfig()
) {
    /**
     * Checks the primary half before the secondary.
     */
    fun validate() {
        primary.validate()
        secondary.validate()
    }

    companion object {
        /**
         * Converts each chart-layer config independently into its backtest counterpart.
         */
        fun fromChartConfig(
            config: PrimaryChartConfig,
            secondaryConfig: SecondaryChartConfig
        ): BacktestChartConfig {
            return BacktestChartConfig(
                primary = BacktestPrimaryChartConfig.fromChartConfig(config),
                secondary = BacktestSecondaryChartConfig.fromChartConfig(secondaryConfig)
            )
        }
    }
}
