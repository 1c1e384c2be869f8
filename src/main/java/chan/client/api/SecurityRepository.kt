/*
 * Loads securities data for the client: the security list, trading calendars, K-line bars,
 * time-share snapshots and latest prices. The list and calendar calls first read a file cache and
 * otherwise post to the server with a 15-second limit. Every thrown error becomes a failed Result
 * with a user-facing message, and data is written back in a background coroutine. fetchKline and
 * fetchTimeShare merge server snapshots with what is held in memory or on disk. Around each
 * suspension they re-check the HistoryFilter permission key and the file cache token, so results
 * from a changed permission or a re-fetched cache are never returned. fetchLatestPrice reuses
 * fetchKline and keeps a 60-second in-memory memo in snapshotCache.
 */
package chan.client.api

import androidx.compose.runtime.Immutable
import app.chan.client.AppDispatchers
import app.chan.client.util.FileUtil
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import app.chan.client.util.aggregateByFreq
import app.chan.client.util.dedupeByDateTime
import app.chan.client.util.KlineCache
import app.chan.client.util.LogHolder
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.api.data.KlineSnapshotRequest
import dzx.chan.client.api.data.KlineSnapshotResponse
import dzx.chan.client.api.data.SecuritiesResponse
import dzx.chan.client.api.data.SecurityLatestPriceResponse
import dzx.chan.client.api.data.TimeShareSnapshotRequest
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import dzx.chan.client.api.data.TradingCalendarRequest
import dzx.chan.client.api.data.TradingCalendarResponse
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds

/**
 * 证券数据仓库
 */
@Immutable
class SecurityRepository {
    private val logger = LogHolder.logger(
        "SecurityRepository",
    )
    /**
     * Maps a cache key to the pair (fetch time in epoch ms, price), and only fetchLatestPrice uses
     * it. The key embeds the permission key and today's date, so a change in either misses.
     * Entries 60,000 ms or older are ignored on read and dropped on the next write.
     */
    private val snapshotCache = MutableStateFlow<Map<String, Pair<Long, SecurityLatestPriceResponse>>>(emptyMap())
    /**
     * 获取股票编码和名称列表
     * 1. 首先检查缓存，如果缓存存在且未过期，直接返回
     * 2. 如果缓存不存在或已过期，从网络获取
     * 3. 网络获取成功后，异步保存到缓存
     */
    suspend fun fetchSecurities(): Result<SecuritiesResponse> {
        // 1. 检查本地缓存
        val cachedData = FileUtil.readSecurities()
        // A cached list is used only when it exists and isExpired(updAt) is false; a missing or
        // stale cache falls through to the network.
        if (cachedData != null && !SecuritiesResponse.isExpired(cachedData.updAt)) {
            // 缓存存在且未过期，直接返回缓存数据
            return Result.success(cachedData)
        }

        // 2. 缓存不存在或已过期，从网络获取
        val httpClient = AuthHttpClient.getAuthedClient()
        // The outer Result holds what the try/catch caught around the call, and the inner Result
        // is whatever execute itself produced; they are flattened below.
        val response: Result<Result<SecuritiesResponse>> = try {
            Result.success(
                withTimeout(15_000L.milliseconds) {
                    // The same 15,000 ms is passed to the client call as well as withTimeout, so
                    // either limit can fire; both timeout types map to the same "请求超时!" failure.
                    HttpClientUtil.execute<SecuritiesResponse>(httpClient, "/security/list", true, HttpMethod.Post, null, 15_000L)
                },
            )
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            // Rethrown so that cancellation of the caller propagates instead of becoming a failed
            // Result; it must be caught before the Throwable branch, which would otherwise swallow
            // it.
            throw e
        } catch (e: IOException) {
            HttpClientUtil.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            HttpClientUtil.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(HttpClientUtil.toException(e, "系统忙，请稍后重试！"))
        }
        // On outer success the inner Result is returned unchanged; on outer failure the throwable
        // is turned into a failure via toException with "请求失败" as the fallback message.
        val result: Result<SecuritiesResponse> = response.getOrElse { throwable ->
            Result.failure(
                HttpClientUtil.toException(
                    throwable,
                    "请求失败",
                ),
            )
        }

        // 3. 网络获取成功后，异步保存到缓存
        result.getOrNull()?.let { data ->
            if (!data.items.isNullOrEmpty()) {
                // The write runs in a new scope on the IO dispatcher and is not awaited, so the
                // result returns before the file is written. A null or empty item list is never
                // cached, so the next call goes to the network again.
                CoroutineScope(AppDispatchers.ioDispatcher).launch {
                    FileUtil.writeSecurities(data)
                }
            }
        }

        return result
    }

