/*
 * Serializable pen settings for a backtest; every field has a default, so input omitting fields
 * still decodes.
 */
package quant.chan.client.screen.backtest

import dzx.chan.client.chart.enum.PenType
import kotlinx.serialization.Serializable

@Serializable
data class BacktestPenConfig(
    val penType: PenType = PenType.LAX,
    val standardized: Boolean = false,
    val spaceDamageEnabled: Boolean = false,
    val spaceDamageRate: Double = 0.618,  // 空间伤害压缩率
)
