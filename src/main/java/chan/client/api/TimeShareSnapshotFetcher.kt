/*
 * Loads a time-share snapshot, either directly or through a companion entry that merges concurrent
 * loads. The companion maps a request key to a pending deferred under a mutex. The first caller
 * runs the block and completes the deferred, later callers await it, and the entry is dropped once
 * the load ends.
 */
package chan.client.api

import app.chan.client.AppDispatchers
import dzx.chan.client.api.data.TimeShareSnapshotRequest
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class TimeShareSnapshotFetcher(
    private val request: TimeShareSnapshotRequest
) {

    /** The snapshot comes in the envelope, as every other call, within 20 s. */
    suspend fun fetchSnapshot(): Result<TimeShareSnapshotResponse> =
        apiCall<TimeShareSnapshotResponse>("/v2/market/timeshare/snapshot", request, needLogin = false, timeoutMs = 20_000L)

    /** In-flight sharing of snapshot loads. */
    companion object {
        private val mutex = Mutex()
        private val inFlight = LinkedHashMap<String, CompletableDeferred<Result<TimeShareSnapshotResponse>>>()

        // Concurrent callers with the same key share one load; only the first caller runs the block.
        suspend fun fetchSnapshot(
            request: TimeShareSnapshotRequest,
            forceRefresh: Boolean,
            cacheVersion: Long,
            block: suspend () -> Result<TimeShareSnapshotResponse>,
        ): Result<TimeShareSnapshotResponse> {
            // A forced refresh skips sharing entirely: it neither joins nor registers an in-flight
            // load.
            if (forceRefresh) {
                return withContext(AppDispatchers.ioDispatcher) { block() }
            }

            // The key includes the history filter key and cacheVersion, so bumping the version or
            // changing the filter starts a separate load.
            val key = buildString {
                append(HistoryFilter.cacheKey())
                append("|")
                append(request.type.name)
                append("|")
                append(request.code)
                append("|warmup=")
                append(request.warmupCount)
                append("|cache:")
                append(cacheVersion)
            }
            var isNew = false
            val deferred = mutex.withLock {
                val existing = inFlight[key]
                if (existing != null) {
                    existing
                } else {
                    isNew = true
                    CompletableDeferred<Result<TimeShareSnapshotResponse>>().also { inFlight[key] = it }
                }
            }

            if (isNew) {
                try {
                    // NonCancellable keeps the shared load running if this first caller is
                    // cancelled, since other callers may be waiting on it.
                    val result = withContext(NonCancellable + AppDispatchers.ioDispatcher) { block() }
                    deferred.complete(result)
                } catch (throwable: Throwable) {
                    // Failures reach every waiter, because await rethrows the stored throwable.
                    deferred.completeExceptionally(throwable)
                } finally {
                    withContext(NonCancellable) {
                        mutex.withLock {
                            // The identity check removes only this deferred, not a newer one
                            // registered under the same key.
                            if (inFlight[key] === deferred) {
                                inFlight.remove(key)
                            }
                        }
                    }
                }
            }

            return deferred.await()
        }
}
}