    /**
     * 获取交易日历数据
     * 1. 首先检查缓存，如果缓存存在，直接返回
     * 2. 如果缓存不存在，从网络获取
     * 3. 网络获取成功后，异步保存到缓存
     */
    suspend fun fetchTradingCalendar(request: TradingCalendarRequest): Result<TradingCalendarResponse> {
        // 1. 检查本地缓存
        val cachedData = FileUtil.readTradingCalendar(request.year)

        // Calendar caches have no expiry check; one is used if it is for the requested year and
        // has at least one entry.
        if (cachedData != null && cachedData.year == request.year && cachedData.calendars.isNotEmpty()) {
            // 缓存存在，直接返回缓存数据
            return Result.success(cachedData)
        }

        // 2. 缓存不存在，从网络获取
        val httpClient = AuthHttpClient.getAuthedClient()
        val response: Result<Result<TradingCalendarResponse>> = try {
            Result.success(
                withTimeout(15_000L.milliseconds) {
                    HttpClientUtil.execute<TradingCalendarResponse>(httpClient, "/security/trading/calendar", true, HttpMethod.Post, request, 15_000L)
                },
            )
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            HttpClientUtil.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            HttpClientUtil.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(HttpClientUtil.toException(e, "系统忙，请稍后重试！"))
        }
        val result: Result<TradingCalendarResponse> = response.getOrElse { throwable ->
            Result.failure(
                HttpClientUtil.toException(
                    throwable,
                    "请求失败",
                ),
            )
        }

        // 3. 网络获取成功后，异步保存到缓存
        result.getOrNull()?.let { data ->
            if (data.calendars.isNotEmpty()) {
                // Written in the background, as with the security list; an empty calendar is not
                // saved.
                CoroutineScope(AppDispatchers.ioDispatcher).launch {
                    FileUtil.writeTradingCalendar(data)
                }
            }
        }

        return result
    }

