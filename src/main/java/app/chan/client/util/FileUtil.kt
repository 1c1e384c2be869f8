/*
 * Keeps market data and account data in two layers: in-memory maps, and AES-encrypted JSON files
 * written through database.appState. Writers such as writeKline and writeTimeShare run on the IO
 * dispatcher and take the Mutex for their kind of data. They can compare the incoming data with
 * the file copy, then check a GenerationKey from cacheTokenStore before writing the file and then
 * the memory map. The FileUtil readers try the file before memory, while the nested loader objects
 * try memory first and cache what they decode. The nested clearers and the warmer drop memory
 * entries and delete files, and every map that has a Mutex is touched only while that Mutex is
 * held.
 */
package app.chan.client.util

import app.chan.client.AppDispatchers
import app.chan.client.Platform
import chan.client.api.HistoryFilter
import chan.client.api.KlineRecordLimits
import chan.client.api.SnapshotCacheDecision
import dzx.chan.client.api.data.FavoriteListResponse
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.api.data.SecuritiesResponse
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import dzx.chan.client.api.data.TradingCalendarResponse
import dzx.chan.client.crypto.AesCipher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import chan.client.api.HistoryMerger
import dzx.chan.client.api.data.orEmpty

object FileUtil {
    /**
     * Resolved from SessionStore.host on every access, so each call uses whatever host is current
     * at that moment.
     */
    val database: Platform get() = SessionStore.host
    /**
     * Only a name handed to AesCipher.defaultKey; the same name is used to encrypt and to decrypt,
     * so both sides derive the same key.
     */
    private const val securityKey = "cache.secret.key"

    /**
     * Keyed by account; a plain map, so it is read or changed only while favoriteListMutex is
     * held.
     */
    private val favoriteListCache = mutableMapOf<String, FavoriteListResponse>()
    private val favoriteListMutex = Mutex()
    /**
     * Single cached securities list, shared by readSecurities, writeSecurities,
     * CacheLoader.loadSecurities and cacheSecurities, with no lock of its own.
     */
    private var securities: SecuritiesResponse? = null
    /**
     * Keyed by the year or index the caller passes; a concurrent map, so it is used without a
     * Mutex.
     */
    internal val tradingCalendarCache: MutableMap<Int, TradingCalendarResponse> = ConcurrentHashMap()
    /**
     * Keyed by K-line cache paths and sized with PageSizes.defaultPageSize; every access goes
     * through klineMutex.
     */
    private val klineCache = LruCache<String, KlineResponse>(PageSizes.defaultPageSize)
    private val klineMutex = Mutex()
    /**
     * Generation tokens keyed by cache path. Writers check a GenerationKey taken earlier against
     * it and return the memory copy instead of writing when the token is no longer current.
     */
    internal val cacheTokenStore = KeyedMutex()
    /**
     * Keyed by buildTimeShareCachePath paths and guarded by timeShareMutex.
     */
    internal val timeShareCache = mutableMapOf<String, TimeShareSnapshotResponse>()
    internal val timeShareMutex = Mutex()

    internal suspend fun writeEncryptedText(
        path: String,
        text: String,
    ) {
        val secretKey = AesCipher.defaultKey(securityKey)
        // If encryption yields null, nothing is written and the existing file stays as it was.
        val encryptedText = AesCipher.encrypt(text, secretKey) ?: return
        database.appState.writeText(path, encryptedText)
    }

    internal suspend fun readEncryptedText(path: String): String? {
        // A missing file gives null before any key is derived.
        val raw = database.appState.readText(path) ?: return null
        val key = AesCipher.defaultKey(securityKey)
        // 解密失败时按原文返回
        return AesCipher.decrypt(raw, key) ?: raw
    }

    /**
     * Forwards to KlineCache.buildCachePath with adjustment placed before frequency there. The
     * limit becomes a suffix through KlineRecordLimits, so the same symbol cached with different
     * limits or history suffixes lands in different files.
     */
    fun buildKlinePath(
        securityType: String,
        frequency: String,
        adjustment: String,
        symbol: String,
        suffix: String = HistoryFilter.historySuffix(),
        limit: Int? = KlineRecordLimits.resolveDefaultMaxRecords(),
    ): String = KlineCache.buildCachePath(securityType, adjustment, frequency, symbol, KlineRecordLimits.toLimitSuffix(limit), suffix)

