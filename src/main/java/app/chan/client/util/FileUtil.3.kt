package app.chan.client.util

import dzx.chan.client.api.data.FavoriteListResponse
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import dzx.chan.client.api.data.TradingCalendarResponse
import chan.client.api.trimTimeShare
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

object FileUtil {
    suspend fun loadSnapshot(symbol: String, suffix: String): TimeShareSnapshotResponse? =
        withContext(Dispatchers.IO) {
            val cacheKey = buildTimeShareCachePath(symbol, suffix)
            getCacheTokenStore().withKeyLock(cacheKey) {
                getTimeShareMutex().withLock {
                    var cached = timeShareCache[cacheKey]
                    if (cached != null) {
                        if (cached.isCacheCompatible()) {
                            // The cache keeps the untrimmed snapshot, and only the returned value
                            // is trimmed.
                            return@withLock trimTimeShare(cached)
                        }
                        // An incompatible in-memory entry is dropped, and the file is read again
                        // below.
                        timeShareCache.remove(cacheKey)
                    }
                    if (!getDatabase().fileStorage.isAvailable()) return@withLock null
                    cached = try {
                        readFavoriteList(cacheKey)?.let {
                            JsonConfig.json.decodeFromString<TimeShareSnapshotResponse>(it)
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the broad catch below cannot swallow
                        // coroutine cancellation.
                        throw e
                    } catch (e: Exception) {
                        // 缓存文件损坏时删除
                        getDatabase().fileStorage.deleteDirectoryInternal(cacheKey)
                        null
                    }
                    // 格式不兼容的旧缓存直接丢弃
                    if (cached != null && !cached.isCacheCompatible()) {
                        getDatabase().fileStorage.deleteDirectoryInternal(cacheKey)
                        return@withLock null
                    }
                    if (cached != null) timeShareCache[cacheKey] = cached
                    cached?.let { trimTimeShare(it) }
                }
            }
        }

    suspend fun loadCalendar(index: Int): TradingCalendarResponse? = withContext(Dispatchers.IO) {
        // This path takes no lock, so concurrent callers may each read and decode the file.
        tradingCalendarCache[index]?.let { return@withContext it }
        if (!getDatabase().fileStorage.isAvailable()) return@withContext null
        val calendar = try {
            // Every index reads the same file and is cached under its own key.
            readFavoriteList("cache/calendar.json")?.let {
                JsonConfig.json.decodeFromString<TradingCalendarResponse>(it)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than treated as a corrupt file.
            throw e
        } catch (e: Exception) {
            getDatabase().fileStorage.deleteDirectoryInternal("cache/calendar.json")
            null
        }
        calendar?.let { tradingCalendarCache[index] = it }
        calendar
    }

    suspend fun saveFavorites(favorites: FavoriteListResponse) {
        withContext(Dispatchers.IO) {
            getFavoriteListMutex().withLock {
                val account = favorites.account
                // 已缓存更新的修订版本时不覆盖
                val previous = getFavoriteListCache()[account]
                // Only a strictly newer cached revision blocks the write, so an equal revision
                // overwrites.
                if (previous != null && previous.revision > favorites.revision) {
                    return@withLock
                }
                // The memory cache is updated even when file storage is unavailable.
                getFavoriteListCache()[account] = favorites
                if (!getDatabase().fileStorage.isAvailable()) return@withLock
                val path = "{account}/favorites.json".replace("{account}", account)
                writeTimeShare(path, JsonConfig.json.encodeToString(favorites))
            }
        }
    }
}
