package quant.chan.client.screen.backtest

import kotlinx.datetime.LocalDate

/**
 * One cell of the month grid: a date and whether it lies in the displayed month.
 */
internal data class BacktestCalendarCell(
    val date: LocalDate,
    val inCurrentMonth: Boolean,
)
