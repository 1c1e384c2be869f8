package app.chan.client.util

import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.chart.enum.AdjustmentType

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

    /** 按全部 [AdjustmentType] 生成对应的缓存路径。 */
    fun buildCachePaths(
        category: String,
        adjust: String,
        symbol: String,
        suffix: String,
        tail: String
    ): List<String> = AdjustmentType.entries.map { p ->
        buildCachePath(category, adjust, p.code, symbol, suffix, tail)
    }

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
