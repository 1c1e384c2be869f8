package chan.client.api

/**
 * 后台分钟历史缺少本地缓存中已有的分钟键时抛出。
 */
class MinuteHistoryGapException(
    private val regression: MinuteHistoryRegression,
) : IllegalStateException(
    "后台分钟历史缺少已有时间键 ${regression.tradeDate} ${regression.missingTime}，保留本地缓存，下次访问刷新"
)
