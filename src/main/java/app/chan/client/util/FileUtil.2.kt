package app.chan.client.util

import dzx.chan.client.api.data.FavoriteListResponse
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.api.data.SecuritiesResponse
import chan.client.api.trimKline
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object FileUtil {
    private val tokenStore = DeltaTokenStore()

    // ── 自选列表 ──
    private val favoriteListMutex = Mutex()
    private val favoriteListCache = HashMap<String, FavoriteListResponse>()

    suspend fun loadFavoriteList(account: String): FavoriteListResponse? = favoriteListMutex.withLock {
        // 已缓存则直接返回
        favoriteListCache[account]?.let { return@withLock it }

        if (!database.fileStorage().isAvailable()) return@withLock null
        val filePath = "{account}/favorites.json".replace("{account}", account)
        val result = try {
            readFavoriteList(filePath)?.let {
                JsonConfig.json.decodeFromString<FavoriteListResponse>(it)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Bad data is deleted so the next load does not fail on the same file.
            database.fileStorage().deleteDirectoryInternal(filePath)
            null
        }
        // Only successful reads are cached, so a missing file is retried on the next call.
        if (result != null) {
            favoriteListCache[account] = result
        }
        result
    }

    // ── K 线 ──
    // 用 key 锁串行同 path 的 load，防止两个协程同时从磁盘读到同一文件：
    // 第一个读完放缓存，第二个等第一个释放再读只命中缓存。
    // token 读放 key 锁内。
    private val klineMutex = Mutex()

    suspend fun loadKline(
        market: String, symbol: String, period: String, adjust: String,
        count: Int? = null,
    ): KlineResponse? {
        val path = buildKlinePath(market, symbol, period, adjust, count = count)
        // The per-path key lock serializes loads of one path, so a second caller waits and then
        // hits the cache instead of reading the same file again.
        return tokenStore.withKeyLock(path) {
            val token = tokenStore.snapshot(path).version()
            // Different paths run concurrently under different key locks, so the shared map still
            // needs klineMutex.
            val cached = klineMutex.withLock { klineCache[path] }
            if (cached != null) {
                // Each return is trimmed and stamped with the token read under this lock; the
                // cache keeps the untrimmed result.
                return@withKeyLock cached.trimKline().copy(cachedAt = token)
            }

            // 缓存 miss，读磁盘
            if (!database.fileStorage().isAvailable()) {
                return@withKeyLock null
            }
            val result = try {
                readFavoriteList(path)?.let { JsonConfig.json.decodeFromString<KlineResponse>(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                database.fileStorage().deleteDirectoryInternal(path)
                null
            }
            if (result == null) {
                return@withKeyLock null
            }
            klineMutex.withLock { klineCache[path] = result }
            result.trimKline().copy(cachedAt = token)
        }
    }

    // ── 证券列表 ──

    suspend fun loadSecurities(): SecuritiesResponse? {
        securities?.let { return it }
        if (!database.fileStorage().isAvailable()) return null
        val filePath = "cache/securities.json"
        val result = try {
            readFavoriteList(filePath)?.let { JsonConfig.json.decodeFromString<SecuritiesResponse>(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            database.fileStorage().deleteDirectoryInternal(filePath)
            null
        }
        if (result != null) {
            securities = result
        }
        return result
    }
}
