/*
 * Holds a single process-wide list of trade point alerts with unread bookkeeping, exposed as a
 * StateFlow, and keeps it consistent across server refreshes, user actions and realtime MQTT
 * payloads. Two counters guard async work: generation, bumped by reset, and requestSeq, bumped by
 * each refresh or delete, so results arriving after a reset or behind a newer request are dropped.
 * refresh merges server data with local entries, keeping the higher lifecycleVersion and never
 * turning a locally read alert back to unread. Deletes validate the session, remove ids locally
 * and then refresh. refresh, updateAlert and loadAlertFromPayload forward alerts to AlertViewModel
 * with a predicate that turns false once a reset happens.
 */
package dzx.chan.client.userinfo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chan.client.GlobalViewModel
import chan.client.alert.AlertViewModel
import chan.client.api.UserRepository
import dzx.chan.client.api.data.TradePointAlertDeleteRequest
import dzx.chan.client.api.data.TradePointAlertFilterRequest
import dzx.chan.client.api.data.TradePointAlertReadRequest
import dzx.chan.client.api.data.TradePointAlertResponse
import app.chan.client.AppDispatchers
import dzx.chan.client.mqtt.MqttMessage2
import app.chan.client.util.JsonConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A singleton, so its state outlives any screen; reset is the only shown way to clear it.
 */
object TradePointAlertViewModel : ViewModel() {
    private val api = UserRepository()
    private val mutableState = MutableStateFlow(TradePointAlertState())
    val state: StateFlow<TradePointAlertState> = mutableState.asStateFlow()

    // Bumped on reset; work started under an older generation is discarded.
    private var generation: Long = 0

    // Bumped for each refresh or delete so that stale results are ignored.
    private var requestSeq: Long = 0

    /**
     * Bumping generation makes every pending coroutine fail its generation check; requestSeq is
     * left as is.
     */
    fun reset() {
        generation++
        mutableState.value = TradePointAlertState()
    }

    /**
     * The default reuses the current filter, so a bare call reloads the same view.
     */
    fun refresh(request: TradePointAlertFilterRequest = state.value.filter) {
        val currentGeneration = generation
        // Any later refresh or delete increments requestSeq, so only the latest request may write
        // its result.
        val currentSeq = ++requestSeq
        // Snapshot of ids listed when the call starts; later it separates alerts that arrived
        // during the request from ones the server no longer returns.
        val knownIds = state.value.alerts.map { it.id }.toSet()
        viewModelScope.launch {
            // Setting loading here also makes deleteAlerts refuse to run while this request is in
            // flight.
            mutableState.update { it.copy(loading = true, filter = request) }
            val (alertsResult, countResult) = withContext(AppDispatchers.ioDispatcher) {
                // Both calls run one after the other on the IO dispatcher, and each Result is
                // handled on its own.
                api.getTradePointAlerts(request) to api.getUnreadTradePointAlertCount()
            }
            if (currentGeneration != generation || currentSeq != requestSeq) return@launch
            alertsResult.getOrNull()?.let { loaded ->
                var mergedForSend: List<TradePointAlertResponse> = loaded
                mutableState.update { current ->
                    val currentById = current.alerts.associateBy { it.id }
                    val merged = loaded.map { alert ->
                        val existing = currentById[alert.id]
                        when {
                            // Example: local version 3 and server version 2 keep the local entry
                            // unchanged.
                            existing != null && existing.lifecycleVersion > alert.lifecycleVersion -> existing
                            // A local read flag wins over a server copy that is still unread.
                            existing?.read == true && !alert.read -> alert.copy(read = true)
                            else -> alert
                        }
                    }
                    // update may rerun its lambda under contention; the last run's list is the one
                    // sent.
                    mergedForSend = merged
                    val loadedIds = merged.map { it.id }.toSet()
                    // Keeps alerts that appeared locally after the snapshot and are not in the
                    // server result, such as realtime arrivals; entries known before but now
                    // absent are dropped.
                    val preserved = current.alerts.filter {
                        it.id !in knownIds && it.id !in loadedIds
                    }
                    // Preserved alerts go first so fresh arrivals stay on top, then the filter is
                    // applied and the list is capped at 100.
                    val filtered = (preserved + merged).filter { alert ->
                        matchesFilter(alert, request)
                    }.take(100)
                    val unreadFromLoaded = filtered.asSequence().filterNot { it.read }.map { it.id }.toSet()
                    // Clamps the Long count into Int range.
                    val loadedTotal = countResult.getOrNull()?.coerceIn(0, Int.MAX_VALUE.toLong())?.toInt()
                    val total = if (loadedTotal != null) {
                        // Example: server count 4 while preserved arrivals exist and the local
                        // count is 5 gives 5, since the server count may predate those arrivals.
                        if (preserved.isNotEmpty()) {
                            maxOf(loadedTotal, current.unreadTotalCount)
                        } else {
                            loadedTotal
                        }
                    } else {
                        // When the count call failed, the total never drops below the unread
                        // alerts now shown.
                        maxOf(current.unreadTotalCount, unreadFromLoaded.size)
                    }
                    // With the default filter the loaded unread ids replace the set; otherwise ids
                    // now read are removed and loaded unread ids are added to what was known.
                    val unreadIds = if (request == TradePointAlertFilterRequest()) {
                        unreadFromLoaded
                    } else {
                        val refreshedIds = filtered.filter { it.read }.map { it.id }.toSet()
                        current.unreadAlertIds - refreshedIds + unreadFromLoaded
                    }
                    current.copy(
                        alerts = filtered,
                        unreadTotalCount = total,
                        unreadAlertIds = unreadIds,
                        loading = false
                    )
                }
                // Sends the merged server list, not the filtered or capped one.
                AlertViewModel.sendTradePointAlerts(mergedForSend) {
                    currentGeneration == generation
                }
            } ?: mutableState.update {
                it.copy(
                    loading = false,
                    unreadTotalCount = countResult.getOrNull()
                        ?.coerceIn(0, Int.MAX_VALUE.toLong())
                        ?.toInt()
                        ?: it.unreadTotalCount
                )
            }
        }
    }

