/*
 * Runs the Chan analysis end to end on synthetic zigzag K-lines. klines builds bars from turning
 * prices, mirrored flips them to get the sell side, and bottoming is one fixed shape whose pens,
 * pivot and trade points are asserted exactly. Other tests replay the same bars as a minute level
 * to check lower-level confirmation of first-class points. They also compare the incremental
 * analyzer with a full recompute after every tick and rewrite, and check that the full and
 * incremental backtests give equal snapshots, trades and summaries.
 */
package chan.kernel

import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * Daily K-lines running straight between the given turning prices, six bars a leg, each bar
 * 0.4 tall around its price, so every turn is a fractal and every leg a pen.
 */
internal fun klines(vararg turns: Double): List<MarketData> {
    // For n turns this yields six bars per leg plus the final turn, 6(n-1)+1 bars; bottoming's ten
    // turns give 55 bars, indices 0 to 54, each price paired with its leg's direction.
    val prices = (0 until turns.size - 1).flatMap { leg ->
        (0 until 6).map { step -> turns[leg] + (turns[leg + 1] - turns[leg]) * step / 6 to (turns[leg + 1] > turns[leg]) }
    } + (turns.last() to (turns.last() > turns[turns.size - 2]))
    return prices.mapIndexed { day, (price, up) ->
        val time = "2024-%02d-%02d".format(1 + day / 28, 1 + day % 28)
        // Values are laid out as 0.0, open, close, high, low, volume. An up bar opens 0.1 below
        // its price and closes 0.1 above, a down bar the reverse, and high and low sit 0.2 away,
        // so a turn at 20 gives a pen end of 20.2.
        MarketData(time, listOf(0.0, if (up) price - 0.1 else price + 0.1, if (up) price + 0.1 else price - 0.1, price + 0.2, price - 0.2, 1000.0))
    }
}

/** The same bars upside down (prices p become 30 - p), turning every buy pattern into a sell. */
internal fun mirrored(bars: List<MarketData>) =
    bars.map { MarketData(it.time, listOf(0.0, 30 - it.open, 30 - it.close, 30 - it.low, 30 - it.high, 1000.0)) }

/**
 * Switches on all six trade-point kinds, so every kind the bars produce reaches the result.
 */
private val allPoints = PrimaryChartConfig(
    buy1PointVisible = true, buy2PointVisible = true, buy3PointVisible = true,
    sell1PointVisible = true, sell2PointVisible = true, sell3PointVisible = true,
)

// A down pen enters a pivot (three overlapping pens between 10.8 and 13.2), the leaving pen breaks
// below it more weakly, a rebound stays under the pivot and a retest holds above the low.
private val bottoming = klines(15.0, 20.0, 10.0, 14.0, 11.0, 13.0, 9.0, 10.5, 9.5, 16.0)

class ChanKernelTest {
    @Test
    fun `analyze computes pens pivots and trade points from K-lines`() {
        // Copies are needed because analyze writes chanMarketData into the bars it is given;
        // without them the shared bottoming list would carry marks into later tests.
        val data = bottoming.map { it.copy() }
        val chan = ChanAnalyzer3.analyze(data = data, primaryConfig = allPoints)

        assertEquals(
            listOf(6 to 12, 12 to 18, 18 to 24, 24 to 30, 30 to 36, 36 to 42, 42 to 48, 48 to 54),
            chan.pens.map { it.startIndex to it.endIndex },
        )
        // Each pen end is its turn's price 0.2 beyond it; the first pen starts at bar 6, the top
        // of turn 20, rather than at bar 0.
        assertEquals(listOf(20.2, 9.8, 14.2, 10.8, 13.2, 8.8, 10.7, 9.3, 16.2), listOf(chan.pens.first().startPrice) + chan.pens.map { it.endPrice })
        // Only the last pen, 9.3 to 16.2 ending at bar 54, is expected to stay unconfirmed.
        assertTrue(chan.pens.dropLast(1).all { it.confirmed && it.finished } && !chan.pens.last().confirmed)

        val pivot = chan.penPivots.single()
        assertEquals(listOf(0, 4), listOf(pivot.startLineIndex, pivot.endLineIndex))
        // The range is the overlap of inner pens 1 to 3: lows 9.8, 10.8 and 10.8 give 10.8, and
        // highs 14.2, 14.2 and 13.2 give 13.2.
        assertEquals(10.8 to 13.2, pivot.low to pivot.high)
        // The leaving pen broke out and finished at bar 40, which finishes and confirms the pivot.
        assertEquals(true to 40, pivot.finished to pivot.confirmedAtIndex)

        val buy1 = chan.buyPoints1.single()
        // Bar 36 holds the 8.8 low, and the point becomes actionable one bar later.
        assertEquals(listOf(36, 37), listOf(buy1.index, buy1.actionableAtIndex))
        assertEquals(listOf(IndicatorType.CGF), buy1.divergenceTypes)
        // The id carries the pivot's line indices 0 and 4 and the point's bar 36.
        assertEquals("1B|PEN|0|4|36", buy1.signalId)
        assertEquals(listOf(48), chan.buyPoints2.map { it.index })
        // 2B at 48 is the 9.3 low above the 1B low of 8.8; 3S at 42 is the 10.7 rebound top, below
        // the pivot low of 10.8.
        assertEquals(listOf(42), chan.sellPoints3.map { it.index })
        assertTrue(chan.buyPoints3.isEmpty() && chan.sellPoints1.isEmpty() && chan.sellPoints2.isEmpty())

        // Every input bar gets its merged-candle mark.
        assertTrue(data.all { it.chanMarketData != null })
        // Bar 6 forms a group of its own, with its raw high 20.2 and low 19.8 and every index
        // pointing back at 6.
        assertEquals(ChanMarketData2(20.2, 19.8, true, 6, 6, 6, 6), data[6].chanMarketData)
    }

