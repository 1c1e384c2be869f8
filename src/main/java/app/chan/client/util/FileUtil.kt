package app.chan.client.util

import kotlinx.coroutines.sync.withLock

/**
 * 行情缓存管理：K 线、分时、证券列表、交易日历与自选列表的内存缓存及本地缓存文件。
 */
object FileUtil {
    private object TimeShareCacheEvictor {
        suspend fun runSuspend(symbol: String) {
            cacheTokenStore.incrementAndRun(symbol) {
                timeShareMutex.withLock { timeShareCache.remove(symbol) }
                // The local cache is cleared after the mutex is released.
                clearLocalCache(symbol)
            }
        }
    }

    private object KlineCacheClearer {
        suspend fun runSuspend(symbols: List<String>) {
            for (symbol in symbols) {
                cacheTokenStore.incrementAndRun(symbol) {
                    klineMutex.withLock { klineCache.remove(symbol) }
                    clearLocalCache(symbol)
                }
            }
        }
    }

    private object CacheWarmer {
        suspend fun runSuspend(symbol: String) : Boolean {
            favoriteListMutex.withLock { favoriteListCache.clear() }
            securities = null
            tradingCalendarCache.clear()
            klineMutex.withLock { klineCache.clear() }
            timeShareMutex.withLock { timeShareCache.clear() }
            // Memory caches are already empty by this point, so an unavailable store still leaves
            // them cleared while returning false.
            if (!database.fileStorage.isAvailable()) return false
            return try {
                // listOf runs every delete before all(), so one failed delete doesn't skip the
                // rest. The symbol fills {account}, e.g. "u1" gives "u1/favorites.json".
                listOf(
                    database.fileStorage.deleteDirectory("cache/kline/"),
                    database.fileStorage.deleteDirectory("cache/timeshare/"),
                    database.fileStorage.deleteDirectoryInternal("cache/securities.json"),
                    database.fileStorage.deleteDirectoryInternal("cache/calendar.json"),
                    database.fileStorage.deleteDirectoryInternal("{account}/favorites.json".replace("{account}", symbol)),
                ).all { it }
            } catch (_: Throwable) {
                // Any exception from a delete is returned as false.
                false
            }
        }
    }
}