    /**
     * Optimistic: local state and AlertViewModel change first, then the server is told; a failed
     * server call is not rolled back.
     */
    fun updateAlert(response: TradePointAlertResponse) {
        val currentGeneration = generation
        AlertViewModel.sendTradePointAlerts(listOf(response.copy(read = true))) {
            currentGeneration == generation
        }
        mutableState.update { current ->
            current.copy(
                alerts = current.alerts.map { alert ->
                    if (alert.id == response.id) alert.copy(read = true) else alert
                },
                unreadTotalCount = if (response.read) {
                    // Already read: the count is unchanged; otherwise it drops by one, floored at
                    // 0.
                    current.unreadTotalCount
                } else {
                    maxOf(current.unreadTotalCount - 1, 0)
                },
                unreadAlertIds = current.unreadAlertIds - response.id
            )
        }
        viewModelScope.launch {
            // Skips the server call if a reset happened before the coroutine started.
            if (currentGeneration != generation) return@launch
            withContext(AppDispatchers.ioDispatcher) {
                api.markTradePointAlertRead(TradePointAlertReadRequest(response.id))
            }
        }
    }

    fun deleteAlert(response: TradePointAlertResponse) {
        deleteAlerts(
            setOf(response.id),
            {
                // Reports one deleted alert whenever the call succeeds, whatever its payload.
                api.deleteTradePointAlert(TradePointAlertDeleteRequest(response.id), it).map { 1L }
            },
            { "提醒日志已删除" }
        )
    }

    fun deleteByFilter(request: TradePointAlertFilterRequest) {
        val normalized = request.copy()
        val current = state.value
        // If the filter equals the one behind the current list, every listed alert matches without
        // testing; otherwise each is checked.
        val matchedIds = current.alerts
            .filter { current.filter == normalized || matchesFilter(it, normalized) }
            .map { it.id }
            .toSet()
        deleteAlerts(
            matchedIds,
            { api.deleteFilteredAlerts(normalized, it) },
            { "已删除 $it 条符合查询条件的提醒日志" }
        )
    }

    fun markAllRead() {
        val currentGeneration = generation
        viewModelScope.launch {
            // Checked again after the network call, since a reset may happen while it runs.
            if (currentGeneration != generation) return@launch
            val result = withContext(AppDispatchers.ioDispatcher) {
                api.markAllTradePointAlertsRead()
            }
            if (currentGeneration != generation) return@launch
            if (result.isSuccess) {
                // Restarts alerts instead of sending individual updates.
                AlertViewModel.startAlerts {
                    currentGeneration == generation
                }
                mutableState.update { current ->
                    current.copy(
                        alerts = current.alerts.map { it.copy(read = true) },
                        unreadTotalCount = 0,
                        unreadAlertIds = emptySet()
                    )
                }
                ToasterViewModel.showSuccess("全部提醒日志已标为已读")
            } else {
                ToasterViewModel.showWarning(result.exceptionOrNull()?.message ?: "全部标为已读失败")
            }
        }
    }

