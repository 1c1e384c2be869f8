/*
 * Collects a batch's outcome from the store and reloads the rules. It then shows a warning naming
 * the unconfirmed periods when any failed, or an info toast and onDone when all succeeded.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.chart.enum.KlineFreq
import kotlinx.coroutines.CoroutineScope

class AlertRuleCreator(
    private val store: AlertRuleBatchStore,
    private val onDone: () -> Unit
) {
    suspend fun runSuspend(coroutineScope: CoroutineScope) {
        // A null outcome ends the call with no reload and no message.
        val outcome = store.collectResults() ?: return
        TradePointAlertViewModel2.reloadRules()
        if (!outcome.allSucceeded) {
            // Failed periods are listed in defaultFreqs order, and a failed period missing from
            // defaultFreqs is left out of the text.
            val failedLabels = ReminderBatchCreator.defaultFreqs.filter { it in outcome.failed }
            val failedText = failedLabels.joinToString("、") { describeFreq(it) }
            val reason = outcome.firstError?.let { "（${it}）" } ?: ""
            ToasterViewModel.showWarning(
                "已创建 ${outcome.countCreated} 条提醒；${outcome.failed.size} 个周期未确认${if (failedText.isBlank()) "" else "：$failedText"}$reason。请点“重试确认结果”恢复原批次，或到规则列表核对。"
            )
        } else {
            ToasterViewModel.showInfo("已创建 ${outcome.countCreated} 条提醒，跳过 ${outcome.countSkipped} 条相同规则")
            // onDone runs only when every period succeeded.
            onDone()
        }
    }

    private fun describeFreq(freq: KlineFreq) = freq.description
}
