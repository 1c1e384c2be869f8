/*
 * Asks to locate an index; a new serial makes repeat requests unequal.
 */
package quant.chan.client.screen.backtest

data class BacktestLocateRequest(
    val index: Int,
    val serial: Long,
)
