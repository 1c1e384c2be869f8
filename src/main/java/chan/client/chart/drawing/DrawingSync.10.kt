package chan.client.chart.drawing

import app.chan.client.AppDispatchers
import app.chan.client.util.JsonConfig
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Syncs one drawing scope per call. The shared mutex guards state and the lock map, each (key,
 * epoch, wire) triple gets its own mutex so syncs of the same scope run one at a time, and the
 * semaphore allows at most 8 network phases at once.
 */
open class DrawingSync(
    private val store: DrawingRepository,
    private val scope: CoroutineScope,
) {
    private val state = MutableStateFlow(DrawingSessionState())
    private val mutex = Mutex()
    private val locks = mutableMapOf<Triple<String, Long, String>, Mutex>()
    private val concurrencyLimit = Semaphore(8)

    suspend fun syncDrawing(
        key: String,
        drawingScope: DrawingScope,
        epoch: Long,
        scopeRevision: Long?,
    ) {
        if (key == "anonymous") return
        val wire = drawingScope.wireKey()
        // The getOrPut runs under the shared mutex so that concurrent callers for the same triple
        // get the same lock.
        val lock = mutex.withLock { locks.getOrPut(Triple(key, epoch, wire)) { Mutex() } }
        lock.withLock {
            // This is checked again after waiting for the lock, because the session may have ended
            // meanwhile.
            if (!isCurrentSession(key, epoch)) return
            // Refresh the cached document from local storage before talking to the server.
            mutex.withLock {
                val existing = state.value.scopes[wire]
                // Entries that are missing, still loading or already in local error are left
                // alone.
                if (existing == null || existing.isLoading || existing.isLocalError) return
                try {
                    val document = withContext(AppDispatchers.ioDispatcher) {
                        loadLatestDocument(key, wire)
                    }
                    // Only a newer generation replaces the cache, so an older stored copy never
                    // overwrites it.
                    if (isCurrentSession(key, epoch) && document.generation > existing.document.generation) {
                        putEntry(wire, existing.copy(document = document))
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is not recorded as a local error.
                    throw e
                } catch (e: Exception) {
                    if (isCurrentSession(key, epoch)) {
                        // After a load failure the entry is marked so that the pull and push steps
                        // skip it.
                        putEntry(wire, existing.copy(isLocalError = true, isStale = true))
                    }
                    return
                }
            }
            concurrencyLimit.withPermit {
                if (!isCurrentSession(key, epoch)) return
                val existing = mutex.withLock { state.value.scopes[wire] } ?: return
                val localRevision = existing.document.scopeRevision
                // Sync is skipped only when both revisions are known, the server is not ahead and
                // the last attempt did not fail. With hint 5, local 5 and no failure, nothing is
                // done.
                val needsSync = scopeRevision == null ||
                    localRevision == null ||
                    scopeRevision > localRevision ||
                    existing.isSyncFailed
                if (!needsSync) return
                val remoteRevision = if (scopeRevision != null) {
                    // A hint below the local revision never targets backwards: hint 3 with local 5
                    // gives 5, and a missing local revision gives the hint itself.
                    max(scopeRevision, localRevision ?: 0L)
                } else {
                    val version = store.fetchVersion(key, wire)
                    version?.revision
                }
                // The session is rechecked after every network call, since it may end while the
                // call is suspended.
                if (!isCurrentSession(key, epoch)) return
                // A missing or negative server revision is treated as a failed sync.
                if (remoteRevision == null || remoteRevision < 0L) {
                    mutex.withLock {
                        if (isCurrentSession(key, epoch)) {
                            val current = state.value.scopes[wire]
                            if (current != null) {
                                putEntry(wire, current.copy(isSyncFailed = true))
                                scheduleRetry(key, drawingScope, epoch)
                            }
                        }
                    }
                    return
                }
                var syncedRevision: Long = remoteRevision
                while (true) {
                    if (!isCurrentSession(key, epoch)) return
                    val current = mutex.withLock { state.value.scopes[wire] } ?: return
                    if (current.document.scopeRevision != syncedRevision) {
                        // Pull the full remote list and merge it into the local document.
                        val listResponse = store.fetchDrawings(key, wire)
                        if (!isCurrentSession(key, epoch)) return
                        if (listResponse == null) {
                            mutex.withLock {
                                if (isCurrentSession(key, epoch)) {
                                    val latest = state.value.scopes[wire]
                                    if (latest != null) {
                                        putEntry(wire, latest.copy(isSyncFailed = true))
                                        scheduleRetry(key, drawingScope, epoch)
                                    }
                                }
                            }
                            return
                        }
                        val merged = mutex.withLock {
                            val latest = state.value.scopes[wire] ?: return@withLock false
                            if (!isCurrentSession(key, epoch) || latest.isLocalError) return@withLock false
                            val document = try {
                                // The list must not be behind the target or the local revision.
                                // With synced 7 and local 6, a list at 6 is rejected and marked as
                                // a conflict rather than a failure, so no retry is scheduled.
                                require(
                                    listResponse.revision >= max(syncedRevision, latest.document.scopeRevision ?: 0L)
                                ) {
                                    "后台画线范围版本倒退"
                                }
                                mergeRemoteItems(latest.document, listResponse.items)
                                    .copy(scopeRevision = listResponse.revision)
                            } catch (e: IllegalArgumentException) {
                                putEntry(wire, latest.copy(isSyncFailed = false, hasConflict = true))
                                return@withLock false
                            }
                            syncDocument(
                                key,
                                wire,
                                latest.copy(
                                    document = document,
                                    isSyncFailed = false,
                                    hasConflict = false,
                                    isSynced = true,
                                ),
                            )
                            true
                        }
                        if (!merged) return
                        syncedRevision = listResponse.revision
                    } else {
                        mutex.withLock {
                            if (isCurrentSession(key, epoch)) {
                                val latest = state.value.scopes[wire]
                                if (latest != null) {
                                    putEntry(
                                        wire,
                                        latest.copy(isSyncFailed = false, hasConflict = false, isSynced = true),
                                    )
                                }
                            }
                        }
                    }
                    // Push pending local changes to the server one record at a time.
                    while (isCurrentSession(key, epoch)) {
                        // Records with a pending operation are pushed in order, skipping any with
                        // an open conflict.
                        val record = mutex.withLock {
                            if (!isCurrentSession(key, epoch)) {
                                null
                            } else {
                                state.value.scopes[wire]
                                    ?.takeIf { !it.isLocalError }
                                    ?.document
                                    ?.records
                                    ?.firstOrNull { it.pendingOperation != null && it.conflict == null }
                            }
                        } ?: break
                        val operation = record.pendingOperation ?: continue
                        val mutation = DrawingMutation(
                            wire,
                            record.drawing.id,
                            record.revision,
                            operation,
                            record.deleted,
                            if (record.deleted) {
                                null
                            } else {
                                JsonConfig.json.encodeToString(ChartDrawing.serializer(), record.drawing)
                            },
                        )
                        val response = store.submitMutation(key, mutation)
                        if (!isCurrentSession(key, epoch)) return
                        // A null response counts as a transport failure and schedules a retry. A
                        // non-null rejection is marked as a conflict and is not retried.
                        if (response == null || !isAccepted(mutation, response)) {
                            mutex.withLock {
                                if (isCurrentSession(key, epoch)) {
                                    val latest = state.value.scopes[wire]
                                    if (latest != null) {
                                        putEntry(
                                            wire,
                                            latest.copy(isSyncFailed = response == null, hasConflict = response != null),
                                        )
                                        if (response == null) {
                                            scheduleRetry(key, drawingScope, epoch)
                                        }
                                    }
                                }
                            }
                            return
                        }
                        mutex.withLock {
                            if (!isCurrentSession(key, epoch)) return@withLock
                            val latest = state.value.scopes[wire] ?: return@withLock
                            // The record may have been removed while the request was in flight; if
                            // so, nothing is applied.
                            val stored = latest.document.records
                                .firstOrNull { it.drawing.id == record.drawing.id } ?: return@withLock
                            val updated = applyMutationResponse(stored, operation, response)
                            val records = latest.document.records
                                .map { if (it.drawing.id == updated.drawing.id) updated else it }
                                .filterNot { it.deleted && it.pendingOperation == null }
                            val localScopeRevision = latest.document.scopeRevision
                            val responseRevision = response.scopeRevision
                            // Advance the local revision only when the server applied exactly the next one.
                            val nextRevision = if (
                                response.status == "APPLIED" &&
                                localScopeRevision != null &&
                                responseRevision == localScopeRevision + 1L
                            ) {
                                responseRevision
                            } else {
                                localScopeRevision
                            }
                            syncDocument(
                                key,
                                wire,
                                latest.copy(
                                    document = latest.document.copy(records = records, scopeRevision = nextRevision),
                                    isSyncFailed = false,
                                ),
                            )
                            // This is raised even when the local revision stays put, so the check
                            // at the loop's end sees the mismatch and repeats the pull.
                            syncedRevision = max(syncedRevision, responseRevision ?: syncedRevision)
                        }
                    }
                    val latest = mutex.withLock { state.value.scopes[wire] } ?: return
                    // The loop stops once the local revision has caught up, or on a local error;
                    // otherwise it pulls again.
                    if (latest.isLocalError || latest.document.scopeRevision == syncedRevision) return
                }
            }
        }
    }
}
