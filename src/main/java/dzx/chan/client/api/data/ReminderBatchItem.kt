/*
 * Serializable reminder batch entry: one security, a duplicate flag and an optional alert rule,
 * which may be absent when decoded.
 */
package dzx.chan.client.api.data

import dzx.chan.client.enum.SecurityType
import kotlinx.serialization.Serializable

@Serializable
data class ReminderBatchItem(
    val securityType: SecurityType,
    val securityCode: String,
    val securityName: String,
    val duplicate: Boolean,
    val rule: TradePointAlertRuleResponse? = null
)
