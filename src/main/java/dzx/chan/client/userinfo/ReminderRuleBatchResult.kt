/*
 * Result of a bulk rule action: returned rules and failed ids.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.TradePointAlertRuleResponse

internal data class ReminderRuleBatchResult(
    val succeeded: List<TradePointAlertRuleResponse>,
    val failedIds: Set<String>,
)
