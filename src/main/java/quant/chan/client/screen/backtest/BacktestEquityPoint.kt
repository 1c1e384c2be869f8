/*
 * One serializable equity sample of a backtest, with index and time.
 */
package quant.chan.client.screen.backtest

import kotlinx.serialization.Serializable

@Serializable
data class BacktestEquityPoint(val index: Int, val time: String, val equity: Double)
