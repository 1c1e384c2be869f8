package app.chan.client.util

/**
 * 带过期时间的单条目缓存。
 */
class SingleEntryCache(
    private val ttlMillis: Long,
) {
    private var key: String? = null
    private var expiresAt: Long = 0

    /** 判断 [key] 是否与当前缓存匹配且未过期。 */
    fun isValid(key: String?, now: Long): Boolean {
        // Expiry is exclusive, e.g. ttl 1000 put at 5000 is valid at 5999, not at 6000.
        return !key.isNullOrBlank() && key == this.key && now < expiresAt
    }

    /** 写入新的 [key] 并以 [now]+[ttlMillis] 作为过期时间。 */
    fun put(key: String?, now: Long) {
        // Blank keys are ignored, leaving any earlier entry in place.
        if (!key.isNullOrBlank()) {
            this.key = key
            this.expiresAt = now + ttlMillis
        }
    }

    /** 清空缓存状态，直到下次 [put] 前 [isValid] 返回 `false`。 */
    fun clear() {
        key = null
        expiresAt = 0
    }
}