    /**
     * Stores a K-line series under the path built from its own adjustment, frequency and code plus
     * maxRecords and accessSuffix, and returns what ended up cached. When storage is unavailable,
     * the series comes back unchanged and neither the file nor memory is touched. Otherwise the
     * series is merged with the file copy (only read when checkHistoryRegression is set),
     * normalized to maxRecords, reconciled with the input and written.
     */
    internal suspend fun writeKline(
        securityTypeName: String,
        kline: KlineResponse,
        accessSuffix: String = HistoryFilter.historySuffix(),
        cacheToken: GenerationKey? = null,
        checkHistoryRegression: Boolean = false,
        baseline: KlineResponse? = null,
        maxRecords: Int? = KlineRecordLimits.resolveDefaultMaxRecords(),
    ): SnapshotCacheDecision<KlineResponse> {
        return withContext(AppDispatchers.ioDispatcher) {
            val path = KlineCache.buildCachePath(securityTypeName, kline.adjustmentType, kline.freq, kline.code, KlineRecordLimits.toLimitSuffix(maxRecords), accessSuffix)

            suspend fun writeQuoteValue(target: KlineResponse): SnapshotCacheDecision<KlineResponse> {
                if (!database.appState.isAvailable()) return SnapshotCacheDecision(target)
                return klineMutex.withLock {
                    // A superseded token returns the in-memory copy. With no copy in memory, the
                    // write still goes ahead.
                    if (cacheToken != null && !cacheTokenStore.isCurrent(cacheToken)) {
                        klineCache.get(path)?.let { return@withLock SnapshotCacheDecision(it) }
                    }

                    // Stays null unless checkHistoryRegression is set; in that case a missing file
                    // becomes KlineResponse.empty(), so the comparisons below get a value.
                    var latestCached: KlineResponse? = null
                    if (checkHistoryRegression) {
                        latestCached = readEncryptedText(path)?.let { JsonConfig.json.decodeFromString(KlineResponse.serializer(), it) } ?: KlineResponse.empty()
                        if (KlineCache.isStale(latestCached, target, securityTypeName)) {
                            // An incoming series that is older than the cached one is dropped. The
                            // cached copy is returned and nothing is written.
                            latestCached?.let { return@withLock SnapshotCacheDecision(it) }
                        }
                    }
                    // Minutes the base has but the incoming series lacks are reported; the merge
                    // below still keeps them.
                    val regression = KlineCache.shouldSkipRegression(latestCached, target, baseline, securityTypeName)

                    // maxRecords is applied in normalize to the merged series, before reconcile
                    // compares the result with the input.
                    val merged = KlineCache.mergeMarketSessions(latestCached, target, securityTypeName)
                    val normalized = KlineCache.normalize(merged.orEmpty(), accessSuffix, limit = maxRecords)
                    val writeTarget = KlineCache.reconcile(normalized, target, securityTypeName).orEmpty()

                    // Second token check, made after the merge work, so an invalidation that
                    // arrived in the meantime still wins when a memory copy exists; with no memory
                    // copy the write proceeds.
                    if (cacheToken != null && !cacheTokenStore.commitIfCurrent(cacheToken.key, cacheToken.generation)) {
                        klineCache.get(path)?.let { return@withLock SnapshotCacheDecision(it) }
                    }

                    // The memory copy is updated even when writeEncryptedText skips the file
                    // because encryption returned null.
                    writeEncryptedText(path, JsonConfig.json.encodeToString(KlineResponse.serializer(), writeTarget))
                    klineCache.put(path, writeTarget)
                    // Only this path carries the regression result; the early returns above report
                    // the cached value alone.
                    SnapshotCacheDecision(writeTarget, regression)
                }
            }

            writeQuoteValue(kline)
        }
    }

    /**
     * Tries the decrypted file first and falls back to the in-memory copy only when the file is
     * missing. A file that fails to decode throws instead of falling back.
     */
    suspend fun readKline(
        securityTypeName: String,
        klineFreqCode: String,
        adjustmentTypeCode: String,
        code: String,
        maxRecords: Int? = KlineRecordLimits.resolveDefaultMaxRecords(),
    ): KlineResponse? {
        return withContext(AppDispatchers.ioDispatcher) {
            // Uses the default history suffix, so series written with another accessSuffix are not
            // found here.
            val path = buildKlinePath(securityTypeName, klineFreqCode, adjustmentTypeCode, code, limit = maxRecords)
            readEncryptedText(path)?.let { JsonConfig.json.decodeFromString(KlineResponse.serializer(), it) }
                ?: klineMutex.withLock { klineCache.get(path) }
        }
    }

