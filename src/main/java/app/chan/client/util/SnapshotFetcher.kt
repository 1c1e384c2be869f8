/*
 * Merges a fetched time-share snapshot into the cached one for the same key and writes the result
 * back, only while the cache token is still current. The read, merge and write all run under
 * timeShareMutex, so they do not interleave with other holders of that lock.
 */
package app.chan.client.util

import chan.client.api.HistoryFilter
import chan.client.api.HistoryMerger
import chan.client.api.SnapshotCacheDecision
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import kotlinx.coroutines.sync.withLock

internal class SnapshotFetcher(
    private val symbol: String,
    private val response: TimeShareSnapshotResponse,
    private val date: String,
    private val token: GenerationKey?,
    private val trim: Boolean,
) {
    suspend fun fetch(): SnapshotCacheDecision<TimeShareSnapshotResponse>? {
        var result: SnapshotCacheDecision<TimeShareSnapshotResponse>? = null
        val key = FileUtil.buildTimeShareCachePath(symbol, response.code, date)
        // Without a given token, the store's current one for the key is used; a given token for
        // another key makes check throw.
        val cacheToken = token ?: FileUtil.cacheTokenStore.snapshot(key)
        check(cacheToken.key == key)
        // 令牌未失效时才读取、合并并回写缓存；否则返回 null
        FileUtil.cacheTokenStore.runIfCurrent(cacheToken) {
            FileUtil.timeShareMutex.withLock {
                // Memory is read first, then the encrypted file; a missing, unreadable or
                // undecodable file counts as no existing data.
                val existing = FileUtil.timeShareCache[key] ?: if (FileUtil.database.appState.isAvailable()) {
                    runCatching {
                        FileUtil.readEncryptedText(key)?.let { JsonConfig.json.decodeFromString(TimeShareSnapshotResponse.serializer(), it) }
                    }.getOrNull()
                } else {
                    null
                }
                // With trim, stored history is trimmed before merging and the merger decides;
                // otherwise the filled snapshot is wrapped as the decision.
                val decision = if (trim) {
                    HistoryMerger.mergeTimeShare(existing?.let { HistoryFilter.trimTimeShare(it) }, response)
                } else {
                    SnapshotCacheDecision(HistoryMerger.fillTimeShare(existing, response))
                }
                val payload = decision.value
                FileUtil.timeShareCache.put(key, payload)
                if (FileUtil.database.appState.isAvailable()) {
                    FileUtil.writeEncryptedText(key, JsonConfig.json.encodeToString(TimeShareSnapshotResponse.serializer(), payload))
                }
                result = decision
            }
        }
        return result
    }
}