    suspend fun fetchKline(
        activeResponse: KlineResponse?,
        request: KlineRequest,
        needKline: Boolean = false,
        writeToDisk: Boolean = true,
        forceRefresh: Boolean = false,
    ): Result<KlineResponse?> {
        // Captured before any suspension and compared after each await; if the permission key
        // changed meanwhile, the call is cancelled rather than returning data loaded under the old
        // permissions.
        val entitlementGeneration = HistoryFilter.cacheKey()
        val generation = HistoryFilter.historySuffix()
        val maxRecords = KlineRecordLimits.resolveDefaultMaxRecords(request.maxRecords)
        // A NONE frequency is treated as DAY for the cache token, the snapshot request and the
        // merge.
        val targetFreq = request.freq.takeUnless { it == KlineFreq.NONE } ?: KlineFreq.DAY
        val cacheToken = FileUtil.getKlineCacheToken(
            request.type.name,
            targetFreq.code,
            request.adjustmentType.code,
            request.code,
            generation,
            maxRecords,
        )
        // The in-memory response is filtered against the token's generation (and forceRefresh),
        // trimmed by HistoryFilter, then cut to the last maxRecords finalized bars.
        val currentMemory = KlineCache.filterByGeneration(activeResponse, cacheToken.generation, forceRefresh)
            ?.let(HistoryFilter::trimKline)
            ?.let { response ->
                val items = KlineRecordLimits.takeLastRecords(response.finalizedBars, maxRecords)
                // The identity check keeps the original object when takeLastRecords returned the
                // same list, avoiding a needless copy.
                response.takeIf { items === response.finalizedBars } ?: response.copy(finalizedBars = items)
            }
        // When no fresh fetch is demanded and memory is usable and not due for refresh on this
        // visit, it is returned without any network call.
        if (!needKline && currentMemory != null && !currentMemory.needsRefreshOnVisit()) return Result.success(currentMemory)
        val snapshotRequest = buildSnapshotRequest(currentMemory, request, targetFreq, maxRecords)
        val snapshotResult = KlineSnapshotRepository.fetch(
            request = snapshotRequest,
            bypassCache = forceRefresh,
            cacheVersion = cacheToken.generation,
        ) {
            KlineSnapshotFetch(snapshotRequest).fetch()
        }
        if (entitlementGeneration != HistoryFilter.cacheKey()) throw CancellationException("行情权限已变化")
        // If the file cache was re-fetched while this call was waiting, the snapshot may belong to
        // old cache state, so the call fails and asks for a re-check.
        if (!FileUtil.isCacheValid(cacheToken)) return Result.failure(IllegalStateException("行情缓存已被重取，请重新检查"))
        if (snapshotResult.isFailure) return Result.failure(snapshotResult.exceptionOrNull() ?: Exception("K 线快照加载失败"))
        // A successful but null snapshot returns the trimmed memory as it is, which may itself be
        // null.
        val snapshot = snapshotResult.getOrNull() ?: return Result.success(currentMemory)
        // Memory flagged refreshOnNextVisit was requested without known generation or last key, so
        // only a FULL snapshot may replace it; any other mode keeps the local cache and reports
        // failure.
        if (currentMemory?.refreshOnNextVisit == true && snapshot.mode.uppercase() != "FULL") {
            return Result.failure(IllegalStateException("后台未返回完整分钟快照，保留本地缓存，下次访问刷新"))
        }
        // A FULL snapshot that names a last final key but carries no finalized bars would wipe
        // existing history in the merge, so it is refused while memory still has bars.
        if (currentMemory?.finalizedBars?.isNotEmpty() == true &&
            snapshot.mode.equals("FULL", ignoreCase = true) &&
            snapshot.lastFinalKey != null &&
            snapshot.finalizedBars.isEmpty()
        ) {
            return Result.failure(IllegalStateException("K 线快照没有可用的已完成历史，保留本地缓存"))
        }
        // The merged result is trimmed again and stamped with the token generation, tying it to
        // the file cache state it was built against.
        val pendingMemory = HistoryFilter.trimKline(mergeSnapshot(currentMemory, snapshot, targetFreq, maxRecords))
            .copy(localCacheGeneration = cacheToken.generation)
        // For non-minute frequencies the disk write is fire-and-forget and the merged result
        // returns at once, with no regression check awaited.
        if (!HistoryMerger.isMinuteFreq(targetFreq)) {
            if (writeToDisk) {
                CoroutineScope(AppDispatchers.ioDispatcher).launch {
                    FileUtil.writeKline(request.type.name, pendingMemory, generation, cacheToken, checkHistoryRegression = true, maxRecords = maxRecords)
                }
            }
            return Result.success(pendingMemory)
        }
        // 分钟级别：写盘时由缓存合并，否则仅在内存中合并
        val decision = if (!writeToDisk) {
            // Without disk writing, minute bars are merged with memory only; HistoryMerger's
            // decision carries the merged value and any regression.
            HistoryMerger.mergeKline(currentMemory, pendingMemory, maxRecords)
        } else {
            // With disk writing, the file cache performs the merge; a null decision means the
            // cache was re-fetched and the result is discarded.
            FileUtil.writeKline(request.type.name, pendingMemory, generation, cacheToken, checkHistoryRegression = true, currentMemory, maxRecords)
                ?: return Result.failure(IllegalStateException("行情缓存已被重取，请重新检查"))
        }
        if (entitlementGeneration != HistoryFilter.cacheKey()) throw CancellationException("行情权限已变化")
        if (!FileUtil.isCacheValid(cacheToken)) return Result.failure(IllegalStateException("行情缓存已被重取，请重新检查"))
        // A detected backward step in minute history is logged and returned as
        // MinuteHistoryGapException instead of replacing the data.
        val regression = decision.regression
        if (regression != null) {
            val errorDetails = MinuteHistoryGapException(regression)
            logger.w(errorDetails) { "分钟历史退步：${request.code}, ${targetFreq.code}" }
            return Result.failure(errorDetails)
        }
        return Result.success(decision.value)
    }
    suspend fun fetchTimeShare(
        request: TimeShareSnapshotRequest,
        forceRefresh: Boolean = false,
    ): Result<TimeShareSnapshotResponse?> {
        // The permission key guards against permission changes; the history suffix selects the
        // time-share cache file.
        val generation = HistoryFilter.cacheKey()
        val historySuffix = HistoryFilter.historySuffix()
        val cacheToken = FileUtil.getTimeShareCacheToken(request.type.name, request.code, historySuffix)
        val snapshotResult = TimeShareSnapshotFetcher.fetchSnapshot(
            request = request,
            forceRefresh = forceRefresh,
            cacheVersion = cacheToken.generation,
        ) {
            TimeShareSnapshotFetcher(request).fetchSnapshot()
        }
        if (generation != HistoryFilter.cacheKey()) throw CancellationException("行情权限已变化")
        if (!FileUtil.isCacheValid(cacheToken)) return Result.failure(IllegalStateException("分时缓存已被重取，请重新检查"))
        // base is the snapshot after trimTimeShare; a failed fetch stays a failure here and is
        // returned unchanged below.
        val base = snapshotResult.map { it?.let(HistoryFilter::trimTimeShare) }
        val snapshot = snapshotResult.getOrNull()
        // Only when a snapshot arrived but trimming left nothing is the series rebuilt from up to
        // 1,500 unadjusted one-minute bars, merged in memory without writing K-line files. The
        // rebuild takes asOf and validUntil from that snapshot.
        val result = if (snapshot == null || base.getOrNull() != null) {
            base
        } else {
            val klineResult = fetchKline(
                activeResponse = null,
                request = KlineRequest(
                    code = request.code,
                    type = request.type,
                    freq = KlineFreq.MINUTE1,
                    adjustmentType = AdjustmentType.NONE,
                    maxRecords = 1500,
                ),
                needKline = true,
                writeToDisk = false,
                forceRefresh = forceRefresh,
            )
            if (generation != HistoryFilter.cacheKey()) throw CancellationException("行情权限已变化")
            klineResult.map { response ->
                response?.let { TimeShareSnapshotBuilder.buildSnapshot(it, request, HistoryFilter.today(), snapshot.asOf).copy(validUntil = snapshot.validUntil) }
            }
        }
        // Failures and null snapshots return as they are, and nothing is written.
        val pendingSnapshot = result.getOrNull() ?: return result
        // The time-share file write reports the stored value and any regression; null means the
        // cache was re-fetched during the call.
        val decision = FileUtil.writeTimeShare(request.type.name, pendingSnapshot, historySuffix, cacheToken, checkHistoryRegression = true)
            ?: return Result.failure(IllegalStateException("分时缓存已被重取，请重新检查"))
        if (generation != HistoryFilter.cacheKey()) throw CancellationException("行情权限已变化")
        if (!FileUtil.isCacheValid(cacheToken)) return Result.failure(IllegalStateException("分时缓存已被重取，请重新检查"))
        decision.regression?.let { regression ->
            val error = MinuteHistoryGapException(regression)
            logger.w(error) { "分时历史退步：${request.code}" }
            return Result.failure(error)
        }
        return Result.success(decision.value)
    }

