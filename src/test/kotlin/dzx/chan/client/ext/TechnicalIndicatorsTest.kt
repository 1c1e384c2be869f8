/*
 * Checks TechnicalIndicators' moving averages and MACD against series worked out by hand,
 * including the early points before each period is filled.
 */
package dzx.chan.client.ext

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TechnicalIndicatorsTest {

    /**
     * Compares the lengths first, then each pair within 1e-9, since the values come from
     * floating-point division such as 1/3.
     */
    private fun assertSeries(expected: List<Double>, actual: List<Double>) {
        assertEquals(expected.size, actual.size)
        expected.zip(actual).forEach { (e, a) -> assertEquals(e, a, 1e-9) }
    }

    @Test
    fun `moving averages use the shorter window until the period is filled`() {
        assertSeries(listOf(1.0, 1.5, 2.5, 3.5), TechnicalIndicators.simpleMovingAverage(listOf(1.0, 2.0, 3.0, 4.0), 2))
        // With period 3 the weight is 2/(3+1) = 0.5, so the average runs 2, then 0.5·4 + 0.5·2 =
        // 3, then 0.5·6 + 0.5·3 = 4.5.
        assertSeries(listOf(2.0, 3.0, 4.5), TechnicalIndicators.exponentialMovingAverage(listOf(2.0, 4.0, 6.0), 3))
        // The last window, (20 + 31) / 2, is 25.5 and comes out 25, so the long average truncates.
        assertEquals(listOf(10L, 15L, 25L), listOf(10L, 20L, 31L).longMovingAverage(2))
        assertTrue(TechnicalIndicators.simpleMovingAverage(listOf(1.0), 0).isEmpty())
    }

    @Test
    fun `macd starts its averages at the first close, the seeded variant at the running mean`() {
        val closes = listOf(1.0, 2.0, 3.0)
        val plain = TechnicalIndicators.macd(closes, 1, 2, 3)
        // With a fast period of 1 the fast average is the closes themselves; the slow one (weight
        // 2/3) runs 1, 5/3, 23/9, so dif is 0, 1/3, 4/9.
        assertSeries(listOf(0.0, 1.0 / 3, 4.0 / 9), plain.map { it.dif })
        assertSeries(listOf(0.0, 1.0 / 6, 11.0 / 36), plain.map { it.dea })
        assertSeries(plain.map { 2 * (it.dif - it.dea) }, plain.map { it.macd })

        val seeded = TechnicalIndicators.macdSeeded(closes, 1, 2, 3)
        // Seeded, the slow average at the second close is the mean 1.5, giving dif 0.5, and 2/3·3
        // + 1/3·1.5 = 2.5 keeps it at 0.5; dea likewise takes the means 0.25 and 1/3.
        assertSeries(listOf(0.0, 0.5, 0.5), seeded.map { it.dif })
        assertSeries(listOf(0.0, 0.25, 1.0 / 3), seeded.map { it.dea })
    }
}
