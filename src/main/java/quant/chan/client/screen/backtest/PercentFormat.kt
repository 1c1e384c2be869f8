/*
 * Multiplies a fraction by 100, formats it to scale decimals, then appends %.
 */
package quant.chan.client.screen.backtest

import dzx.chan.client.ext.format.formatNumber

fun formatPercent(value: Double, scale: Int = 2): String =
    "${(value * 100).formatNumber(scale)}%"
