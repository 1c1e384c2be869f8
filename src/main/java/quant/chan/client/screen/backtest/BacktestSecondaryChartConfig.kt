/*
 * Serializable MACD periods for a backtest's secondary chart, built from a chart's
 * SecondaryChartConfig by fromChartConfig and checked by validate.
 */
package quant.chan.client.screen.backtest

import app.chan.client.chart.indicator.SecondaryChartConfig
import kotlinx.serialization.Serializable

@Serializable
data class BacktestSecondaryChartConfig(
    val macd: BacktestMacdConfig = BacktestMacdConfig(),
) {
    fun validate() {
        // 1..<1000 excludes 1000, so 999 passes while 0 or 1000 makes require throw
        // IllegalArgumentException with this message.
        require(macd.difPeriod in 1..<1000) { "MACD 短周期必须在 1 到 999 之间" }
        require(macd.deaPeriod in 1..<1000) { "MACD 长周期必须在 1 到 999 之间" }
        require(macd.macdPeriod in 1..<1000) { "MACD 信号周期必须在 1 到 999 之间" }
    }

    companion object {
        /**
         * Copies only the three MACD periods and does not call validate.
         */
        fun fromChartConfig(config: SecondaryChartConfig): BacktestSecondaryChartConfig {
            return BacktestSecondaryChartConfig(
                macd = BacktestMacdConfig(
                    difPeriod = config.macdIndicatorConfig.difPeriod,
                    deaPeriod = config.macdIndicatorConfig.deaPeriod,
                    macdPeriod = config.macdIndicatorConfig.macdPeriod,
                )
            )
        }
    }
}
