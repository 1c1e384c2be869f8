/*
 * Coordinates one TradeAlertRuleStore per frequency over a shared, deduplicated watchlist
 * snapshot, and folds their states into a single ReminderFrequencyBatchState flow. refresh loads
 * the securities and bumps the snapshot version. submitRules records the per-frequency requests,
 * matches the stores to them and previews them concurrently. collectResults then saves the
 * frequencies one at a time, skipping any already confirmed. Each step ends by calling
 * publishState, which rebuilds the combined state from the child stores; calls are ignored while
 * isActive is false or the card state reports work.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.ReminderBatchSecurity
import dzx.chan.client.api.data.TradePointAlertRuleBatchRequest
import dzx.chan.client.api.data.TradePointAlertRuleBatchResponse
import dzx.chan.client.api.data.TradePointAlertRuleSaveRequest
import dzx.chan.client.chart.enum.KlineFreq
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 集中管理自选股全量范围信号的版本、多周期预览、确认和按周期独立提交。 */
class AlertRuleBatchStore(
    private val securitiesLoader: suspend () -> Result<List<ReminderBatchSecurity>>,
    private val saveBatchFn: suspend (TradePointAlertRuleBatchRequest) -> Result<TradePointAlertRuleBatchResponse>,
    private val syncBatchFn: suspend (TradePointAlertRuleBatchRequest) -> Result<TradePointAlertRuleBatchResponse>,
    private val isActive: () -> Boolean,
    private val requestIdProvider: () -> String,
) {
    /**
     * Written only by publishState, so every public change reaches observers as one recomputed
     * value.
     */
    private val _state = MutableStateFlow(ReminderFrequencyBatchState())
    val state = _state.asStateFlow()

    /**
     * Insertion order is kept, which fixes the order of saves in collectResults and which store
     * supplies the reported previewRequest.
     */
    private val freqLoaders = LinkedHashMap<KlineFreq, TradeAlertRuleStore>()
    /**
     * A preview counts as current only while its configuration equals the entry for its frequency
     * here.
     */
    private var pendingRequests: Map<KlineFreq, TradePointAlertRuleSaveRequest> = emptyMap()
    /**
     * Cleared by refresh and submitRules; collectResults skips these frequencies and publishState
     * leaves them out of canSave.
     */
    private var doneFreqs: Set<KlineFreq> = emptySet()
    /**
     * Null means never loaded, so syncFreqs does not load new stores yet; an empty list stops
     * submitRules before previewing.
     */
    private var securities: List<ReminderBatchSecurity>? = null
    /**
     * Incremented once per successful refresh and published as snapshotVersion.
     */
    private var loadVersion = 0L
    private var loading = false
    private var saving = false
    private var refreshing = false
    private var errorMessage: String? = null
    private val responses = LinkedHashMap<KlineFreq, TradePointAlertRuleBatchResponse>()

    /** 重新读取自选并清空已完成结果；去重后递增自选版本，并让各周期 Store 重新加载。 */
    suspend fun refresh() {
        if (!isActive() || state.value.cardState.isWorking) return
        doneFreqs = emptySet()
        responses.clear()
        errorMessage = null
        loading = true
        publishState()
        // Cancellation resets loading and is rethrown so it still propagates; any other exception
        // becomes a failed Result and takes the failure path below.
        val result = try {
            securitiesLoader()
        } catch (error: CancellationException) {
            loading = false
            publishState()
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
        // If deactivated during the load, the result is dropped and the previous securities stay.
        if (!isActive()) {
            loading = false
            publishState()
            return
        }
        result.onFailure {
            errorMessage = it.message ?: "读取自选失败，请重试"
            loading = false
            publishState()
            return
        }
        // Codes are trimmed and uppercased before deduplication, so " ab1" and "AB1" of the same
        // type collapse into one entry and the first is kept.
        securities = result.getOrThrow()
            .map { item -> item.copy(securityCode = item.securityCode.trim().uppercase()) }
            .distinctBy { sec -> sec.securityType to sec.securityCode }
        loadVersion += 1
        // Existing stores reload through their fetchSecurities lambda, which reads the new list.
        freqLoaders.values.forEach { it.loadSecurities() }
        loading = false
        publishState()
    }

    /** 记录各周期请求并同步周期 Store；未带 message 且已有自选时，并发交给各周期 Store 处理。 */
    suspend fun submitRules(
        requests: List<Pair<KlineFreq, TradePointAlertRuleSaveRequest>>,
        message: String?,
    ) {
        if (!isActive() || state.value.cardState.isWorking) return
        // With a repeated frequency, toMap keeps the later request; the async blocks read this
        // local copy rather than the field.
        val snapshot = requests.toMap()
        pendingRequests = snapshot
        doneFreqs = emptySet()
        responses.clear()
        errorMessage = null
        syncFreqs(requests.map { it.first })
        freqLoaders.values.forEach { it.clearError(message) }
        saving = false
        publishState()
        // With a message or no securities, the state is published with saving false and no preview
        // runs.
        if (message != null || securities.isNullOrEmpty()) return
        saving = true
        publishState()
        // coroutineScope returns only after every store's preview has finished.
        coroutineScope {
            freqLoaders.map { (freq, loader) ->
                async {
                    val request = snapshot[freq] ?: return@async
                    loader.preview(request)
                }
            }.awaitAll()
        }
        saving = false
        publishState()
    }

    /** 按请求的周期同步 Store：移除不再需要的周期，为新周期创建 Store，已有自选时立即加载。 */
    private suspend fun syncFreqs(freqs: List<KlineFreq>) {
        val activeFreqs = freqs.toSet()
        // Keys are copied by filter before removal, so the map is not changed while its key set is
        // iterated.
        freqLoaders.keys.filter { it !in activeFreqs }.forEach { obsoleteFreq ->
            freqLoaders.remove(obsoleteFreq)
        }
        for (freq in freqs) {
            if (freq in freqLoaders) continue
            val loader = TradeAlertRuleStore(
                fetchSecurities = { Result.success(securities.orEmpty()) },
                previewSave = syncBatchFn,
                saveRules = saveBatchFn,
                isFeatureEnabled = isActive,
                newBatchId = requestIdProvider,
            )
            freqLoaders[freq] = loader
            // New stores load at once only after a snapshot exists; otherwise refresh loads them.
            if (securities != null) loader.loadSecurities()
        }
    }

    /** 逐个周期提交尚未完成的请求，汇总成功结果、失败周期和首个错误。 */
    suspend fun collectResults(): ReminderFrequencyBatchOutcome? {
        // Saving requires the canSave value computed by the last publishState.
        if (!isActive() || !state.value.canSave) return null
        refreshing = true
        publishState()
        val failed = linkedSetOf<KlineFreq>()
        var firstError: String? = null
        try {
            // Iterates a copy, since the map can change while this function is suspended in save.
            for ((freq, loader) in freqLoaders.toList()) {
                if (!isActive()) return null
                if (freq in doneFreqs) continue
                val request = pendingRequests[freq] ?: continue
                val loaderState = loader.state.value
                val previewResponse = loaderState.preview
                // A frequency with no pending request, whose current preview creates nothing (for
                // example createCount 0, skipCount 5), is confirmed from the preview without
                // calling save.
                if (loaderState.pendingRequest == null &&
                    loaderState.previewRequest?.configuration == request &&
                    previewResponse != null &&
                    previewResponse.createCount == 0
                ) {
                    doneFreqs = doneFreqs + freq
                    responses[freq] = previewResponse
                    publishState()
                    continue
                }
                // Only the first exception message is kept; later failures still mark their
                // frequency.
                val response = try {
                    loader.save(request)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (firstError == null) firstError = error.message
                    null
                }
                // Returning null here still runs the finally block, which clears refreshing.
                if (!isActive()) return null
                if (response != null) {
                    doneFreqs = doneFreqs + freq
                    responses[freq] = response
                } else {
                    failed.add(freq)
                    // When save returned null without throwing, the store's own error becomes the
                    // reported message.
                    if (firstError == null) firstError = loader.state.value.error
                }
                publishState()
            }
            // responses also holds results confirmed by earlier calls, because only refresh and
            // submitRules clear it.
            return ReminderFrequencyBatchOutcome(
                responses = responses.toMap(),
                failed = failed,
                firstError = firstError,
            )
        } finally {
            refreshing = false
            publishState()
        }
    }

    /** 把多个周期 Store 的状态汇总为单个批量状态。 */
    private fun publishState() {
        val loaded = freqLoaders.toList().map { (freq, loader) -> freq to loader.state.value }
        val previews = loaded.mapNotNull { (freq, loaderState) ->
            val response = loaderState.preview ?: return@mapNotNull null
            // Previews made for an older request are left out of both the total and the sections.
            if (loaderState.previewRequest?.configuration != pendingRequests[freq]) return@mapNotNull null
            freq to response
        }
        val pendingFreqs = loaded.filter { it.second.pendingRequest != null }.map { it.first }.toSet()
        // Example: with three stores and two current previews, preview is null and previewCurrent
        // false, yet sections still lists those two.
        val hasCompletePreview = loaded.isNotEmpty() &&
            previews.size == loaded.size &&
            !loading &&
            !saving
        val previewResponse = if (!hasCompletePreview) null else TradePointAlertRuleBatchResponse(
            createCount = previews.sumOf { it.second.createCount },
            skipCount = previews.sumOf { it.second.skipCount },
            items = previews.flatMap { it.second.items },
        )
        val frequencySections = previews.map { (freq, response) ->
            ReminderBatchFrequencySection(
                label = freq.description,
                createCount = response.createCount,
                skipCount = response.skipCount,
                items = response.items,
            )
        }
        // saving here marks the concurrent preview phase, so it is reported as previewing.
        val loadingPreview = if (saving) true else loaded.any { it.second.previewing }
        // refreshing is set by collectResults, so it is reported as saving.
        val savePayloadWorking = if (refreshing) true else loaded.any { it.second.saving }
        val firstPreviewRequest = loaded.firstOrNull()?.second?.previewRequest
        val firstPendingRequest = loaded.firstNotNullOfOrNull { it.second.pendingRequest }
        // This class's own load error takes precedence over any store error.
        val firstError = errorMessage ?: loaded.firstNotNullOfOrNull { it.second.error }
        val creationState = ReminderBatchCreationState(
            snapshot = securities,
            snapshotVersion = loadVersion,
            loading = loading,
            previewing = loadingPreview,
            saving = savePayloadWorking,
            previewRequest = firstPreviewRequest,
            preview = previewResponse,
            pendingRequest = firstPendingRequest,
            error = firstError,
        )
        val pendingLoads = loaded.filter { it.first !in doneFreqs }
        // Every unconfirmed store needs a request and must be either holding a pending request or
        // idle with a preview of that exact request.
        val allComplete = pendingLoads.all { (freq, loaderState) ->
            val request = pendingRequests[freq] ?: return@all false
            loaderState.pendingRequest != null ||
                (
                    !loaderState.loading &&
                        !loaderState.previewing &&
                        !loaderState.saving &&
                        loaderState.previewRequest?.configuration == request &&
                        loaderState.preview != null
                    )
        }
        // At least one unconfirmed store must have a pending request or a current preview that
        // creates something; if every preview has createCount 0, canSave is false.
        val canSave = pendingLoads.isNotEmpty() &&
            allComplete &&
            pendingLoads.any { (freq, loaderState) ->
                val configurationUnchanged = loaderState.previewRequest?.configuration == pendingRequests[freq]
                loaderState.pendingRequest != null || (configurationUnchanged && (loaderState.preview?.createCount ?: 0) > 0)
            }
        _state.value = ReminderFrequencyBatchState(
            cardState = creationState,
            sections = frequencySections,
            previewCurrent = hasCompletePreview,
            canSave = canSave,
            pendingFrequencies = pendingFreqs,
            confirmedFrequencies = doneFreqs,
        )
    }
}
