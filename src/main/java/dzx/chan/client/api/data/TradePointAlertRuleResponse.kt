/*
 * Holds one trade-point alert rule as a serializable value: the scope or security it watches, the
 * signal types, kline frequency and adjustment it uses, and whether it is enabled.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.enum.SecurityType
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any key; an
 * empty object yields an enabled SECURITY-scope rule at "1min" with QFQ adjustment and ALL signal
 * sources.
 */
@Serializable
@Stable
data class TradePointAlertRuleResponse(
    val id: String = "",
    val securityScope: TradePointReminderSecurityScope = TradePointReminderSecurityScope.SECURITY,
    val securityType: SecurityType? = null,
    val securityCode: String? = null,
    val securityName: String? = null,
    val signalTypes: List<String> = emptyList(),
    val klineFreq: String = "1min",
    val adjustmentType: AdjustmentType = AdjustmentType.QFQ,
    val signalSource: TradePointReminderSignalSource = TradePointReminderSignalSource.ALL,
    val algorithmConfig: String? = null,
    val syncDeleteWithFavorite: Boolean = false,
    val enabled: Boolean = true,
    val createTime: String? = null,
    val updateTime: String? = null,
)
