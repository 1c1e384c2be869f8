/*
 * Holds the state of a batch reminder creation flow. This covers the loaded security snapshot,
 * preview and save progress, a pending request and an error message.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.ReminderBatchSecurity
import dzx.chan.client.api.data.TradePointAlertRuleBatchRequest
import dzx.chan.client.api.data.TradePointAlertRuleBatchResponse
import dzx.chan.client.api.data.TradePointAlertRuleSaveRequest

data class ReminderBatchCreationState(
    val snapshot: List<ReminderBatchSecurity>? = null,
    val snapshotVersion: Long = 0L,
    val loading: Boolean = false,
    val previewing: Boolean = false,
    val saving: Boolean = false,
    val previewRequest: TradePointAlertRuleBatchRequest? = null,
    val preview: TradePointAlertRuleBatchResponse? = null,
    val pendingRequest: TradePointAlertRuleBatchRequest? = null,
    val error: String? = null
) {
    val isWorking: Boolean get() = saving || pendingRequest != null

    /**
     * Apply is allowed while a request is pending. Otherwise it needs no load, save or preview in
     * progress, a preview made for this same configuration, and a create count above zero.
     */
    fun canApply(configuration: TradePointAlertRuleSaveRequest): Boolean = when {
        loading || saving -> false
        pendingRequest != null -> true
        previewing -> false
        previewRequest?.configuration != configuration || preview == null -> false
        else -> preview.createCount > 0
    }
}
