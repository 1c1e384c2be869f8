/*
 * Serializable batch result: created and skipped counts plus ReminderBatchItem entries.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class TradePointAlertRuleBatchResponse(
    val createCount: Int,
    val skipCount: Int,
    val items: List<ReminderBatchItem>,
)
