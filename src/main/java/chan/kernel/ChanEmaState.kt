/*
 * Incremental moving average: the first period prices give a simple running mean, and later prices
 * get an exponential update seeded from that mean.
 */
package chan.kernel

internal data class ChanEmaState(val count: Int = 0, val sum: Double = 0.0, val value: Double = 0.0) {
    fun update(price: Double, period: Int): ChanEmaState {
        // A non-positive period only advances count and leaves value unchanged.
        if (period <= 0) return copy(count = count + 1)
        if (count == 0) return ChanEmaState(count = 1, sum = price, value = price)
        if (count < period) {
            val nextSum = sum + price
            return ChanEmaState(count + 1, nextSum, nextSum / (count + 1))
        }
        val multiplier = 2.0 / (period + 1)
        return ChanEmaState(count + 1, sum, price * multiplier + value * (1 - multiplier))
    }
}
