/*
 * Models a calendar month for a backtest date picker, able to step to other months and lay out a
 * fixed grid of dated cells. buildCalendarCells calls plusMonths for the neighbouring months and
 * daysInMonth to size the padding before and after the current month.
 */
package quant.chan.client.screen.backtest

import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

internal data class BacktestCalendarMonth(
    val year: Int,
    val month: Int,
) {
    fun plusMonths(value: Int): BacktestCalendarMonth {
        // Months are flattened to a zero-based count so that year carries fall out of the
        // division, e.g. 2024 month 12 plus 1 gives 24300, which yields 2025 month 1.
        val total = (year * 12) + (month - 1) + value
        return BacktestCalendarMonth(year = total / 12, month = (total % 12) + 1)
    }

    // Always six full weeks (42 cells), weeks starting on Sunday.
    fun buildCalendarCells(): List<BacktestCalendarCell> {
        val firstDay = LocalDate(year, month, 1)
        val previousMonth = plusMonths(-1)
        val nextMonth = plusMonths(1)
        val previousMonthDays = previousMonth.daysInMonth()
        val daysInMonth = daysInMonth()
        // Sunday maps to 0, so this is the number of cells before the 1st.
        val leadingDays = firstDay.dayOfWeek.isoDayNumber % 7
        return buildList {
            // These are the last days of the previous month in order, e.g. 3 leading cells after a
            // 30-day month give 28, 29, 30.
            repeat(leadingDays) { index ->
                add(
                    BacktestCalendarCell(
                        date = LocalDate(
                            previousMonth.year,
                            previousMonth.month,
                            previousMonthDays - leadingDays + index + 1,
                        ),
                        inCurrentMonth = false,
                    ),
                )
            }
            for (day in 1..daysInMonth) {
                add(BacktestCalendarCell(LocalDate(year, month, day), inCurrentMonth = true))
            }
            var day = 1
            // At most 6 leading cells plus at least 28 days leaves at most 14 cells, so day never
            // passes the end of the next month.
            while (size < 42) {
                add(BacktestCalendarCell(LocalDate(nextMonth.year, nextMonth.month, day), inCurrentMonth = false))
                day++
            }
        }
    }

    /**
     * February follows the Gregorian leap rule in isLeapYear, so 2000 has 29 days and 1900 has 28.
     */
    private fun daysInMonth(): Int =
        when (month) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            4, 6, 9, 11 -> 30
            else -> if (isLeapYear(year)) 29 else 28
        }
}

private fun isLeapYear(year: Int): Boolean = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0