    fun buildTimeShareCachePath(
        securityType: String,
        symbol: String,
        suffix: String = HistoryFilter.historySuffix(),
    ): String {
        // Example: symbol 600000.SH with type Stock gives
        // cache/timeshare/sh/stock/600000<suffix>.json. With no dot, both substring calls return
        // the whole symbol, so it serves as the exchange (lowercased) and as the name.
        val pureSymbol = symbol.substringBeforeLast('.')
        val exchange = symbol.substringAfterLast('.').lowercase()
        val normalizedType = securityType.lowercase()
        return "cache/timeshare/$exchange/$normalizedType/$pureSymbol$suffix.json"
    }

    /**
     * Same flow as writeKline for one time-share snapshot: storage check, token check, optional
     * comparison with the file copy, second token check, then the file and memory writes. No merge
     * happens; either the incoming snapshot or the file copy is kept whole.
     */
    internal suspend fun writeTimeShare(
        securityTypeName: String,
        response: TimeShareSnapshotResponse,
        accessSuffix: String = HistoryFilter.historySuffix(),
        cacheToken: GenerationKey? = null,
        checkHistoryRegression: Boolean = false,
    ): SnapshotCacheDecision<TimeShareSnapshotResponse> {
        return withContext(AppDispatchers.ioDispatcher) {
            val path = buildTimeShareCachePath(securityTypeName, response.code, accessSuffix)
            // Returns before taking the lock, so an unavailable store leaves both the file and
            // memory untouched.
            if (!database.appState.isAvailable()) return@withContext SnapshotCacheDecision(response)
            timeShareMutex.withLock {
                if (cacheToken != null && !cacheTokenStore.isCurrent(cacheToken)) {
                    timeShareCache[path]?.let { return@withLock SnapshotCacheDecision(it) }
                }

                // Without checkHistoryRegression no file is read, current stays null and the
                // incoming snapshot is written.
                val current =
                    if (checkHistoryRegression) {
                        readEncryptedText(path)?.let { JsonConfig.json.decodeFromString(TimeShareSnapshotResponse.serializer(), it) }
                    } else {
                        null
                    }
                val isSameSession = current?.let {
                    it.code == response.code &&
                        it.tradeDate == response.tradeDate
                } ?: false
                // It counts as stale only for the same code and trade date with the incoming
                // snapshot taken strictly earlier.
                val stale = current != null &&
                    isSameSession &&
                    response.asOf < current.asOf
                // Example: a file copy whose asOf is later than the incoming one, with the same
                // code and date, is kept and rewritten. With a different trade date the incoming
                // snapshot is kept even if it was taken earlier.
                val target = current?.takeIf { stale } ?: response

                // Checked again after the comparison, as in writeKline; without a memory copy the
                // write still goes ahead.
                if (cacheToken != null && !cacheTokenStore.commitIfCurrent(cacheToken.key, cacheToken.generation)) {
                    timeShareCache[path]?.let { return@withLock SnapshotCacheDecision(it) }
                }

                writeEncryptedText(path, JsonConfig.json.encodeToString(TimeShareSnapshotResponse.serializer(), target))
                timeShareCache[path] = target
                SnapshotCacheDecision(target)
            }
        }
    }

    /**
     * Reads the default-suffix path, file first, using memory only when the file is absent.
     */
    suspend fun readTimeShare(
        securityTypeName: String,
        code: String,
    ): TimeShareSnapshotResponse? {
        return withContext(AppDispatchers.ioDispatcher) {
            val path = buildTimeShareCachePath(securityTypeName, code)
            readEncryptedText(path)?.let { JsonConfig.json.decodeFromString(TimeShareSnapshotResponse.serializer(), it) }
                ?: timeShareMutex.withLock { timeShareCache[path] }
        }
    }

    /**
     * Token for the exact path writeKline builds from the same parts, so writeKline's isCurrent
     * and commitIfCurrent checks compare generations of the same key.
     */
    fun getKlineCacheToken(
        securityType: String,
        frequency: String,
        adjustment: String,
        symbol: String,
        suffix: String,
        limit: Int?,
    ): GenerationKey {
        val path = buildKlinePath(securityType, frequency, adjustment, symbol, suffix, limit)
        return cacheTokenStore.snapshot(path)
    }

