/*
 * Provides one process-wide snapshot de-duplicator, whose fetches run in a supervised scope on the
 * IO dispatcher. fetch builds a key from the history filter, the request fields and a
 * caller-supplied version, then delegates to the cache.
 */
package chan.client.api

import app.chan.client.AppDispatchers
import dzx.chan.client.api.data.KlineSnapshotRequest
import dzx.chan.client.api.data.KlineSnapshotResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

object KlineSnapshotRepository {

    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope that other fetches run in.
     */
    private val cache: KlineSnapshotCache = KlineSnapshotCache(
        scope = CoroutineScope(SupervisorJob() + AppDispatchers.ioDispatcher),
    )

    suspend fun fetch(
        request: KlineSnapshotRequest,
        bypassCache: Boolean,
        cacheVersion: Long,
        block: suspend () -> Result<KlineSnapshotResponse>,
    ): Result<KlineSnapshotResponse> {
        // Including cacheVersion means a request with a different version never joins an in-flight
        // fetch from the old version.
        val key = buildCacheKey(request) + "|cache:" + cacheVersion
        return cache.fetchCached(key, bypassCache, block)
    }

    /**
     * Null optional fields become empty segments between the separators, so the field count stays
     * fixed.
     */
    private fun buildCacheKey(request: KlineSnapshotRequest): String = buildString {
        append(HistoryFilter.cacheKey())
        append('|')
        append(request.type.name)
        append('|').append(request.code)
        append('|').append(request.freq.code)
        append('|').append(request.adjustmentType.code)
        append('|').append(request.knownGeneration ?: "")
        append('|').append(request.lastFinalKey ?: "")
        append('|').append(request.maxRecords?.toString() ?: "")
    }
}
