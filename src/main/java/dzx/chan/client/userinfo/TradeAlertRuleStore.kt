/*
 * Holds the state of creating a batch of alert rules as a StateFlow and moves it through loading a
 * snapshot of securities, previewing a batch built from that snapshot, and saving it. Each
 * suspending action checks the feature flag and isWorking, marks the state busy, and runs the
 * injected call through runSafely. Load and preview results are dropped if their generation
 * counter moved or the feature was turned off meanwhile. A save whose result is unknown keeps its
 * request, so the next save resends the same request unchanged.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.ReminderBatchSecurity
import dzx.chan.client.api.data.TradePointAlertRuleBatchRequest
import dzx.chan.client.api.data.TradePointAlertRuleBatchResponse
import dzx.chan.client.api.data.TradePointAlertRuleSaveRequest

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TradeAlertRuleStore(
    private val fetchSecurities: suspend () -> Result<List<ReminderBatchSecurity>>,
    private val previewSave: suspend (TradePointAlertRuleBatchRequest) -> Result<TradePointAlertRuleBatchResponse>,
    private val saveRules: suspend (TradePointAlertRuleBatchRequest) -> Result<TradePointAlertRuleBatchResponse>,
    private val isFeatureEnabled: () -> Boolean,
    private val newBatchId: () -> String,
) {
    private val _state = MutableStateFlow(ReminderBatchCreationState())
    val state: StateFlow<ReminderBatchCreationState> = _state.asStateFlow()

    // Bumped on each request; results of superseded requests are dropped.
    private var loadGeneration: Long = 0L
    /**
     * Guards preview results; loadSecurities and clearError also bump it, so a preview still in
     * flight is ignored when it returns.
     */
    private var operationGeneration: Long = 0L

    suspend fun loadSecurities() {
        if (!isFeatureEnabled() || _state.value.isWorking) return
        val generation = ++loadGeneration
        operationGeneration++
        _state.update {
            it.copy(
                snapshot = null,
                previewing = false,
                preview = null,
                previewRequest = null,
                loading = true,
                error = null,
            )
        }
        val result = runSafely { fetchSecurities() }
        // A newer load, or the feature being switched off, discards this result without touching
        // state.
        if (generation != loadGeneration || !isFeatureEnabled()) return
        result
            .onSuccess { securities ->
                val normalized = securities
                    .map { it.copy(securityCode = it.securityCode.trim().uppercase()) }
                    .distinctBy { it.securityType to it.securityCode }
                    .toList()
                _state.update {
                    it.copy(
                        snapshot = normalized,
                        snapshotVersion = it.snapshotVersion + 1L,
                        loading = false,
                        error = null,
                    )
                }
            }
            .onFailure { error ->
                _state.update { it.copy(loading = false, error = error.message ?: "读取自选失败，请重试") }
            }
    }

    fun clearError(message: String?) {
        if (_state.value.isWorking) return
        operationGeneration++
        _state.update { it.copy(previewing = false, preview = null, previewRequest = null, error = message) }
    }

    suspend fun preview(request: TradePointAlertRuleSaveRequest) {
        if (!isFeatureEnabled() || _state.value.isWorking) return
        // Preview needs a loaded, non-empty snapshot; otherwise the call does nothing.
        val snapshot = _state.value.snapshot ?: return
        if (snapshot.isEmpty()) return
        val batchRequest = TradePointAlertRuleBatchRequest(
            securities = snapshot,
            configuration = request,
        )
        val generation = ++operationGeneration
        _state.update { it.copy(previewing = true, preview = null, previewRequest = null, error = null) }
        val result = runSafely { previewSave(batchRequest) }
        if (generation != operationGeneration || !isFeatureEnabled()) return
        result
            .onSuccess { response ->
                _state.update {
                    // Records the exact request that was previewed, so save builds from what the
                    // user saw rather than the current snapshot.
                    it.copy(previewing = false, preview = response, previewRequest = batchRequest)
                }
            }
            .onFailure { error ->
                _state.update {
                    it.copy(previewing = false, error = error.message ?: "检查重复规则失败，请重试")
                }
            }
    }

    suspend fun save(request: TradePointAlertRuleSaveRequest): TradePointAlertRuleBatchResponse? {
        if (!isFeatureEnabled() || !_state.value.canApply(request)) return null
        val batchRequest = _state.value.pendingRequest
            ?: _state.value.previewRequest!!.copy(newBatchId())
        _state.update {
            it.copy(saving = true, pendingRequest = batchRequest, error = null)
        }
        val result = runSafely { saveRules(batchRequest) }
        if (!isFeatureEnabled()) return null
        val response = result.getOrNull()
        _state.update {
            it.copy(
                saving = false,
                pendingRequest = if (response == null) batchRequest else null,
                error = if (response == null) {
                    "尚未确认保存结果：${result.exceptionOrNull()?.message ?: "请求失败"}。请重试确认原批次结果。"
                } else {
                    null
                },
            )
        }
        return response
    }

    /**
     * Cancellation is rethrown so coroutine cancellation still propagates; any other exception
     * becomes a failed Result, so callers handle thrown and returned failures the same way.
     */
    private suspend fun <T> runSafely(block: suspend () -> Result<T>): Result<T> = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }
}