    suspend fun fetchLatestPrice(
        request: TimeShareSnapshotRequest,
    ): Result<SecurityLatestPriceResponse?> {
        val generation = HistoryFilter.cacheKey()
        // The key joins permission key, today's date, security type and code, so the memo never
        // serves another day's or another permission's price.
        val cacheKey = "$generation|${HistoryFilter.today()}|${request.type}|${request.code}"
        val currentTimeMillis = Clock.System.now().toEpochMilliseconds()
        // Example: an entry stored at t=0 ms is served at t=59,999 and ignored at t=60,000.
        snapshotCache.value[cacheKey]
            ?.takeIf { currentTimeMillis - it.first < 60_000L }
            ?.second
            ?.let { return Result.success(it) }
        // Only three unadjusted daily bars are requested, not written to disk, and the latest
        // daily price is picked from them.
        return fetchKline(
            activeResponse = null,
            request = KlineRequest(
                code = request.code,
                type = request.type,
                freq = KlineFreq.DAY,
                adjustmentType = AdjustmentType.NONE,
                maxRecords = 3,
            ),
            needKline = true,
            writeToDisk = false,
        ).map { response ->
            response?.let(LatestPriceSupport::findLatestDailyPrice)
        }.also { result ->
            if (generation != HistoryFilter.cacheKey()) throw CancellationException("行情权限已变化")
            // The new map drops entries 60,000 ms or older, measured from the time read before the
            // fetch, and adds this price; failed or null results are not memoized.
            result.getOrNull()?.let { latestPrice ->
                snapshotCache.value = snapshotCache.value
                    .filterValues { currentTimeMillis - it.first < 60_000L } +
                    (cacheKey to (currentTimeMillis to latestPrice))
            }
        }
    }

