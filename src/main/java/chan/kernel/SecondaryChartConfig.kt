/*
 * Holds the secondary chart's settings, which consist only of the MACD indicator configuration.
 */
package chan.kernel

data class SecondaryChartConfig(
    val macdIndicatorConfig: MACDIndicatorConfig = MACDIndicatorConfig()
)
