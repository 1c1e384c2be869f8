/*
 * Builds Chan chart models from synthetic daily bars through ChanUtil and checks the pens, pen
 * pivots, trade points and merged-candle marks it derives. One bottoming series feeds three
 * builds: a full build, an incremental build through ChartCalculator, and a multi-level build. In
 * the multi-level build, a scoped lower-level confirmation can remove the first-class buy point.
 */
package app.chan.client.util

import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.model.MarketData
import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.enum.MarketDirection
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * Daily bars running straight between the given turning prices, six bars a leg, each bar 0.4 tall,
 * so every turn is a fractal and every leg a pen.
 */
private fun klines(vararg turns: Double): List<MarketData> {
    // Each leg adds six evenly spaced prices, from its starting turn up to but not including the
    // next turn, each tagged with the leg's direction. The last turn is then appended alone, so n
    // turns give 6*(n-1)+1 bars; bottoming's ten turns give 55.
    val prices = (0 until turns.size - 1).flatMap { leg ->
        (0 until 6).map { step -> turns[leg] + (turns[leg + 1] - turns[leg]) * step / 6 to (turns[leg + 1] > turns[leg]) }
    } + (turns.last() to (turns.last() > turns[turns.size - 2]))
    return prices.mapIndexed { day, (price, up) ->
        val time = "2024-%02d-%02d".format(1 + day / 28, 1 + day % 28)
        // The second and third values lie 0.1 either side of the price, ordered by direction, and
        // the fourth and fifth lie 0.2 above and below. Dates run 28 days to a month, so day 30
        // becomes 2024-02-03.
        MarketData(time, listOf(0.0, if (up) price - 0.1 else price + 0.1, if (up) price + 0.1 else price - 0.1, price + 0.2, price - 0.2, 1000.0, 0.0, 0.0, 0.0))
    }
}

// A down pen enters a pivot between 10.8 and 13.2, leaves it more weakly, rebounds and retests.
private fun bottoming() = klines(15.0, 20.0, 10.0, 14.0, 11.0, 13.0, 9.0, 10.5, 9.5, 16.0)

private val allPoints = PrimaryChartConfig(
    buy1PointVisible = true, buy2PointVisible = true, buy3PointVisible = true,
    sell1PointVisible = true, sell2PointVisible = true, sell3PointVisible = true,
)

class ChartModelConverterTest {
    @Test
    fun `K-lines become a chart model with pens, pivots, trade points and merged candles`() {
        val markets = bottoming()
        val chan = ChanUtil.buildChart(markets, allPoints, SecondaryChartConfig())

        assertEquals(8, chan.pens.size)
        assertEquals(MarketDirection.DOWN, chan.pens.first().direction)
        assertTrue(chan.pens.dropLast(1).all { it.confirmed } && !chan.pens.last().confirmed)
        val pivot = chan.penPivots.single()
        assertEquals(10.8 to 13.2, pivot.low to pivot.high)
        // Turn k sits at bar 6k. Index 36 is the 9.0 low, 48 is the 9.5 retest, and 42 is the 10.5
        // rebound top.
        assertEquals(listOf(36), chan.buyPoints1.map { it.index })
        assertEquals(listOf(48), chan.buyPoints2.map { it.index })
        assertEquals(listOf(42), chan.sellPoints3.map { it.index })
        // The kernel's merged-candle marks are copied back onto the chart's bars.
        assertTrue(markets.all { it.chanMarketData != null })
    }

    @Test
    fun `the incremental engine gives the same structure through ChartCalculator`() {
        val full = ChanUtil.buildChart(bottoming(), allPoints, SecondaryChartConfig())
        val incremental = allPoints.copy(calculationEngine = dzx.chan.client.chart.enum.ChanCalculationEngine.INCREMENTAL)
        val calculator = ChartCalculator().also { it.setEngine(incremental.calculationEngine) }
        val chan = ChanUtil.buildChart(bottoming(), incremental, SecondaryChartConfig(), calculator, "test")

        assertEquals(full.pens.map { it.startIndex to it.endIndex }, chan.pens.map { it.startIndex to it.endIndex })
        assertEquals(full.penPivots.map { it.low to it.high }, chan.penPivots.map { it.low to it.high })
        assertEquals(full.buyPoints1.map { it.index }, chan.buyPoints1.map { it.index })
        assertTrue(chan.calculationMarkets!!.all { it.chanMarketData != null })
    }

    @Test
    fun `a 1B not confirmed on the lower level is dropped when the scope asks for it`() {
        val confirmations = mapOf(KlineFreq.MINUTE30 to klines(15.0, 16.0))
        val scoped = allPoints.copy(buy1DivergenceConfirmationScope = DivergenceConfirmationScope.CURRENT_AND_LOWER_LEVEL)

        val current = ChanUtil.buildMultiLevelChart(bottoming(), KlineFreq.DAY, confirmations, allPoints)
        val lower = ChanUtil.buildMultiLevelChart(bottoming(), KlineFreq.DAY, confirmations, scoped)

        // Both builds share the bars and the 30-minute confirmation series, which rises in a
        // single leg from 15.0 to 16.0. Only the scope differs, and it alone removes the 1B at 36.
        assertEquals(listOf(36), current.buyPoints1.map { it.index })
        assertTrue(lower.buyPoints1.isEmpty())
        assertEquals(current.buyPoints2.map { it.index }, lower.buyPoints2.map { it.index })
    }
}