    @Test
    fun `mirrored bars give the sell side and 3B`() {
        val chan = ChanAnalyzer3.analyze(mirrored(bottoming), allPoints)
        // Mirroring turns each buy pattern into its sell counterpart at the same bars: 1B and 2B
        // become 1S and 2S, and 3S becomes 3B.
        assertEquals(listOf(36), chan.sellPoints1.map { it.index })
        assertEquals(listOf(48), chan.sellPoints2.map { it.index })
        assertEquals(listOf(42), chan.buyPoints3.map { it.index })
        assertTrue(chan.buyPoints1.isEmpty() && chan.buyPoints2.isEmpty() && chan.sellPoints3.isEmpty())
    }

    @Test
    fun `hidden elements are left out of the result`() {
        // Only 2B is switched on, and the pen layer is hidden.
        val chan = ChanAnalyzer3.analyze(bottoming, PrimaryChartConfig(pen = PenConfig(visible = false), buy2PointVisible = true))
        assertTrue(chan.pens.isEmpty() && chan.buyPoints1.isEmpty() && chan.sellPoints3.isEmpty())
        // Pens are still computed internally even when hidden, since 2B is still found at bar 48.
        assertEquals(listOf(48), chan.buyPoints2.map { it.index })
    }

    @Test
    fun `first-class points are confirmed by the lower level inside the same bar`() {
        val sameDay = bottoming[36].time
        val otherDay = bottoming[30].time
        // Replays the daily bars as minute bars of one day from 09:00, bar i at hour 9 + i/60 and
        // minute i % 60, so the 1B bar 36 lands at 09:36.
        fun lower(day: String) = bottoming.mapIndexed { i, bar -> MarketData("$day %02d:%02d:00".format(9 + i / 60, i % 60), bar.values) }
        fun calculate(scope: LevelScope, day: String) = KernelCalculator.calculate(
            listOf(TradePointConfirmationLevel("day", bottoming), TradePointConfirmationLevel("min", lower(day))),
            allPoints, SecondaryChartConfig(), scope, LevelScope.CURRENT_LEVEL,
        ).buyPoints1

        val own = calculate(LevelScope.CURRENT_LEVEL, otherDay).single()
        // At the current level the signal id gains the scope name, and the daily level confirms
        // the point itself.
        assertEquals("1B|PEN|0|4|36|CURRENT_LEVEL" to "day", own.signalId to own.confirmationLevelId)

        val nested = calculate(LevelScope.CURRENT_AND_LOWER_LEVEL, sameDay).single()
        assertEquals("1B|PEN|0|4|36|CURRENT_AND_LOWER_LEVEL", nested.signalId)
        assertEquals("min" to LevelScope.CURRENT_AND_LOWER_LEVEL, nested.confirmationLevelId to nested.confirmationScope)
        val confirmation = assertNotNull(nested.basis).confirmations.single()
        // The minute copy repeats the daily prices, so its 1B extreme matches the daily one
        // exactly and the difference ratio is 0.
        assertEquals("$sameDay 09:36:00" to 0.0, confirmation.structuralTime to confirmation.maxExtremeDifferenceRatio)

        // The lower level's 1B lies outside the upper 1B's bar, so nothing is confirmed.
        assertTrue(calculate(LevelScope.CURRENT_AND_LOWER_LEVEL, otherDay).isEmpty())
        assertTrue(calculate(LevelScope.ALL_LEVELS, otherDay).isEmpty())
    }

