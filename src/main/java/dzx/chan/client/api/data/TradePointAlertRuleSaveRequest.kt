/*
 * Holds one trade-point alert rule as an immutable, serializable value: the securities it covers,
 * the signal types and kline frequency it watches, and whether it is enabled.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.chart.enum.AdjustmentType
import kotlinx.serialization.Serializable

/**
 * Only securityScope, signalTypes and klineFreq lack defaults, so every other field may be omitted
 * when constructing or decoding.
 */
@Serializable
@Stable
data class TradePointAlertRuleSaveRequest(
    val id: String? = null,
    val securityScope: TradePointReminderSecurityScope,
    val securityType: SecurityType? = null,
    val securityCode: String? = null,
    val securityName: String? = null,
    val signalTypes: List<String>,
    val klineFreq: String,
    val adjustmentType: AdjustmentType = AdjustmentType.QFQ,
    val signalSource: TradePointReminderSignalSource = TradePointReminderSignalSource.ALL,
    val algorithmConfig: String? = null,
    val syncDeleteWithFavorite: Boolean = false,
    val enabled: Boolean = true,
)