    fun getTimeShareCacheToken(
        securityType: String,
        symbol: String,
        suffix: String = HistoryFilter.historySuffix(),
    ): GenerationKey {
        val path = buildTimeShareCachePath(securityType, symbol, suffix)
        return cacheTokenStore.snapshot(path)
    }

    fun isCacheValid(token: GenerationKey): Boolean = cacheTokenStore.isCurrent(token)

    /**
     * Removes every path KlineCache.buildCachePaths returns for the type, frequency and code under
     * the current history suffix. Files go first, so if clearQuoteCache throws, the memory entries
     * stay.
     */
    suspend fun clearKlineCache(
        type: String,
        freq: String,
        code: String,
        maxRecords: Int?,
    ) {
        val paths =
            KlineCache.buildCachePaths(
                type,
                freq,
                code,
                KlineRecordLimits.toLimitSuffix(maxRecords),
                HistoryFilter.historySuffix(),
            )
        withContext(AppDispatchers.ioDispatcher) {
            paths.forEach { clearQuoteCache(it) }
            klineMutex.withLock { paths.forEach { klineCache.remove(it) } }
        }
    }

    suspend fun clearTimeShareCache(
        type: String,
        code: String,
    ) {
        val path = buildTimeShareCachePath(type, code)
        withContext(AppDispatchers.ioDispatcher) {
            if (!database.appState.isAvailable()) return@withContext
            database.appState.deleteDirectoryInternal(path)
            timeShareMutex.withLock { timeShareCache.remove(path) }
        }
    }

    /**
     * Throws only when the delete reports failure and the file can still be read; a failed delete
     * of a file that is already gone is accepted.
     */
    private suspend fun clearQuoteCache(directoryPath: String) {
        if (!database.appState.isAvailable()) return
        val deleted = database.appState.deleteDirectoryInternal(directoryPath)
        if (!deleted && database.appState.readText(directoryPath) != null) {
            throw IllegalStateException("无法清理当前行情缓存")
        }
    }

    /**
     * Memory first, then the account's file. The JSON is decoded on the default dispatcher while
     * favoriteListMutex is still held, so callers for any account wait until it finishes.
     */
    suspend fun readFavoriteList(account: String): FavoriteListResponse? =
        withContext(AppDispatchers.ioDispatcher) {
            favoriteListMutex.withLock {
                favoriteListCache[account] ?: run {
                    val path = "favoriteList-$account.json"
                    // Returning from withContext also leaves withLock, which releases the mutex. A
                    // missing file is not cached, so it is read again on the next call.
                    val jsonText = readEncryptedText(path) ?: return@withContext null
                    withContext(AppDispatchers.defaultDispatcher) {
                        val value = JsonConfig.json.decodeFromString(FavoriteListResponse.serializer(), jsonText)
                        favoriteListCache[account] = value
                        value
                    }
                }
            }
        }

    suspend fun writeFavoriteList(favoriteList: FavoriteListResponse) =
        withContext(AppDispatchers.ioDispatcher) {
            favoriteListMutex.withLock {
                // Memory is set before the file, so the new list is visible even if encryption
                // returns null and no file is written.
                favoriteListCache[favoriteList.account] = favoriteList
                val path = "favoriteList-${favoriteList.account}.json"
                writeEncryptedText(path, JsonConfig.json.encodeToString(FavoriteListResponse.serializer(), favoriteList))
            }
        }

    /**
     * Memory first, then securities.json, decoded on the default dispatcher and kept in memory; a
     * missing file leaves the field null.
     */
    suspend fun readSecurities(): SecuritiesResponse? =
        withContext(AppDispatchers.ioDispatcher) {
            securities ?: run {
                val jsonText = readEncryptedText("securities.json") ?: return@withContext null
                withContext(AppDispatchers.defaultDispatcher) {
                    JsonConfig.json.decodeFromString(SecuritiesResponse.serializer(), jsonText).also {
                        securities = it
                    }
                }
            }
        }

    suspend fun writeSecurities(securities: SecuritiesResponse) =
        withContext(AppDispatchers.ioDispatcher) {
            // Qualified with FileUtil because the parameter shadows the field.
            FileUtil.securities = securities
            writeEncryptedText("securities.json", JsonConfig.json.encodeToString(SecuritiesResponse.serializer(), securities))
        }

