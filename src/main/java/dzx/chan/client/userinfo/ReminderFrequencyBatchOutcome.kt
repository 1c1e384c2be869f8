/*
 * Totals a per-frequency batch rule creation: the created and skipped counts are summed over all
 * responses, and failed frequencies are kept alongside the first error message.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.TradePointAlertRuleBatchResponse
import dzx.chan.client.chart.enum.KlineFreq

data class ReminderFrequencyBatchOutcome(
    val responses: Map<KlineFreq, TradePointAlertRuleBatchResponse>,
    val failed: Set<KlineFreq>,
    val firstError: String?,
) {
    val countCreated: Int get() = responses.values.sumOf { it.createCount }
    val countSkipped: Int get() = responses.values.sumOf { it.skipCount }
    /**
     * False when there are no responses, so an empty batch is never reported as fully successful.
     */
    val allSucceeded: Boolean get() = failed.isEmpty() && responses.isNotEmpty()
}
