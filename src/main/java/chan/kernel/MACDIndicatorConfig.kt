/*
 * Holds three MACD period lengths, defaulting to 12, 26 and 9.
 */
package chan.kernel

data class MACDIndicatorConfig(
    val difPeriod: Int = 12,
    val deaPeriod: Int = 26,
    val macdPeriod: Int = 9
)
