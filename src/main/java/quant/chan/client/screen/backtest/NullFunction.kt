/*
 * Shared function that ignores its argument and always returns null.
 */
package quant.chan.client.screen.backtest

internal val NullFunction: (Any?) -> Any? = { null }
