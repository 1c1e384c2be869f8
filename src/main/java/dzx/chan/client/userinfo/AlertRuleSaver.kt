package dzx.chan.client.userinfo

import dzx.chan.client.api.data.TradePointAlertRuleSaveRequest
import dzx.chan.client.chart.enum.KlineFreq
import kotlinx.coroutines.CoroutineScope

class AlertRuleSaver(
    private val store: AlertRuleBatchStore,
    private val rules: List<Pair<KlineFreq, TradePointAlertRuleSaveRequest>>,
    private val message: String?
) {
    suspend fun runSuspend(coroutineScope: CoroutineScope) {
        // Every rule, paired with its period, is passed to the store in one call; without a message
        // each period's store previews it.
        store.submitRules(rules, message)
    }
}
