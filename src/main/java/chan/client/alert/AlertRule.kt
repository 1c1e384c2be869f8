/*
 * Decides, as a pure function, whether an alert fires on a given trigger date by turning its
 * string arguments into calendar days in a supplied time zone and comparing them by kind.
 */
package chan.client.alert

import kotlin.time.Instant
import kotlinx.datetime.FixedOffsetTimeZone
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.toLocalDateTime

/** 固定 UTC+8 时区（东八区，无夏令时）。 */
val utc8Zone: FixedOffsetTimeZone = FixedOffsetTimeZone(UtcOffset(hours = 8))

/**
 * 判断一条预警是否应该对**当前**触发日触发通知（纯函数，无状态）。
 *
 * - "day"：[alertArg2] 的日历日 == [triggerDate]，且 [alertArg1] 的日历日在不晚于 [triggerDate] 的最近 5 个交易日内。
 * - 短线（1min/5min/30min）：[alertArg2] 的日历日与 [triggerDate] 相同。
 * - "week"/"month"：恒触发。
 * - 其他类型：无规则，不触发。
 *
 * @param tradeDays 候选交易日集合，用于定位最近 5 个交易日；调用方传入自己已缓存好的日期。
 */
fun matchesAlertRule(
    alertKind: String,
    alertArg1: String?,
    alertArg2: String?,
    triggerDate: LocalDate,
    tradeDays: Set<LocalDate>,
    tz: TimeZone,
): Boolean {
    // Kinds are matched case-insensitively, so "DAY" and "Day" take the same branch.
    when (alertKind.lowercase()) {
        "day" -> {
            val datev10 = parseDate(alertArg2, tz) ?: return false
            // alertArg2 必须落在触发日
            if (datev10 != triggerDate) return false
            // 不晚于触发日的最近 5 个交易日
            val recentTradeDays = tradeDays
                .filter { it <= triggerDate }
                .sortedDescending()
                .take(5)
            // alertArg1 解析失败则不触发
            val newestDate = parseDate(alertArg1, tz) ?: return false
            // Example: with Monday to Friday as trade days and a Friday trigger, the window is
            // Monday to Friday, so an alertArg1 on the previous Friday returns false; an empty
            // tradeDays set always returns false here.
            return newestDate in recentTradeDays
        }
        "1min", "5min", "30min" -> {
            // An unparsable or blank alertArg2 yields null, which never equals triggerDate, so the
            // result is false.
            return parseDate(alertArg2, tz) == triggerDate
        }
        "week", "month" -> {
            return true
        }
        else -> return false
    }
}

private fun parseDate(value: String?, tz: TimeZone): LocalDate? {
    if (value.isNullOrBlank()) return null
    // 先按 ISO8601 时间戳解析，转到目标时区取日历日
    val instant = runCatching { Instant.parse(value) }.getOrNull()
    // The instant is converted before taking the date, so "2024-01-01T20:00:00Z" in UTC+8 becomes
    // 2024-01-02.
    if (instant != null) return instant.toLocalDateTime(tz).date
    // 纯日期(yyyy-MM-dd) 退化直接取前10位
    return runCatching { LocalDate.parse(value.take(10)) }.getOrNull()
}
