package quant.chan.client.screen.backtest

import kotlinx.datetime.LocalDate

/**
 * File-private, so only this file can build cells; each pairs a date with its month-membership
 * flag.
 */
private data class BacktestCalendarCell(
    val date: LocalDate,
    val inCurrentMonth: Boolean,
)
