package dzx.chan.client.ext

import app.chan.client.chart.model.MacdData
import dzx.chan.client.ext.format.formatNumber

/**
 * Indicator series over close prices. Every series has one value per input; the first period-1
 * values of a moving average are taken over the shorter window available so far.
 */
object TechnicalIndicators {

    fun simpleMovingAverage(values: List<Double>, period: Int): List<Double> {
        if (period <= 0) return emptyList()
        var sum = 0.0
        return values.mapIndexed { i, value ->
            sum += value
            if (i >= period) sum -= values[i - period]
            sum / minOf(i + 1, period)
        }
    }

    /** EMA started from the first value: 2, 4, 6 with period 3 (alpha 0.5) gives 2, 3, 4.5. */
    fun exponentialMovingAverage(values: List<Double>, period: Int): List<Double> {
        if (values.isEmpty() || period <= 0) return emptyList()
        val alpha = 2.0 / (period + 1)
        var prev = values.first()
        return values.map { value -> (value * alpha + prev * (1 - alpha)).also { prev = it } }
    }

    /** EMA whose first [period] values are the running mean, smoothed exponentially from there. */
    private fun seededMovingAverage(values: List<Double>, period: Int): List<Double> {
        if (values.isEmpty() || period <= 0) return emptyList()
        val alpha = 2.0 / (period + 1)
        var sum = 0.0
        var prev = 0.0
        return values.mapIndexed { i, value ->
            prev = if (i < period) {
                sum += value
                sum / (i + 1)
            } else {
                value * alpha + prev * (1 - alpha)
            }
            prev
        }
    }

    /** DIF = EMA(fast) - EMA(slow), DEA = EMA(signal) of DIF, MACD bar = 2 * (DIF - DEA). */
    fun macd(closes: List<Double>, difPeriod: Int, deaPeriod: Int, macdPeriod: Int): List<MacdData> =
        macdOf(closes, difPeriod, deaPeriod, macdPeriod, ::exponentialMovingAverage)

    /** As [macd], with averages seeded by the running mean, for series that start without warm-up. */
    fun macdSeeded(closes: List<Double>, difPeriod: Int, deaPeriod: Int, macdPeriod: Int): List<MacdData> =
        macdOf(closes, difPeriod, deaPeriod, macdPeriod, ::seededMovingAverage)

    private fun macdOf(
        closes: List<Double>,
        difPeriod: Int,
        deaPeriod: Int,
        macdPeriod: Int,
        average: (List<Double>, Int) -> List<Double>,
    ): List<MacdData> {
        val fast = average(closes, difPeriod)
        val slow = average(closes, deaPeriod)
        if (fast.isEmpty() || slow.isEmpty()) return emptyList()
        val dif = fast.zip(slow) { f, s -> f - s }
        val dea = average(dif, macdPeriod)
        if (dea.isEmpty()) return emptyList()
        return dif.zip(dea) { d, e -> MacdData(d, e, 2 * (d - e)) }
    }

    fun formatNumber(value: Double, fractionDigits: Int): String = value.formatNumber(fractionDigits)
}

/** Volume moving average in whole units, one value per input (see [TechnicalIndicators]). */
fun List<Long>.longMovingAverage(period: Int): List<Long> {
    if (period <= 0) return emptyList()
    var sum = 0L
    return mapIndexed { i, value ->
        sum += value
        if (i >= period) sum -= this[i - period]
        sum / minOf(i + 1, period)
    }
}
