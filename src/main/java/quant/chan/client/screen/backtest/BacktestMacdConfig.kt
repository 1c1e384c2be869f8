/*
 * Serializable MACD period settings for a backtest; each period defaults when absent from input.
 */
package quant.chan.client.screen.backtest

import kotlinx.serialization.Serializable

@Serializable
data class BacktestMacdConfig(
    val difPeriod: Int = 12,
    val deaPeriod: Int = 26,
    val macdPeriod: Int = 9,
)
