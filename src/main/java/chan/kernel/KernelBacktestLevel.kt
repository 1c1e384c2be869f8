/*
 * Pairs a level id with its market data; the runner takes a list of these as input.
 */
package chan.kernel

data class KernelBacktestLevel(
    val levelId: String,
    val markets: List<MarketData>
)
