package app.chan.client.util

import chan.client.api.MinuteHistoryRegression
import dzx.chan.client.api.data.KlineItem
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq

/**
 * K 线缓存路径构建工具。
 */
object KlineCache {

    /**
     * 构建统一 K 线缓存路径。
     *
     * 格式：cache/kline/{market}/{category}/{adjust}/{symbol}.{freq}{suffix}{tail}
     *
     * @param category 数据分类
     * @param adjust 复权方式
     * @param freq 周期段
     * @param symbol 证券代码，必须包含市场后缀
     * @param suffix 缓存子类型
     * @param tail 文件后缀
     */
    fun buildCachePath(
        category: String,
        adjust: String,
        freq: String,
        symbol: String,
        suffix: String,
        tail: String
    ): String {
        // The dot is needed to split off the market, e.g. "600000.SH" gives market "sh" and base
        // "600000".
        require(symbol.contains('.')) { "证券代码必须包含市场后缀" }
        val market = symbol.substringAfterLast('.').lowercase()
        val categoryLower = category.lowercase()
        val symbolBase = symbol.substringBeforeLast('.')
        val freqLower = freq.lowercase()
        // adjust is kept as given, while the other segments are lowercased. Category "Stock",
        // adjust "a1", freq "DAY", symbol "600000.SH", suffix "_x" and tail ".json" give
        // cache/kline/sh/stock/a1/600000.day_x.json.
        return "cache/kline/$market/$categoryLower/$adjust/$symbolBase.$freqLower$suffix$tail"
    }

    /** 按全部 [AdjustmentType] 生成 [freq] 周期对应的缓存路径。 */
    fun buildCachePaths(
        category: String,
        freq: String,
        symbol: String,
        suffix: String,
        tail: String
    ): List<String> = AdjustmentType.entries.map { p ->
        buildCachePath(category, p.code, freq, symbol, suffix, tail)
    }

    /** 同一证券、周期与复权方式 */
    private fun sameSeries(a: KlineResponse, b: KlineResponse): Boolean =
        a.code == b.code && a.freq == b.freq && a.adjustmentType == b.adjustmentType

    /** bar 的排序键 "yyyy-MM-dd HH:mm" */
    private fun barKey(bar: KlineItem): String = "${bar.date} ${bar.time.take(5)}"

    /** 序列中最新 bar（当前 bar 优先）的键；没有 bar 时为 null */
    private fun latestKey(response: KlineResponse): String? =
        (response.currentBar ?: response.finalizedBars.lastOrNull())?.let(::barKey)

    /**
     * 新序列是否比缓存旧：同一序列下，新序列最新 bar 早于缓存的最新 bar。
     * 任一方为空或不是同一序列时不算旧。
     */
    fun isStale(cached: KlineResponse?, incoming: KlineResponse, category: String): Boolean {
        if (cached == null || !sameSeries(cached, incoming)) return false
        val cachedKey = latestKey(cached) ?: return false
        val incomingKey = latestKey(incoming) ?: return false
        return incomingKey < cachedKey
    }

    /**
     * 分钟序列的历史退步：基准（缓存优先，为空时用 [baseline]）最新交易日中有、新序列同日缺失的第一个分钟。
     * 非分钟周期、不同序列或无基准时返回 null。
     */
    fun shouldSkipRegression(
        cached: KlineResponse?,
        incoming: KlineResponse,
        baseline: KlineResponse?,
        category: String,
    ): MinuteHistoryRegression? {
        val base = cached?.takeIf { it.finalizedBars.isNotEmpty() } ?: baseline ?: return null
        if (!sameSeries(base, incoming)) return null
        if (KlineFreq.of(incoming.freq) !in setOf(KlineFreq.MINUTE1, KlineFreq.MINUTE5, KlineFreq.MINUTE30)) return null
        val incomingBars = incoming.finalizedBars + listOfNotNull(incoming.currentBar)
        val incomingDates = incomingBars.mapTo(HashSet()) { it.date }
        // Only the latest cached date the incoming series also covers is checked.
        val tradeDate = base.finalizedBars.map { it.date }.filter(incomingDates::contains).maxOrNull() ?: return null
        val incomingTimes = incomingBars.filter { it.date == tradeDate }.mapTo(HashSet()) { it.time.take(5) }
        val missing = base.finalizedBars.firstOrNull { it.date == tradeDate && it.time.take(5) !in incomingTimes } ?: return null
        return MinuteHistoryRegression(tradeDate, missing.time.take(5))
    }

    /**
     * 合并缓存与新序列的已完结 bar：按 bar 时间取并集，同一时间以新序列为准，按时间升序。
     * 元数据取自新序列；缓存为空或不是同一序列时直接返回新序列。
     */
    fun mergeMarketSessions(cached: KlineResponse?, incoming: KlineResponse, category: String): KlineResponse {
        if (cached == null || !sameSeries(cached, incoming)) return incoming
        val byKey = LinkedHashMap<String, KlineItem>()
        cached.finalizedBars.forEach { byKey[barKey(it)] = it }
        incoming.finalizedBars.forEach { byKey[barKey(it)] = it }
        return incoming.copy(finalizedBars = byKey.entries.sortedBy { it.key }.map { it.value })
    }

    /**
     * 把已完结 bar 限制在最近 [limit] 根（保留最新的）；limit 为 null 或不大于 0 时不变。
     * @param suffix 缓存子类型（路径已区分，不影响内容）
     */
    fun normalize(response: KlineResponse, suffix: String, limit: Int?): KlineResponse {
        if (limit == null || limit <= 0 || response.finalizedBars.size <= limit) return response
        return response.copy(finalizedBars = response.finalizedBars.takeLast(limit))
    }

    /** 以新响应的元数据为准，配上合并、限量后的 bar。 */
    fun reconcile(merged: KlineResponse, incoming: KlineResponse, category: String): KlineResponse =
        incoming.copy(finalizedBars = merged.finalizedBars, currentBar = merged.currentBar)

    /**
     * 仅在未跳过缓存且 response 的 generation（缺省为 0）与当前 execution generation 一致时返回 response。
     * @param response 待检查的 K 线响应
     * @param executionGeneration 当前 execution generation
     * @param bypassCache 是否跳过缓存
     * @return 通过后的 response，否则为 null
     */
    fun filterByGeneration(
        response: KlineResponse?,
        executionGeneration: Long,
        bypassCache: Boolean
    ): KlineResponse? {
        if (response == null) return null
        // bypassCache rejects any response, even one whose generation matches.
        if (bypassCache) return null
        // A response without a generation counts as 0, so it passes only when the execution
        // generation is 0.
        val responseGeneration = response.localCacheGeneration ?: 0L
        // generation 不匹配：剔除
        if (responseGeneration != executionGeneration) return null
        return response
    }
}
