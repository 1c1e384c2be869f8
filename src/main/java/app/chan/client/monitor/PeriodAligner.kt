package app.chan.client.monitor

import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.model.MarketData
import chan.kernel.MarketData as KernelMarketData
import chan.kernel.MarketDataUtils
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus

object PeriodAligner {
    /**
     * Bars are converted to kernel MarketData and back, with the period end date for freq passed as the
     * key.
     */
    fun mergeMarketData(base: List<MarketData>, extension: List<MarketData>, freq: KlineFreq): List<MarketData> {
        val merged =
            MarketDataUtils.mergeMarketData(
                base.map { KernelMarketData(it.time, it.values) },
                extension.map { KernelMarketData(it.time, it.values) },
                { periodEndDate(it, freq) },
            )
        return merged.map { MarketData(it.time, it.values) }
    }

    // Last day of the month for monthly bars, otherwise the Friday of the date's week
    fun periodEndDate(date: String, freq: KlineFreq): String {
        // Only the leading yyyy-MM-dd part is parsed, so any time suffix is ignored.
        val value = LocalDate.parse(date.take(10))
        return if (freq == KlineFreq.MONTH) {
            // Any day in a 30-day month yields the 30th.
            LocalDate(value.year, value.month, 1)
                .plus(DatePeriod(months = 1))
                .minus(DatePeriod(days = 1))
                .toString()
        } else {
            // Wednesday (3) moves forward 2 days; Sunday (7) moves back 2 to the previous Friday.
            value.plus(DatePeriod(days = DayOfWeek.FRIDAY.isoDayNumber - value.dayOfWeek.isoDayNumber)).toString()
        }
    }
}
