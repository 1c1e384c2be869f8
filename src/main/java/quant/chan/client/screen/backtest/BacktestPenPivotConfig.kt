/*
 * Serializable set of four boolean switches for pen-pivot backtest rules; every default is true
 * except time validity.
 */
package quant.chan.client.screen.backtest

import kotlinx.serialization.Serializable

@Serializable
data class BacktestPenPivotConfig(
    val timeValidityEnabled: Boolean = false,
    val allLineOverlap: Boolean = true,
    val enterLeaveSameDirection: Boolean = true,
    val segmentBoundedSameDirection: Boolean = true
)
