package chan.client.chart.drawing

import app.chan.client.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

open class DrawingSync(
    private val clientProvider: () -> ApiClient,
    private val storage: DrawingStorage,
    private val coroutineScope: CoroutineScope,
) {
    private val mutex = Mutex()
    private val scopeMutexes: MutableMap<Triple<String, Long, String>, Mutex> = mutableMapOf()
    private val attachedViews: MutableMap<Any, Pair<DrawingIdentity, DrawingScope>> = mutableMapOf()
    private val retryJobs: MutableMap<Triple<String, Long, String>, Job> = mutableMapOf()
    private val cacheEntries: MutableMap<Pair<String, String>, ScopeCacheEntry> = mutableMapOf()
    private val _state = MutableStateFlow(DrawingSessionState())

    /**
     * Starts a retry loop with exponential backoff for a scope in network-error state, as long as
     * the identity is current and a view is still attached to the scope. When the loop ends, the
     * job removes itself and re-evaluates whether another retry is needed.
     */
    private fun scheduleRetry(account: String, drawingScope: DrawingScope, epoch: Long) {
        val scopeKey = drawingScope.wireKey()
        val identity = DrawingIdentity(account, epoch)
        val jobKey = Triple(account, epoch, scopeKey)
        if (!isCurrentIdentity(account, epoch)) return
        val existing = retryJobs[jobKey]
        // At most one live retry per account, epoch and scope.
        if (existing != null && existing.isActive) return
        val scopeState = _state.value.scopes[scopeKey] ?: return
        if (!(scopeState.isNetworkError && !scopeState.isLoading && !scopeState.isStale)) return
        if (attachedViews.values.none { it.first == identity && it.second == drawingScope }) return

        lateinit var job: Job
        // LAZY start lets the job be stored in retryJobs and assigned to `job` before its body
        // runs, so the finally block's identity check always sees the right entry.
        job = coroutineScope.launch(start = CoroutineStart.LAZY) {
            // Waits before each attempt: 1, 2, 4, 8, 16, then 30 seconds from then on.
            var backoff = 1000L
            try {
                while (true) {
                    delay(backoff)
                    val stillNeeded = mutex.withLock {
                        if (isCurrentIdentity(account, epoch)) {
                            val current = _state.value.scopes[scopeKey]
                            if (current != null && current.isNetworkError && !current.isLoading && !current.isStale) {
                                attachedViews.values.any { it.first == identity && it.second == drawingScope }
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                    }
                    if (!stillNeeded) break
                    syncScope(account, drawingScope, epoch)
                    // Attachment is not checked here; the next pass checks it again after the
                    // delay.
                    val retryAgain = mutex.withLock {
                        if (isCurrentIdentity(account, epoch)) {
                            val current = _state.value.scopes[scopeKey]
                            current != null && current.isNetworkError && !current.isLoading && !current.isStale
                        } else {
                            false
                        }
                    }
                    if (!retryAgain) break
                    // Double the wait after each failed attempt, capped at 30 seconds.
                    backoff = (backoff * 2).coerceAtMost(30000L)
                }
            } finally {
                mutex.withLock {
                    // Only the job still registered under this key may clean up, so a finished job
                    // never removes a newer job that replaced it.
                    if (retryJobs[jobKey] === job) {
                        retryJobs.remove(jobKey)
                        // Runs after removal, so the active-job check lets a fresh retry start if
                        // the scope is still failing. The mutex is held here.
                        scheduleRetry(account, drawingScope, epoch)
                    }
                }
            }
        }
        retryJobs[jobKey] = job
        job.start()
    }
}
