package app.chan.client.util

import chan.client.api.HistoryMerger
import chan.client.api.SnapshotCacheDecision
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.api.data.SecuritiesResponse
import chan.client.api.trimKline
import kotlinx.coroutines.sync.withLock

suspend fun updateKlineCache(
    dir: String,
    suffix: String,
    historyCount: Int?,
    fallback: KlineResponse?,
    fresh: KlineResponse,
    useHistoryCache: Boolean,
    generation: GenerationKey? = null,
): SnapshotCacheDecision<KlineResponse>? {
    val key = buildKlinePath(dir, fresh.freq, fresh.adjustmentType, fresh.code, suffix, historyCount)
    val token = generation ?: cacheTokenStore.snapshot(key)
    // A caller-supplied generation must belong to the same path key, otherwise check throws
    // IllegalStateException.
    check(token.key == key)

    // Stays null, and null is returned, if runIfCurrent does not run the block for this token.
    var result: SnapshotCacheDecision<KlineResponse>? = null
    cacheTokenStore.runIfCurrent(token) {
        // Memory cache first, then the cache file when storage is available.
        val cached = if (useHistoryCache) {
            klineMutex.withLock { klineCache[key] }
                ?: if (database.fileStorage.isAvailable()) {
                    readTimeShare(key)
                        ?.let { JsonConfig.json.decodeFromString<KlineResponse>(it) }
                } else {
                    null
                }
        } else {
            null
        }

        // A cached copy always wins; fallback is only the merge base when nothing is cached.
        val base = cached ?: fallback
        val decision = if (useHistoryCache) {
            val trimmed = base?.trimKline()
            HistoryMerger.mergeKline(
                previous = trimmed,
                current = fresh,
                maxCount = historyCount,
            )
        } else {
            // Without the history cache, fresh replaces the entry outright and fallback is
            // ignored.
            SnapshotCacheDecision(fresh)
        }
        val merged = decision.value

        // Memory is updated even when file storage is unavailable.
        klineMutex.withLock { klineCache[key] = merged }
        if (database.fileStorage.isAvailable()) {
            writeTimeShare(
                key,
                JsonConfig.json.encodeToString(KlineResponse.serializer(), merged),
            )
        }
        result = decision
    }
    return result
}

suspend fun cacheSecurities(securities: SecuritiesResponse) {
    setSecurities(securities)
    if (database.fileStorage.isAvailable()) {
        writeTimeShare(
            "cache/securities.json",
            JsonConfig.json.encodeToString(SecuritiesResponse.serializer(), securities),
        )
    }
}
