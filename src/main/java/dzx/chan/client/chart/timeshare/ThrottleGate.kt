/*
 * Filters requests to advance the time-share day: shouldEmit rejects resubscriptions, dates not
 * after the latest known date and unrecognized times, then keeps only the last accepted
 * key-and-date signature with its clock reading, so a repeat within 30 seconds is refused.
 * Rejected calls leave that state unchanged, and alternating signatures each pass.
 */
package dzx.chan.client.chart.timeshare

import kotlin.time.TimeSource
import kotlinx.datetime.LocalDateTime

/**
 * 分时日推进的节流门：同一 key 与日期的组合在 30 秒内只放行一次。
 *
 * 默认时钟为自实例创建起经过的单调毫秒数。
 */
internal class ThrottleGate(
    private val clock: () -> Long = TimeSource.Monotonic.markNow().let { start ->
        { start.elapsedNow().inWholeMilliseconds }
    }
) {
    private var lastKey: String? = null
    private var lastTimeMillis = 0L

    /**
     * 是否允许写入该 bar。
     *
     * `isResub` 为真、日期不晚于 [latestDate]，或时间无法识别（`minuteMode` 下按分钟槽，否则按下一根 bar 时间）时拒绝；
     * 同一 key 与日期在 30 秒内重复请求也会被拒绝。
     */
    fun shouldEmit(key: String, latestDate: String?, time: LocalDateTime, minuteMode: Boolean, isResub: Boolean): Boolean {
        val dateStr = time.date.toString()
        val timeStr = time.time.toString()
        // Dates are ISO yyyy-MM-dd strings, so plain string order matches calendar order.
        if (isResub || latestDate != null && dateStr <= latestDate) return false
        if ((if (minuteMode) TimeShareBuilder2.parseMinuteIndex(timeStr) == null else TimeShareBuilder2.nextBarTime(timeStr) == null)) return false
        val signature = "$key:$dateStr"
        val now = clock()
        // 30 秒稳定窗口
        if (signature == lastKey && now - lastTimeMillis < 30_000L) return false
        lastKey = signature
        lastTimeMillis = now
        return true
    }
}