    private fun deleteAlerts(
        ids: Set<String>,
        call: suspend (String) -> Result<Long>,
        message: (Long) -> String
    ) {
        // Silently ignored while a refresh or another delete is loading.
        if (state.value.loading) return
        // Without a token nothing happens and loading stays unchanged.
        val account = GlobalViewModel.instance.token ?: return
        val currentGeneration = generation
        val currentSeq = ++requestSeq
        mutableState.update { it.copy(loading = true) }
        viewModelScope.launch {
            // Validates the session before deleting anything.
            val session = withContext(AppDispatchers.ioDispatcher) {
                api.fetchUserInfo(account.accessToken)
            }
            // Abandons the work if a reset happened or the signed-in account changed during
            // validation.
            if (currentGeneration != generation || account.account != GlobalViewModel.instance.account) {
                return@launch
            }
            // Re-reads the token after validation, accepting it only if it still belongs to the
            // same account.
            val token = GlobalViewModel.instance.token?.takeIf { it.account == account.account }
            if (session.isFailure || token == null) {
                // Clears loading only if no newer request has taken over.
                if (currentSeq == requestSeq) mutableState.update { it.copy(loading = false) }
                ToasterViewModel.showWarning("删除失败，请刷新后重试")
                return@launch
            }
            val result = withContext(AppDispatchers.ioDispatcher) { call(token.accessToken) }
            if (currentGeneration != generation || account.account != GlobalViewModel.instance.account) {
                return@launch
            }
            result
                .onSuccess { deletedCount ->
                    requestSeq++
                    mutableState.update { it.removeDismissed(ids) }
                    ToasterViewModel.showSuccess(message(deletedCount))
                    refresh(state.value.filter)
                }
                .onFailure {
                    if (currentSeq == requestSeq) mutableState.update { it.copy(loading = false) }
                    ToasterViewModel.showWarning("删除提醒日志失败，请重试")
                }
        }
    }

    /**
     * Each payload is merged on the default dispatcher; a payload that does not decode is dropped
     * silently.
     */
    fun loadAlertFromPayload(msg: MqttMessage2) {
        val currentGeneration = generation
        val currentAccount = GlobalViewModel.instance.account
        viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            val response = runCatching {
                JsonConfig.instance.json.decodeFromString<TradePointAlertResponse>(
                    msg.payload.decodeToString()
                )
            }.getOrNull() ?: return@launch
            // Checked again inside update, because the lambda runs later and may be retried.
            if (currentGeneration != generation || currentAccount != GlobalViewModel.instance.account) {
                return@launch
            }
            mutableState.update { current ->
                if (currentGeneration != generation || currentAccount != GlobalViewModel.instance.account) {
                    return@update current
                }
                val existing = current.alerts.firstOrNull { it.id == response.id }
                // The payload is ignored unless isNewer accepts it over the listed entry.
                if (!isNewer(existing, response)) return@update current
                val normalizedResponse = if (existing?.read == true && !response.read) {
                    response.copy(read = true)
                } else {
                    response
                }
                val existedUnread = normalizedResponse.id in current.unreadAlertIds
                // Counts as a new unread alert only if it is not listed and not already in the
                // unread set, so a repeated delivery is not counted twice.
                val createdUnread = existing == null && !normalizedResponse.read && !existedUnread
                // Only a first version (lifecycleVersion 0 or 1) becomes the latest realtime
                // unread id; a version-2 update of an unknown alert does not.
                val latestRealtimeUnreadAlertId = if (createdUnread && response.lifecycleVersion <= 1) {
                    response.id
                } else {
                    current.latestRealtimeUnreadAlertId
                }
                val unreadIds = when {
                    normalizedResponse.read -> current.unreadAlertIds - normalizedResponse.id
                    createdUnread -> current.unreadAlertIds + normalizedResponse.id
                    else -> current.unreadAlertIds
                }
                val unreadCount = when {
                    // A known unread alert that is now read lowers the count by one, floored at 0.
                    normalizedResponse.read && existedUnread -> maxOf(current.unreadTotalCount - 1, 0)
                    createdUnread -> current.unreadTotalCount + 1
                    else -> current.unreadTotalCount
                }
                // An alert outside the current filter is removed from the list, but counts and
                // unread ids are still updated.
                if (!matchesFilter(normalizedResponse, current.filter)) {
                    return@update current.copy(
                        alerts = current.alerts.filterNot { it.id == normalizedResponse.id },
                        unreadTotalCount = unreadCount,
                        unreadAlertIds = unreadIds,
                        latestRealtimeUnreadAlertId = latestRealtimeUnreadAlertId
                    )
                }
                // New alerts go to the front and the list stays capped at 100; known ones are
                // replaced in place.
                val mergedAlerts = if (existing == null) {
                    (listOf(normalizedResponse) + current.alerts).take(100)
                } else {
                    current.alerts.map { if (it.id == normalizedResponse.id) normalizedResponse else it }
                }
                current.copy(
                    alerts = mergedAlerts,
                    unreadTotalCount = unreadCount,
                    unreadAlertIds = unreadIds,
                    latestRealtimeUnreadAlertId = latestRealtimeUnreadAlertId
                )
            }
            // Sends the stored copy, which may carry a kept read flag; the raw payload is used if
            // the alert is not listed.
            val acceptedResponse = state.value.alerts.firstOrNull { it.id == response.id } ?: response
            AlertViewModel.sendTradePointAlert(currentAccount, acceptedResponse) {
                currentGeneration == generation
            }
        }
    }
}
