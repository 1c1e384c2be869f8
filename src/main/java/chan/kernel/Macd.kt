/*
 * Computes MACD rows from a price series. Fast and slow exponential averages give dif, and an
 * average of dif over the signal period gives dea. The histogram value is twice their difference,
 * and each row pairs the three values at one input index.
 */
package chan.kernel

import kotlin.math.min

// Seeded with the running mean of the first `period` values, then smoothed exponentially.
private fun ema(values: List<Double>, period: Int): List<Double> {
    // A non-positive period yields an empty list, which makes macd return an empty result too.
    if (values.isEmpty() || period <= 0) return emptyList()
    val out = mutableListOf(values.first())
    var sum = values.first()
    // The output is as long as the input. For [2, 4, 6] with period 2, the seed gives 2 and 3,
    // then 6·2/3 + 3·1/3 = 5.
    for (i in 1 until min(period, values.size)) {
        sum += values[i]
        out.add(sum / (i + 1))
    }
    val alpha = 2.0 / (period + 1)
    val decay = 1 - alpha
    var prev = out.last()
    for (index in period until values.size) {
        prev = values[index] * alpha + prev * decay
        out.add(prev)
    }
    return out
}

fun macd(
    list: List<Double>,
    fast: Int,
    slow: Int,
    signal: Int,
): List<MACDData> {
    if (list.isEmpty()) return emptyList()
    val emaFast = ema(list, fast)
    val emaSlow = ema(list, slow)
    if (emaFast.isEmpty() || emaSlow.isEmpty()) return emptyList()
    val n = min(emaFast.size, emaSlow.size)
    val dif = ArrayList<Double>(n)
    for (i in 0 until n) {
        dif.add(emaFast[i] - emaSlow[i])
    }
    val dea = ema(dif, signal)
    val m = min(dif.size, dea.size)
    val macdRaw = ArrayList<Double>(m)
    for (i in 0 until m) {
        macdRaw.add(2 * (dif[i] - dea[i]))
    }
    val macdFull = macdRaw
    while (macdFull.size < dif.size) macdFull.add(0.0)
    val size = list.size
    val count = minOf(size, dif.size, dea.size, macdFull.size)
    val result = ArrayList<MACDData>(count)
    for (i in 0 until count) {
        result.add(MACDData(dif[i], dea[i], macdFull[i]))
    }
    return result
}
