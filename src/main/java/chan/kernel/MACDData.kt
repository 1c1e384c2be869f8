/*
 * Holds dif, dea and macd values; dea is private to the class.
 */
package chan.kernel

data class MACDData(
    val dif: Double,
    private val dea: Double,
    val macd: Double,
)
