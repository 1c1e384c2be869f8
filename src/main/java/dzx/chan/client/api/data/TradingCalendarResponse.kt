/*
 * Answers, for one exchange, whether today is a trading day, whether trading is open now, whether
 * the market has closed, and today's open and close times, using a year's calendars keyed by the
 * exchange's country. Each method finds the calendar by `securityExchange.country` and compares
 * the current local date (as a date int) or time (as "HH:mm:ss" text) against its dates and
 * periods. A missing calendar or an empty list makes the checks return true and the time getters
 * return the end of today.
 */
package dzx.chan.client.api.data

import dzx.chan.client.enum.SecurityExchange
import dzx.chan.client.ext.datetime.currentDateTime
import dzx.chan.client.ext.datetime.endOfDay
import dzx.chan.client.ext.datetime.formatDateTime
import dzx.chan.client.ext.datetime.parseDateTime
import dzx.chan.client.ext.datetime.toDateInt
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
data class TradingCalendarResponse(
    val year: Int,
    val calendars: Map<String, TradingCalendar>
) {
    /**
     * 今天是否交易日
     */
    fun isTodayTradingDay(securityExchange: SecurityExchange): Boolean {
        // A missing calendar and an empty date list both count as a trading day.
        val tradingDates = calendars[securityExchange.country]?.dates
        return if (tradingDates != null) {
            tradingDates.isEmpty() || tradingDates.contains(
                LocalDateTime.currentDateTime().toDateInt()
            )
        } else {
            true
        }
    }

    /**
     * 今天是否交易时间
     */
    fun isTodayTradingTime(securityExchange: SecurityExchange): Boolean {
        val tradingCalendar = calendars[securityExchange.country] ?: return true
        val tradingDates = tradingCalendar.dates
        if (tradingDates.isEmpty()) {
            return true
        }
        val tradingPeriods = tradingCalendar.periods
        if (tradingPeriods.isEmpty()) {
            return true
        }
        val currentDateTime = LocalDateTime.currentDateTime()
        if (!tradingDates.contains(currentDateTime.toDateInt())) {
            return false
        }
        // Times are compared as text, which orders correctly only because both sides are
        // zero-padded "HH:mm:ss", e.g. "09:30:00" < "11:30:00"; both period bounds are inclusive.
        val time = currentDateTime.formatDateTime("HH:mm:ss")
        if (tradingPeriods.any {
                it.start <= time &&
                        it.end >= time
            }) {
            return true
        }
        return false
    }

    /**
     * 今天是否收盘
     */
    fun isTodayClosed(securityExchange: SecurityExchange): Boolean {
        val tradingPeriods = calendars[securityExchange.country]?.periods ?: return true
        if (tradingPeriods.isEmpty()) {
            return true
        }
        val time = LocalDateTime.currentDateTime().formatDateTime("HH:mm:ss")
        // Closed only when every period ended strictly before now: with periods ending "11:30:00"
        // and "15:00:00", "15:00:01" gives true but "15:00:00" gives false.
        return tradingPeriods.all { it.end < time }
    }

    /**
     * 获取今天开市时间
     */
    fun getTodayOpenTime(securityExchange: SecurityExchange): LocalDateTime {
        val tradingPeriods = calendars[securityExchange.country]?.periods
        if (tradingPeriods != null) {
            if (tradingPeriods.isEmpty()) {
                return LocalDateTime.currentDateTime().endOfDay()
            }
            // The first period's start is taken as the open time, so periods must be in
            // chronological order; an unparsable value falls back to the end of today.
            val time = tradingPeriods.first().start
            return LocalDateTime.parseDateTime(
                time,
                "HH:mm:ss"
            ) ?: LocalDateTime.currentDateTime().endOfDay()
        } else {
            return LocalDateTime.currentDateTime().endOfDay()
        }
    }

    /**
     * 获取今天收市时间
     */
    fun getTodayCloseTime(securityExchange: SecurityExchange): LocalDateTime {
        val tradingPeriods = calendars[securityExchange.country]?.periods
        if (tradingPeriods != null) {
            if (tradingPeriods.isEmpty()) {
                return LocalDateTime.currentDateTime().endOfDay()
            }
            // Likewise the last period's end is taken as the close time.
            val time = tradingPeriods.last().end
            return LocalDateTime.parseDateTime(
                time,
                "HH:mm:ss"
            ) ?: LocalDateTime.currentDateTime().endOfDay()
        } else {
            return LocalDateTime.currentDateTime().endOfDay()
        }
    }
}
