package chan.client.api

/**
 * 本地缓存中存在、但后台分钟历史中缺失的分钟键。
 * @param tradeDate 缺失分钟所在的交易日
 * @param missingTime 缺失的分钟（HH:mm）
 */
data class MinuteHistoryRegression(
    val tradeDate: String,
    val missingTime: String,
)
