/*
 * Holds one immutable snapshot of reminder screen data: loading, saving and batch flags plus the
 * fetched rules.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.Stable
import dzx.chan.client.api.data.TradePointAlertRuleResponse

@Stable
data class TradePointReminderState(
    val sessionVersion: Long = 0L,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val batchProcessing: Boolean = false,
    val rules: List<TradePointAlertRuleResponse> = emptyList(),
)
