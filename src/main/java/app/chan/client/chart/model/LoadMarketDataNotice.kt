/*
 * Carries a LoadMarketData action's index, security, request and force flag from dispatch to event
 * collectors.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.model.Security

@Stable
data class LoadMarketDataNotice(
    val index: Int,
    val security: Security,
    val klineRequest: KlineRequest,
    val forceRequestKlineFreq: Boolean
)