    suspend fun readTradingCalendar(year: Int): TradingCalendarResponse? =
        withContext(AppDispatchers.ioDispatcher) {
            // Only successful reads are cached; a missing year is looked up on disk again on each
            // call.
            tradingCalendarCache[year] ?: run {
                val path = "tradingCalendar-$year.json"
                readEncryptedText(path)
                    ?.let { JsonConfig.json.decodeFromString(TradingCalendarResponse.serializer(), it) }
                    ?.also {
                        tradingCalendarCache[year] = it
                    }
            }
        }

    suspend fun writeTradingCalendar(tradingCalendar: TradingCalendarResponse) =
        withContext(AppDispatchers.ioDispatcher) {
            tradingCalendarCache[tradingCalendar.year] = tradingCalendar
            val path = "tradingCalendar-${tradingCalendar.year}.json"
            writeEncryptedText(path, JsonConfig.json.encodeToString(TradingCalendarResponse.serializer(), tradingCalendar))
        }

    /**
     * Returns true if any of three things was cleared: the account's favorite list (in memory or
     * on disk), the securities list, or the cache directory. The K-line memory cache is emptied
     * every time but does not count, and the time-share and calendar maps are not touched.
     */
    suspend fun clearLocalCache(account: String): Boolean =
        withContext(AppDispatchers.ioDispatcher) {
            var clearedAny = false
            favoriteListMutex.withLock {
                // The delete runs even when only the memory entry exists, and its result is
                // ignored, so clearedAny becomes true either way.
                if (favoriteListCache.containsKey(account) || database.appState.existsInternal("favoriteList-$account.json")) {
                    database.appState.deleteDirectoryInternal("favoriteList-$account.json")
                    favoriteListCache.remove(account)
                    clearedAny = true
                }
            }
            if (securities != null || database.appState.existsInternal("securities.json")) {
                database.appState.deleteDirectoryInternal("securities.json")
                securities = null
                clearedAny = true
            }
            klineMutex.withLock { klineCache.clear() }
            // deleteDirectory's result decides clearedAny; when storage is unavailable the
            // directory is left in place and this part counts as not cleared.
            if (database.appState.isAvailable() && database.appState.deleteDirectory("cache")) {
                clearedAny = true
            }
            clearedAny
        }

/**
 * 行情缓存管理：K 线、分时、证券列表、交易日历与自选列表的内存缓存及本地缓存文件。
 */
    private object TimeShareCacheEvictor {
        /**
         * Removes the time-share entry stored under exactly this string, then passes the same
         * string to clearLocalCache as the account. That call also drops securities, all K-line
         * memory entries and the cache directory.
         */
        suspend fun runSuspend(symbol: String) {
            cacheTokenStore.incrementAndRun(symbol) {
                timeShareMutex.withLock { timeShareCache.remove(symbol) }
                clearLocalCache(symbol)
            }
        }
    }

    private object KlineCacheClearer {
        /**
         * Each symbol gets its own incrementAndRun step. clearLocalCache empties the whole K-line
         * memory cache and the cache directory, so later iterations repeat that part for the next
         * name.
         */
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
        /**
         * Clears every in-memory map first, so memory is empty even when storage is unavailable
         * and false is returned. All five deletions run while listOf is built, so each is
         * attempted unless one throws. The result is true only if all five succeed, and any throw
         * gives false.
         */
        suspend fun runSuspend(symbol: String) : Boolean {
            favoriteListMutex.withLock { favoriteListCache.clear() }
            securities = null
            tradingCalendarCache.clear()
            klineMutex.withLock { klineCache.clear() }
            timeShareMutex.withLock { timeShareCache.clear() }
            if (!database.appState.isAvailable()) return false
            return try {
                listOf(
                    database.appState.deleteDirectory("cache/kline/"),
                    database.appState.deleteDirectory("cache/timeshare/"),
                    database.appState.deleteDirectoryInternal("cache/securities.json"),
                    database.appState.deleteDirectoryInternal("cache/calendar.json"),
                    database.appState.deleteDirectoryInternal("{account}/favorites.json".replace("{account}", symbol)),
                ).all { it }
            } catch (_: Throwable) {
                false
            }
        }
    }

/**
 * Read-through loaders that check memory first. On a miss they decode the encrypted file and cache
 * it; a file that fails to read or decode is deleted, while cancellation is rethrown.
 */
private object CacheLoader {
    private val tokenStore = KeyedMutex()

