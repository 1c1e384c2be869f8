/*
 * Turns a level ratio into a price by interpolating linearly from the 0% price toward the 100%
 * price.
 */
package chan.client.chart.indicator.fibonacci

data class FibonacciRange(
    val zeroPrice: Double,
    val oneHundredPrice: Double
) {
    fun priceAt(level: FibonacciLevel): Double {
        // Example: zero 20, hundred 10, ratio 0.618 gives 13.82.
        return zeroPrice + (oneHundredPrice - zeroPrice) * level.ratio
    }
}
