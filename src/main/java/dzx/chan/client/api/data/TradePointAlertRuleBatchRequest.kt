/*
 * Serializable body that applies one alert-rule configuration to a list of securities; requestId
 * is optional and defaults to null.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class TradePointAlertRuleBatchRequest(
    val requestId: String? = null,
    val securities: List<ReminderBatchSecurity>,
    val configuration: TradePointAlertRuleSaveRequest,
)
