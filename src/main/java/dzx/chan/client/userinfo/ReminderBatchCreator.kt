/*
 * Expands one alert-rule draft into copies for several chart frequencies, limited to and ordered
 * by defaultFreqs. It then saves those copies one at a time through a supplied suspend function
 * and collects the created rules, the failed requests and the first error message.
 * isCurrentRequest is checked before and after each save, and the batch returns null once it is
 * false.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.TradePointAlertRuleResponse
import dzx.chan.client.api.data.TradePointAlertRuleSaveRequest
import dzx.chan.client.chart.enum.KlineFreq
import java.util.concurrent.CancellationException

object ReminderBatchCreator {
val defaultFreqs = listOf(
    KlineFreq.MINUTE5,
    KlineFreq.MINUTE30,
    KlineFreq.DAY
)

val defaultFreq: KlineFreq = KlineFreq.MINUTE30

fun filterAvailableFreqs(freqs: Collection<KlineFreq>): List<KlineFreq> {
    // The result keeps defaultFreqs' order and drops frequencies outside it; for example, input
    // {DAY, MINUTE5} gives [MINUTE5, DAY].
    return defaultFreqs.filter(freqs::contains)
}

fun resolveFreq(
    freqs: Collection<KlineFreq>,
    fallback: KlineFreq
): KlineFreq {
    // The fallback is used only when no input frequency is in defaultFreqs.
    return filterAvailableFreqs(freqs).firstOrNull() ?: fallback
}

fun toggleFreq(
    selectedFreqs: Set<KlineFreq>,
    targetFreq: KlineFreq,
    enabled: Boolean
): Set<KlineFreq> {
    return when {
        // Disabling a frequency reduces the selection to just that frequency instead of removing
        // it.
        !enabled -> setOf(targetFreq)
        // When enabled is true, this toggles targetFreq: it is removed if already selected and
        // added otherwise.
        selectedFreqs.contains(targetFreq) -> selectedFreqs - targetFreq
        else -> selectedFreqs + targetFreq
    }
}

fun copyForFreqs(
    draft: TradePointAlertRuleSaveRequest,
    freqs: Collection<KlineFreq>
): List<TradePointAlertRuleSaveRequest> {
    return filterAvailableFreqs(freqs).map { freq ->
        draft.copy(id = null, klineFreq = freq.code)
    }
}

internal suspend fun createReminderRules(
    requests: List<TradePointAlertRuleSaveRequest>,
    isCurrentRequest: () -> Boolean,
    saveRule: suspend (TradePointAlertRuleSaveRequest) -> Result<TradePointAlertRuleResponse>
): ReminderRuleCreationOutcome? {
    val succeeded = mutableListOf<TradePointAlertRuleResponse>()
    val failed = mutableListOf<TradePointAlertRuleSaveRequest>()
    var firstError: String? = null

    requests.forEach { request ->
        if (!isCurrentRequest()) {
            // A stale request ends the batch with null, and partial results are discarded even
            // though earlier saves already ran.
            return null
        }

        val result: Result<TradePointAlertRuleResponse> = try {
            saveRule(request)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops; other exceptions become failed
            // results.
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
        // This is checked again because the request may have gone stale while the save was
        // suspended.
        if (!isCurrentRequest()) {
            return null
        }

        result
            .exceptionOrNull()
            ?.let { error ->
                if (error is CancellationException) {
                    // A cancellation that arrives wrapped inside the Result is rethrown as well.
                    throw error
                }
                if (firstError == null) {
                    // Only the first message is kept; if it is null, the fixed message below fills
                    // it.
                    firstError = error.message
                }
            }

        val created = result.getOrNull()
        if (created == null) {
            if (firstError == null) {
                firstError = "服务端未返回提醒规则"
            }
            failed += request
        } else {
            succeeded += created
        }
    }

    return ReminderRuleCreationOutcome(
        succeeded = succeeded,
        failed = failed,
        firstError = firstError
    )
}
}
