/*
 * Checks indicator numbers against hand-computed values. `bars` builds MarketData whose value list
 * holds the close twice, close+1 and close-1 as high and low, and volume 100. BOLL, MA and KDJ
 * results come from PrimaryChartState and KDJIndicatorState. The interval-band width comes from
 * ChartOverlayPainter.
 */
package app.chan.client.chart.indicator

import androidx.compose.ui.graphics.Color
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.LineSize
import app.chan.client.chart.model.MAConfig
import app.chan.client.chart.model.MarketData
import dzx.chan.client.chart.draw.ChartOverlayPainter
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import dzx.chan.client.chart.indicator.kdj.KDJIndicatorState
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Bars with the given closes; high and low sit 1 above and below the close. */
private fun bars(vararg closes: Double) = closes.mapIndexed { i, close ->
    MarketData("2024-01-%02d".format(i + 1), listOf(0.0, close, close, close + 1, close - 1, 100.0, 0.0, 0.0, 0.0))
}

class ChartIndicatorTest {
    @Test
    fun `BOLL bands use the population deviation and a shorter window at the start`() {
        // Closes sum to 40 over 8 bars, giving a mean of 5. The squared deviations
        // 9+1+1+1+0+0+4+16 = 32, divided by 8 gives 4, so the deviation is 2. With multiplier 2
        // the bands are 5 ± 4.
        val state = PrimaryChartState(markets = bars(2.0, 4.0, 4.0, 4.0, 5.0, 5.0, 7.0, 9.0))
        val boll = state.getBoll(BOLLIndicatorConfig(period = 8, standardDeviationMultiplier = 2.0))

        // The last window is the whole series: mean 5, population deviation 2.
        assertEquals(5.0, boll.last().middle, 1e-9)
        assertEquals(9.0, boll.last().upper, 1e-9)
        assertEquals(1.0, boll.last().lower, 1e-9)
        // The second bar's window is bars 0..1: mean 3, deviation 1.
        assertEquals(listOf(3.0, 5.0, 1.0), boll[1].let { listOf(it.middle, it.upper, it.lower) })
    }

    @Test
    fun `MA is empty when the period is longer than the series`() {
        val state = PrimaryChartState(markets = bars(1.0, 2.0, 3.0))
        // Period 2 over three bars gives 1.0 (the first bar alone), then 1.5 and 2.5. A period of
        // 5 exceeds the three bars and yields nothing.
        assertEquals(listOf(1.0, 1.5, 2.5), state.getMa(MAConfig(true, 2, Color.Red)))
        assertTrue(state.getMa(MAConfig(true, 5, Color.Red)).isEmpty())
    }

    @Test
    fun `KDJ starts from the first RSV, smooths K and D and drops the warm-up bars`() {
        val warmup = bars(10.0)
        // The warm-up bar has close 10, high 11 and low 9. The first real bar has close 12, high
        // 13 and low 11. Only the two real bars come back.
        val kdj = KDJIndicatorState(markets = bars(12.0, 11.0), warmupMarkets = warmup).kdjValues

        assertEquals(2, kdj.size)
        // Bar 1 (after warm-up 10): window low 9, high 13, close 12 gives RSV 75; K = (50*2 + 75)/3.
        val k1 = (50.0 * 2 + 75.0) / 3
        // Numerically K ≈ 58.33, D = (100 + 58.33)/3 ≈ 52.78, and J = 3K − 2D ≈ 69.44.
        val d1 = (50.0 * 2 + k1) / 3
        assertEquals(k1, kdj[0].k, 1e-9)
        assertEquals(d1, kdj[0].d, 1e-9)
        assertEquals(3 * k1 - 2 * d1, kdj[0].j, 1e-9)
    }

    @Test
    fun `an interval band spans one candle step per bar, like the candles`() {
        val state = ChartSharedState(markets = bars(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0), lineSize = LineSize(6f, 2f))
        // `!!` fails the test if no bounds come back for indices 2..6. Those indices are 4 steps
        // apart, and the expected width takes 8 px per step for LineSize(6f, 2f).
        val (startX, endX) = ChartOverlayPainter.intervalBounds(state, 2, 6)!!
        assertEquals(4 * 8f, endX - startX, 1e-4f)
    }
}
