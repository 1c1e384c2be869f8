/*
 * Serializable backtest segment settings; each field has a default, so a missing key decodes to
 * it.
 */
package quant.chan.client.screen.backtest

import kotlinx.serialization.Serializable

@Serializable
data class BacktestSegmentConfig(
    val standardized: Boolean = false,
    val spaceDamageEnabled: Boolean = false,
    val spaceDamageRate: Double = 1.0,
)
