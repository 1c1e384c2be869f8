/*
 * Keeps a single shared StateFlow of trade-point reminder state: the rule list plus loading,
 * saving and batchProcessing flags. Each operation copies the version counter before launching a
 * coroutine, runs the API work on the IO dispatcher, and then drops the result if reset() has
 * bumped the version in the meantime. saveRule, createRules and batchOperate refuse to start while
 * saving or batchProcessing is set. Results reach the user through ToasterViewModel and reach the
 * caller through callbacks.
 */
package dzx.chan.client.userinfo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import chan.client.api.UserRepository
import dzx.chan.client.api.data.Token
import dzx.chan.client.api.data.TradePointAlertRuleIdRequest
import dzx.chan.client.api.data.TradePointAlertRuleResponse
import dzx.chan.client.api.data.TradePointAlertRuleSaveRequest
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.AppDispatchers
import app.chan.client.GlobalViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object TradePointAlertViewModel2 : ViewModel() {
    private val apiClient = UserRepository()
    private val mutableState = MutableStateFlow(TradePointReminderState())
    /**
     * Only reset() changes this. It is volatile so that the session checks run inside
     * IO-dispatcher lambdas in createRules and batchOperate read the latest value.
     */
    @Volatile
    private var version = 0L

    val state: StateFlow<TradePointReminderState> = mutableState.asStateFlow()

    /** 立即清空状态并使所有进行中的异步结果失效 */
    fun reset() {
        version += 1
        // The fresh state records the new number in sessionVersion, and every flag and rule
        // returns to the state's defaults.
        mutableState.value = TradePointReminderState(sessionVersion = version)
        TradePointReminderStore.reset()
    }

    fun reloadRules() {
        val sessionVersion = version
        viewModelScope.launch {
            // Nothing prevents overlapping reloads. Each reload clears loading itself when it
            // finishes.
            mutableState.update { it.copy(loading = true) }
            val result = withContext(AppDispatchers.ioDispatcher) {
                apiClient.getTradePointAlertRules()
            }.getOrNull()
            // The check comes after the network call, so a reset during the request leaves the new
            // session's state, including its loading flag, untouched.
            if (sessionVersion != version) return@launch
            if (result != null) {
                mutableState.update { it.copy(loading = false, rules = result) }
            } else {
                mutableState.update { it.copy(loading = false) }
                ToasterViewModel.showWarning("加载提醒规则失败")
            }
        }
    }

    fun saveRule(request: TradePointAlertRuleSaveRequest, onSuccess: () -> Unit) {
        val state = mutableState.value
        if (state.saving || state.batchProcessing) return
        val sessionVersion = version
        viewModelScope.launch {
            mutableState.update { it.copy(saving = true) }
            val responseResult = withContext(AppDispatchers.ioDispatcher) {
                apiClient.saveTradePointAlertRule(request)
            }
            val response = responseResult.getOrNull()
            if (sessionVersion != version) return@launch
            if (response != null) {
                mutableState.update {
                    // Removing any rule with the same id and then appending turns this into
                    // replace-or-insert. An edit replaces its old entry, and a new rule is added
                    // once.
                    val nextRules = it.rules
                        .filterNot { rule -> rule.id == response.id } + response
                    it.copy(
                        saving = false,
                        rules = nextRules.sortedByDescending { r ->
                            r.updateTime ?: r.createTime.orEmpty()
                        }
                    )
                }
                ToasterViewModel.showInfo("提醒规则已保存")
                onSuccess()
            } else {
                mutableState.update { it.copy(saving = false) }
                // The exception's own message takes priority over the generic text.
                val message = responseResult.exceptionOrNull()?.message ?: "保存提醒规则失败"
                ToasterViewModel.showWarning(message)
            }
        }
    }

    fun createRules(
        requests: List<TradePointAlertRuleSaveRequest>,
        onSuccess: () -> Unit,
        onPartialFailure: (Set<KlineFreq>) -> Unit
    ) {
        val state = mutableState.value
        if (requests.isEmpty() || state.saving || state.batchProcessing) return
        // A missing or blank access token stops the call before any state changes. The token is
        // captured once and used for every request in the batch.
        val accessToken = GlobalViewModel.token?.accessToken?.takeIf { it.isNotBlank() }
        if (accessToken == null) {
            ToasterViewModel.showWarning("登录状态已失效，请重新登录后再创建提醒")
            return
        }
        val sessionVersion = version
        viewModelScope.launch {
            mutableState.update { it.copy(saving = true) }
            val result = withContext(AppDispatchers.ioDispatcher) {
                ReminderBatchCreator.createReminderRules(
                    requests = requests,
                    isCurrentRequest = { sessionVersion == version },
                    saveRule = { request ->
                        apiClient.saveTradePointAlertRule(request, token = accessToken)
                    }
                )
            }
            if (sessionVersion != version) return@launch
            // Saving is cleared before the null check, so a null result still releases the guard
            // without showing any message.
            mutableState.update { it.copy(saving = false) }
            if (result == null) return@launch

            if (result.succeeded.isNotEmpty()) {
                mutableState.update {
                    it.copy(
                        rules = (it.rules + result.succeeded)
                            .associateBy { rule -> rule.id }
                            .values
                            .sortedByDescending { rule -> rule.updateTime ?: rule.createTime.orEmpty() }
                    )
                }
            }
            if (result.failed.isEmpty()) {
                ToasterViewModel.showInfo(
                    "已创建 ${result.succeeded.size} 条提醒规则"
                )
                onSuccess()
            } else {
                // This starts a separate reload of the server list, which runs its own version
                // check, while the warning below is built.
                reloadRules()
                // Failed requests are mapped back to KlineFreq by code, and codes not found in
                // defaultFreqs are dropped. For example, three failures with one unknown code list
                // only two periods in the label.
                val failedFreqs = result.failed
                    .mapNotNull { request ->
                        ReminderBatchCreator.defaultFreqs.firstOrNull { it.code == request.klineFreq }
                    }
                    .toSet()
                val failedLabels = failedFreqs.joinToString("、") { it.description }
                val successLabel = if (result.succeeded.isEmpty()) "" else "已创建 ${result.succeeded.size} 条，"
                val errorSuffix = result.firstError?.let { "（$it）" }.orEmpty()
                ToasterViewModel.showWarning(
                    "$successLabel${result.failed.size} 个周期未创建" +
                        (if (failedLabels.isBlank()) "" else "：$failedLabels") + errorSuffix +
                        "。若该周期已有相同配置，请到规则列表启用或编辑；仅网络等临时失败可重试剩余周期。"
                )
                // If none of the failed codes matched, the retry set falls back to the periods of
                // all submitted requests.
                val retryFreqs = failedFreqs.ifEmpty {
                    requests.mapNotNull { request ->
                        ReminderBatchCreator.defaultFreqs.firstOrNull { it.code == request.klineFreq }
                    }.toSet()
                }
                onPartialFailure(retryFreqs)
            }
        }
    }

    internal fun batchOperate(
        rules: List<TradePointAlertRuleResponse>,
        action: ReminderAction,
        onApplied: (Set<String>) -> Unit
    ) {
        val state = mutableState.value
        if (rules.isEmpty() || state.saving || state.batchProcessing) return
        // Without a token the call returns silently. The whole token is kept so that
        // isCurrentVersion can also compare the account.
        val token = GlobalViewModel.token ?: return
        val sessionVersion = version
        // The flag is set synchronously before the launch, so a second call made immediately
        // afterwards is already rejected by the guard above.
        mutableState.update { it.copy(batchProcessing = true) }
        viewModelScope.launch {
            try {
                val result = withContext(AppDispatchers.ioDispatcher) {
                    ReminderRuleBatchApplier.applyRuleActionBatch(
                        rules = rules,
                        action = action,
                        enabledCheck = { isCurrentVersion(sessionVersion, token) },
                        deleteCall = { request ->
                            apiClient.deleteTradePointAlertRule(request, token.accessToken)
                        },
                        saveCall = { request ->
                            apiClient.saveTradePointAlertRule(request, token.accessToken)
                        }
                    )
                }
                // A reset or an account switch during the batch discards the result. The finally
                // block still runs.
                if (result == null || !isCurrentVersion(sessionVersion, token)) return@launch
                val applied = result.succeeded.associateBy { it.id }
                mutableState.update {
                    it.copy(
                        rules = if (action == ReminderAction.DELETE) {
                            // Delete removes only the ids that succeeded. Other actions swap in
                            // the returned rule objects in place, so list order is kept and failed
                            // rules stay as they were.
                            it.rules.filterNot { rule -> rule.id in applied }
                        } else {
                            it.rules.map { rule -> applied[rule.id] ?: rule }
                        }
                    )
                }
                // The callback receives only the ids that were applied, not the failed ones.
                onApplied(applied.keys)
                val message = "已${action.label} ${applied.size} 条提醒规则"
                if (result.failedIds.isEmpty()) {
                    ToasterViewModel.showInfo(message)
                } else {
                    ToasterViewModel.showWarning(message + "，${result.failedIds.size} 条失败，请重试")
                }
            } finally {
                // This clears the flag on normal return, early return or exception, but only while
                // the session is still current. After a reset, the fresh state already has its own
                // flags.
                if (isCurrentVersion(sessionVersion, token)) {
                    mutableState.update { it.copy(batchProcessing = false) }
                }
            }
        }
    }

    fun deleteRule(rule: TradePointAlertRuleResponse) {
        // Only batchProcessing is checked here, so a single delete can run while a save is in
        // progress. The request carries no explicit token.
        if (mutableState.value.batchProcessing) return
        val sessionVersion = version
        viewModelScope.launch {
            val result = withContext(AppDispatchers.ioDispatcher) {
                apiClient.deleteTradePointAlertRule(TradePointAlertRuleIdRequest(rule.id))
            }
            if (sessionVersion != version) return@launch
            if (result.isSuccess) {
                // Filtering by id makes this a no-op if the rule has already left the list.
                mutableState.update { it.copy(rules = it.rules.filterNot { r -> r.id == rule.id }) }
                ToasterViewModel.showInfo("提醒规则已删除")
            } else {
                val message = result.exceptionOrNull()?.message ?: "删除提醒规则失败"
                ToasterViewModel.showWarning(message)
            }
        }
    }

    // 结果仅在会话版本未变且登录账号仍是发起时的账号时才生效
    private fun isCurrentVersion(sessionVersion: Long, token: Token) =
        sessionVersion == version && token.account == GlobalViewModel.account
}