    @Test
    fun `incremental analysis equals a full recompute bar by bar, through ticks and rewrites`() {
        val bars = mirrored(bottoming)
        // All minute bars are placed on bar 36's day, the day of the mirrored 1S.
        val lower = bars.mapIndexed { i, bar -> MarketData("${bars[36].time} %02d:%02d:00".format(9 + i / 60, i % 60), bar.values) }
        val featureSequence = allPoints.copy(
            segment = SegmentConfig2(algorithm = Algorithm.FEATURE_SEQUENCE),
            segmentPivot = SegmentPivotConfig(visible = true, allowAcrossTrends = true),
        )
        for (config in listOf(allPoints, featureSequence)) {
            // One analyzer serves every call for this config, so each comparison builds on the
            // state kept from the calls before it.
            val analyzer = ChanAnalyzer2()
            fun compare(day: List<MarketData>, n: Int, changeIndices: Map<String, Int>) {
                analyzer.analyze("s", listOf(TradePointConfirmationLevel("day", day), TradePointConfirmationLevel("min", lower.subList(0, n))),
                    config, SecondaryChartConfig(), ChanEngineMode.COMPARE,
                    LevelScope.CURRENT_AND_LOWER_LEVEL, LevelScope.CURRENT_AND_LOWER_LEVEL, changeIndices = changeIndices)
                assertEquals(ChanEngineComparison(true, emptyList()), analyzer.summary, "$n bars, $changeIndices")
            }
            // Each new bar is first seen as a live tick and then rewritten in place before the
            // next bar is appended, while the minute level grows by one bar alongside.
            for (n in 6..bars.size) {
                // Value slots 2 and 3 are close and high; raising both by 0.5 keeps the high at
                // least equal to the close.
                val tick = bars[n - 1].copy(values = bars[n - 1].values.mapIndexed { i, v -> if (i == 2 || i == 3) v + 0.5 else v })
                // A live tick on the last bar (the buffer finds the change itself), then the settled
                // bar rewritten from its index.
                compare(bars.subList(0, n - 1) + tick, n, emptyMap())
                // changeIndices names index n - 1 of the daily level as changed, so the settled
                // bar replaces the tick.
                compare(bars.subList(0, n), n, mapOf("day" to n - 1))
            }
            val result = analyzer.analyze("s", listOf(TradePointConfirmationLevel("day", bars), TradePointConfirmationLevel("min", lower)),
                config, SecondaryChartConfig(), ChanEngineMode.INCREMENTAL, LevelScope.CURRENT_AND_LOWER_LEVEL, LevelScope.CURRENT_AND_LOWER_LEVEL)
            // Minute 36 falls on the day of daily bar 36, so the 1S passes lower-level
            // confirmation.
            assertEquals(listOf("1S|PEN|0|4|36|CURRENT_AND_LOWER_LEVEL"), result.sellPoints1.map { it.signalId })
        }
    }

    @Test
    fun `both backtest engines trade the same confirmed points`() {
        val config = KernelBacktestConfig(100000.0, 0.001, 0.0, 0.5, 0.5, 0.5, 1.0, 1.0, 1.0, SourceScope.ALL)
        fun run(mode: ChanEngineMode) = KernelBacktestRunner.run(
            listOf(KernelBacktestLevel("day", bottoming)), allPoints, SecondaryChartConfig(),
            LevelScope.CURRENT_LEVEL, LevelScope.CURRENT_LEVEL, config, {}, mode,
        )
        val full = run(ChanEngineMode.FULL)
        val incremental = run(ChanEngineMode.INCREMENTAL)
        val snapshot = full.tradePointSnapshots.single()
        // The point stands at bar 36, belongs to pivot 0, and is tradable at bar 37.
        assertEquals(listOf(36, 0, 37), listOf(snapshot.structuralIndex, snapshot.pivotIndex, snapshot.actionableAtIndex))
        assertEquals(full.tradePointSnapshots, incremental.tradePointSnapshots)
        assertEquals(full.trades, incremental.trades)
        assertEquals(full.summary, incremental.summary)
        // 100-share lots: half the cash at 9.35 plus the fee buys 5300 shares.
        assertEquals("买入" to 5300.0, full.trades.first().direction to full.trades.first().quantity)
    }
}