    /**
     * Builds the snapshot request for fetchKline. Memory marked refreshOnNextVisit contributes no
     * known generation or last final key, so the request carries no incremental markers. Otherwise
     * both come from memory, letting the server answer with DELTA or NOT_MODIFIED.
     */
    fun buildSnapshotRequest(
        activeResponse: KlineResponse?,
        request: KlineRequest,
        targetFreq: KlineFreq,
        maxRecords: Int?,
    ): KlineSnapshotRequest {
        val response = activeResponse?.takeUnless { it.refreshOnNextVisit }
        return KlineSnapshotRequest(
            code = request.code,
            type = request.type,
            freq = targetFreq,
            adjustmentType = request.adjustmentType,
            knownGeneration = response?.generation,
            lastFinalKey = response?.lastFinalKey,
            maxRecords = maxRecords,
        )
    }

    fun mergeSnapshot(
        currentMemory: KlineResponse?,
        snapshot: KlineSnapshotResponse,
        targetFreq: KlineFreq,
        maxRecords: Int?,
    ): KlineResponse {
        // Mode is compared case-insensitively: DELTA and NOT_MODIFIED append the snapshot's bars
        // to memory's bars, and any other mode replaces them outright.
        val mergedFinalized = when (snapshot.mode.uppercase()) {
            "DELTA", "NOT_MODIFIED" -> (currentMemory?.finalizedBars ?: emptyList()) + snapshot.finalizedBars
            else -> snapshot.finalizedBars
        }
        // Duplicate bar times that the append can create are removed, then only the last
        // maxRecords bars are kept.
        val records = KlineRecordLimits.takeLastRecords(
            mergedFinalized.dedupeByDateTime(targetFreq),
            maxRecords,
        )
        // The server's last final key is kept only if it matches the last kept bar's time.
        // Example: key 10:30 with last kept bar 10:29 gives a null key, and the generation is not
        // taken from the snapshot. This keeps the next request from claiming bars it does not
        // have.
        val lastFinalKey = snapshot.lastFinalKey?.takeIf { key ->
            records.lastOrNull()?.getDateTime(targetFreq) == key
        }
        // latest falls back to memory's value when the snapshot omits it; the merged bars are
        // finally aggregated to the target frequency.
        return KlineResponse(
            code = snapshot.code,
            name = snapshot.name,
            freq = snapshot.freq,
            adjustmentType = snapshot.adjustmentType,
            latest = snapshot.latest ?: currentMemory?.latest,
            finalizedBars = records,
            currentBar = snapshot.currentBar,
            generation = if (lastFinalKey == snapshot.lastFinalKey) snapshot.generation else "",
            lastFinalKey = lastFinalKey,
            validUntil = snapshot.validUntil,
            liveCursor = snapshot.liveCursor,
            asOf = snapshot.asOf,
        ).aggregateByFreq(targetFreq)
    }
}
