/*
 * Pairs a signal label with its percent text and an edit callback.
 */
package quant.chan.client.screen.backtest

internal data class SignalCapitalInput(
    val signalLabel: String,
    val percent: String,
    val onPercentChange: (String) -> Unit
)
