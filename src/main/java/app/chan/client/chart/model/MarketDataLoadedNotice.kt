/*
 * Pairs a security with an adjustment type, marked Stable for Compose.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.model.Security

@Stable
data class MarketDataLoadedNotice(val security: Security, val adjustmentType: AdjustmentType)
