/*
 * Value record grouping one level id with its list of market data.
 */
package chan.kernel

data class TradePointConfirmationLevel(
    val levelId: String,
    val markets: List<MarketData>
)
