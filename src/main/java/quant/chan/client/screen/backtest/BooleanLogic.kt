/*
 * Returns true only when value is true and excluded is false.
 */
package quant.chan.client.screen.backtest

object BooleanLogic {
    fun andNot(value: Boolean, excluded: Boolean): Boolean = value && !excluded
}
