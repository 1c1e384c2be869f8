/*
 * Serializable set of four segment-pivot flags; by default only all-line overlap and
 * same-direction enter/leave are enabled.
 */
package quant.chan.client.screen.backtest

import kotlinx.serialization.Serializable

@Serializable
/** 段中枢配置。 */
data class BacktestSegmentPivotConfig(
    val timeValidityEnabled: Boolean = false,
    val allLineOverlap: Boolean = true,
    val enterLeaveSameDirection: Boolean = true,
    val allowAcrossTrends: Boolean = false,
)