    // ── 自选列表 ──
    private val favoriteListMutex = Mutex()
    private val favoriteListCache = HashMap<String, FavoriteListResponse>()

    /**
     * Uses FileUtil's favorite-list mutex and map, so it shares entries with readFavoriteList even
     * though it reads a different file name.
     */
    suspend fun loadFavoriteList(account: String): FavoriteListResponse? = FileUtil.favoriteListMutex.withLock {
        // 已缓存则直接返回
        FileUtil.favoriteListCache[account]?.let { return@withLock it }

        if (!database.appState.isAvailable()) return@withLock null
        val filePath = "{account}/favorites.json".replace("{account}", account)
        val result = try {
            readEncryptedText(filePath)?.let {
                JsonConfig.json.decodeFromString<FavoriteListResponse>(it)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            database.appState.deleteDirectoryInternal(filePath)
            null
        }
        if (result != null) {
            FileUtil.favoriteListCache[account] = result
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
        // count is passed as the limit unchanged, so a null count does not pick up the resolved
        // default that buildKlinePath would otherwise use.
        val path = buildKlinePath(market, period, adjust, symbol, limit = count)
        return tokenStore.withKeyLock(path) {
            val token = tokenStore.snapshot(path).generation
            val cached = FileUtil.klineMutex.withLock { klineCache.get(path) }
            if (cached != null) {
                // Memory stores the decoded series; callers get trimKline's result, copied with
                // the generation attached.
                return@withKeyLock HistoryFilter.trimKline(cached).copy(localCacheGeneration = token)
            }

            // 缓存 miss，读磁盘
            if (!database.appState.isAvailable()) {
                return@withKeyLock null
            }
            val result = try {
                readEncryptedText(path)?.let { JsonConfig.json.decodeFromString<KlineResponse>(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                database.appState.deleteDirectoryInternal(path)
                null
            }
            if (result == null) {
                return@withKeyLock null
            }
            // The full decoded series goes into memory; trimming applies only to what is returned.
            FileUtil.klineMutex.withLock { klineCache.put(path, result) }
            HistoryFilter.trimKline(result).copy(localCacheGeneration = token)
        }
    }

    // ── 证券列表 ──

    suspend fun loadSecurities(): SecuritiesResponse? {
        // Shares the field with readSecurities but reads cache/securities.json rather than
        // securities.json, and it runs on the caller's dispatcher.
        securities?.let { return it }
        if (!database.appState.isAvailable()) return null
        val filePath = "cache/securities.json"
        val result = try {
            readEncryptedText(filePath)?.let { JsonConfig.json.decodeFromString<SecuritiesResponse>(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            database.appState.deleteDirectoryInternal(filePath)
            null
        }
        if (result != null) {
            securities = result
        }
        return result
    }
}

private object SnapshotCalendarStore {
    /**
     * Takes the per-path key lock and then timeShareMutex, in that order. The disk read happens
     * while timeShareMutex is held, so writeTimeShare waits for it.
     */
    suspend fun loadSnapshot(securityType: String, symbol: String, suffix: String): TimeShareSnapshotResponse? =
        withContext(Dispatchers.IO) {
            val cacheKey = buildTimeShareCachePath(securityType, symbol, suffix)
            cacheTokenStore.withKeyLock(cacheKey) {
                timeShareMutex.withLock {
                    var cached = timeShareCache[cacheKey]
                    if (cached != null) {
                        // An incompatible memory entry is dropped and the file is tried instead.
                        if (cached.isCacheCompatible()) {
                            return@withLock HistoryFilter.trimTimeShare(cached)
                        }
                        timeShareCache.remove(cacheKey)
                    }
                    if (!database.appState.isAvailable()) return@withLock null
                    cached = try {
                        readEncryptedText(cacheKey)?.let {
                            JsonConfig.json.decodeFromString<TimeShareSnapshotResponse>(it)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // 缓存文件损坏时删除
                        database.appState.deleteDirectoryInternal(cacheKey)
                        null
                    }
                    // 格式不兼容的旧缓存直接丢弃
                    if (cached != null && !cached.isCacheCompatible()) {
                        database.appState.deleteDirectoryInternal(cacheKey)
                        return@withLock null
                    }
                    // Only compatible snapshots reach memory; memory stores the decoded snapshot
                    // and the caller gets trimTimeShare's result.
                    if (cached != null) timeShareCache[cacheKey] = cached
                    cached?.let { HistoryFilter.trimTimeShare(it) }
                }
            }
        }

    /**
     * The index only picks the memory slot; every miss reads the one file cache/calendar.json and
     * caches it under the requested index.
     */
    suspend fun loadCalendar(index: Int): TradingCalendarResponse? = withContext(Dispatchers.IO) {
        tradingCalendarCache[index]?.let { return@withContext it }
        if (!database.appState.isAvailable()) return@withContext null
        val calendar = try {
            readEncryptedText("cache/calendar.json")?.let {
                JsonConfig.json.decodeFromString<TradingCalendarResponse>(it)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            database.appState.deleteDirectoryInternal("cache/calendar.json")
            null
        }
        calendar?.let { tradingCalendarCache[index] = it }
        calendar
    }

    /**
     * Example: with cached revision 5, an incoming revision 4 is skipped and an incoming 5 or 6
     * replaces it. Memory is updated before the storage check, so an unavailable store still keeps
     * the new list in memory.
     */
    suspend fun saveFavorites(favorites: FavoriteListResponse) {
        withContext(Dispatchers.IO) {
            favoriteListMutex.withLock {
                val account = favorites.account
                // 已缓存更新的修订版本时不覆盖
                val previous = favoriteListCache[account]
                if (previous != null && previous.revision > favorites.revision) {
                    return@withLock
                }
                favoriteListCache[account] = favorites
                if (!database.appState.isAvailable()) return@withLock
                val path = "{account}/favorites.json".replace("{account}", account)
                writeEncryptedText(path, JsonConfig.json.encodeToString(favorites))
            }
        }
    }
}

private object KlineCacheUpdater {
/**
 * Merges a freshly fetched series with the cached or fallback one, then stores the result in
 * memory and, when storage is available, in the file. Returns null unless runIfCurrent runs the
 * block for the token; otherwise it returns the merge decision.
 */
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
    // A supplied GenerationKey must belong to the path built from fresh and these arguments;
    // otherwise check throws IllegalStateException before anything is read.
    check(token.key == key)

    var result: SnapshotCacheDecision<KlineResponse>? = null
    cacheTokenStore.runIfCurrent(token) {
        // Memory cache first, then the cache file when storage is available.
        val cached = if (useHistoryCache) {
            klineMutex.withLock { klineCache.get(key) }
                ?: if (database.appState.isAvailable()) {
                    // A file that fails to decode is not caught here, so the exception leaves this
                    // call.
                    readEncryptedText(key)
                        ?.let { JsonConfig.json.decodeFromString<KlineResponse>(it) }
                } else {
                    null
                }
        } else {
            null
        }

        // fallback is used only when neither memory nor the file had a copy, and only in the
        // useHistoryCache branch; without history caching, fresh is stored as it is.
        val base = cached ?: fallback
        val decision = if (useHistoryCache) {
            val trimmed = base?.let(HistoryFilter::trimKline)
            // The base is trimmed before merging, and historyCount is passed as the expected
            // minimum number of bars.
            HistoryMerger.mergeKline(
                cached = trimmed,
                fresh = fresh,
                expectedMinimumBars = historyCount,
            )
        } else {
            SnapshotCacheDecision(fresh)
        }
        val merged = decision.value

        // Memory is written before the file and regardless of storage availability.
        klineMutex.withLock { klineCache.put(key, merged) }
        if (database.appState.isAvailable()) {
            writeEncryptedText(
                key,
                JsonConfig.json.encodeToString(KlineResponse.serializer(), merged),
            )
        }
        result = decision
    }
    return result
}

/**
 * Sets the shared securities field and writes cache/securities.json, the path
 * CacheLoader.loadSecurities reads; there is no dispatcher switch or token check here.
 */
suspend fun cacheSecurities(securities: SecuritiesResponse) {
    FileUtil.securities = securities
    if (database.appState.isAvailable()) {
        writeEncryptedText(
            "cache/securities.json",
            JsonConfig.json.encodeToString(SecuritiesResponse.serializer(), securities),
        )
    }
}
}
}
