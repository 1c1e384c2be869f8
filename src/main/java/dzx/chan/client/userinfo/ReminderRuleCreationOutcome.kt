/*
 * Result of a batch save: the created rules, the requests that returned none, and the first error
 * message, or null if there was none.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.TradePointAlertRuleResponse
import dzx.chan.client.api.data.TradePointAlertRuleSaveRequest

internal data class ReminderRuleCreationOutcome(
    val succeeded: List<TradePointAlertRuleResponse>,
    val failed: List<TradePointAlertRuleSaveRequest>,
    val firstError: String?
)
