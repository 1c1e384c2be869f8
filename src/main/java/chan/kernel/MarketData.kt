/*
 * Holds one timed bar, with each price read from a fixed position in values.
 */
package chan.kernel

data class MarketData(
    val time: String,
    val values: List<Double>,
    var chanMarketData: ChanMarketData2? = null
) {
    /**
     * These getters read indexes 1 to 4, so a list with fewer than five values throws.
     */
    val open: Double get() = values[1]
    val close: Double get() = values[2]
    val high: Double get() = values[3]
    val low: Double get() = values[4]
}
