/*
 * Tests each rule layer of the Chan kernel on hand-built input: bar inclusion and fractals in
 * ChanEngine, the pen length rule in StrokeMode, segment tracking by Tracker, PenStrokeSegmenter
 * and TrendSegmenter, pivot planning and merging, segment divergence with its score, and MACD. The
 * pens helper lays pens six bars apart with fixed trailing indices, so expected bar numbers follow
 * from pen numbers. Several tests also check that feeding input in steps gives the same result as
 * feeding it all at once.
 */
package chan.kernel

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ChanRulesTest {
    /**
     * Values follow the kernel's layout of 0.0, open, close, high, low, volume.
     */
    private fun bar(open: Double, close: Double, high: Double, low: Double) = MarketData("t", listOf(0.0, open, close, high, low, 1.0))

    /** Pens i of a zigzag through [turns], six bars each, all confirmed and finished. */
    private fun pens(vararg turns: Double) = (0 until turns.size - 1).map { i ->
        Pen(i * 6, turns[i], i * 6 + 6, turns[i + 1], i, if (turns[i + 1] > turns[i]) Direction.UP else Direction.DOWN, true, true, i * 6 + 7, i * 6 + 10)
    }

    private fun movements(pens: List<Pen>) = ChanVector.from(pens.map { ChanMovement.from(it) })

    @Test
    fun `inclusion merges along the trend and a top fractal is found on the appended group`() {
        var state = IncrementalKlinePenState()
        for (b in listOf(bar(10.0, 11.0, 11.0, 9.5), bar(10.5, 11.5, 12.0, 10.0), bar(11.0, 11.2, 11.5, 10.5), bar(10.5, 9.5, 11.0, 9.0), bar(9.6, 9.4, 10.8, 9.5))) {
            // Each update returns a new state that is fed back in, so the five bars are processed
            // in order.
            state = ChanEngine.update(state, b, PenConfig(), LongSlots())
        }
        // Going up, bar 2 inside bar 1 keeps the higher high and the higher low; going down, bar 4
        // inside bar 3 keeps the lower high and the lower low.
        assertEquals(
            listOf(ChanMarketData2(11.0, 9.5, true, 0, 0, 0, 0), ChanMarketData2(12.0, 10.5, true, 1, 2, 1, 2), ChanMarketData2(10.8, 9.0, true, 3, 4, 4, 3)),
            state.groups.toList(),
        )
        // In the groups above, the last two indices name the bars that gave the high and the low:
        // 12 from bar 1 and 10.5 from bar 2, then 10.8 from bar 4 and 9.0 from bar 3.
        assertEquals(Direction.DOWN, state.direction)
        // Bars 1 and 2 share a group, yet only bar 2's mark is valid.
        assertEquals(listOf(false, true), listOf(state.marketDataAt(1).isValid, state.marketDataAt(2).isValid))
        // The middle group is a top: remembered as the first fractal, known from bar 3 on.
        assertEquals(Anchor.TOP to 1, state.anchor to state.fractalType)
        assertEquals(3, state.findNextGroup(1, Direction.UP))
        assertNull(state.findNextGroup(1, Direction.DOWN))
    }

    @Test
    fun `a pen needs five bars, and five merged groups when strict or four when lax`() {
        // Bars 1 and 2 merge into one group, so bars 0..4 span four groups.
        val marks = listOf(
            ChanMarketData2(1.0, 0.0, true, 0, 0), ChanMarketData2(2.0, 1.0, false, 1, 2), ChanMarketData2(2.0, 1.0, true, 1, 2),
            ChanMarketData2(3.0, 2.0, true, 3, 3), ChanMarketData2(4.0, 3.0, true, 4, 4), ChanMarketData2(5.0, 4.0, true, 5, 5),
        )
        // Bars 0 to 4 span the groups 0, 1–2, 3 and 4, which is four groups and too few for strict
        // mode.
        assertEquals(listOf(false, true, true), listOf(StrokeMode.STRICT, StrokeMode.LAX, StrokeMode.SIMPLE).map { it.isStrokeValid(marks, 0, 4) })
        // Reaching bar 5 adds a fifth group, which is enough for every mode.
        assertEquals(listOf(true, true, true), listOf(StrokeMode.STRICT, StrokeMode.LAX, StrokeMode.SIMPLE).map { it.isStrokeValid(marks, 0, 5) })
        // Bars 1 to 4 are only four bars, so every mode rejects them.
        assertEquals(listOf(false, false, false), listOf(StrokeMode.STRICT, StrokeMode.LAX, StrokeMode.SIMPLE).map { it.isStrokeValid(marks, 1, 4) })
    }

    @Test
    fun `simple segments start on three overlapping pens and turn on an opposite overlapping triple`() {
        // The zigzag rises through pens 0 to 4 from 10 to 20, then falls through pens 5 to 7 from
        // 20 down to 9.
        val segments = Tracker(SegmentConfig2(), LongSlots()).update(Tracker.State(), ChanVector.from(pens(10.0, 15.0, 12.0, 18.0, 14.0, 20.0, 13.0, 16.0, 9.0))).output
        assertEquals(listOf(0 to 4, 5 to 7), segments.map { it.startPenIndex to it.endPenIndex })
        assertEquals(listOf(Direction.UP, Direction.DOWN), segments.map { it.direction })
        // The first is finished once the next is confirmed, at that segment's confirmation.
        assertEquals(listOf(true to 49, false to null), segments.map { it.finished to it.finishedAtIndex })
        // Starting with a down stroke that the next up stroke passes, the first segment is that up
        // stroke's, then the down one.
        val downFirst = ChanAnalyzer3.analyze(klines(8.0, 10.0, 16.0, 12.0, 18.0, 14.0, 20.0, 13.0, 16.0, 9.0, 11.0), PrimaryChartConfig()).segments
        // Only confirmed segments are compared. 11.8 is the low at turn 12, 20.2 the high at turn
        // 20 and 8.8 the low at turn 9.
        assertEquals(listOf(Triple(Direction.UP, 11.8, 20.2), Triple(Direction.DOWN, 20.2, 8.8)), downFirst.filter { it.confirmed }.map { Triple(it.direction, it.startPrice, it.endPrice) })
    }

    @Test
    fun `a simple trailing unconfirmed segment starts at its own first pen`() {
        val segments = Tracker(SegmentConfig2(), LongSlots()).update(Tracker.State(), ChanVector.from(pens(10.0, 15.0, 12.0, 18.0, 14.0, 20.0, 13.0, 16.0, 9.0, 11.0))).output
        // The extra pen from 9 to 11 becomes segment 8..8 on its own.
        assertEquals(listOf(0 to 4, 5 to 7, 8 to 8), segments.map { it.startPenIndex to it.endPenIndex })
        // Its start bar 48 is pen 8's own start, 8·6.
        assertEquals(Triple(Direction.UP, false, 48), segments.last().let { Triple(it.direction, it.confirmed, it.startIndex) })
    }

    @Test
    fun `feature-sequence segmenting pen by pen equals segmenting all pens at once`() {
        val all = pens(10.0, 15.0, 12.0, 18.0, 14.0, 20.0, 13.0, 16.0, 9.0, 12.0, 10.0, 14.0, 11.0, 17.0, 15.0, 19.0)
        val segmenter = PenStrokeSegmenter(ChanCounter())
        var state = PenStrokeSegmenter.State()
        for (n in 1..all.size) {
            // The state from the previous prefix is carried forward, so each step advances by only
            // the new pen, yet it must match a full rebuild of that prefix.
            state = segmenter.advance(state, ChanVector.from(all.take(n)))
            assertEquals(SegmentBuilder.buildSegments(all.take(n)), state.output.toList(), "after $n pens")
        }
        // After all 15 pens, the last segment, 8 to 14, is still open.
        assertEquals(listOf(0 to 4, 5 to 7, 8 to 14), state.output.map { it.startPenIndex to it.endPenIndex })
        assertEquals(listOf(true, true, false), state.output.map { it.confirmed })
    }

    @Test
    fun `a standardized turning point moved onto a later peak is confirmed no earlier than that peak`() {
        // Pen 6, from 17 to 21, peaks above the 20 where the given up segment ends; the peak is at
        // bar 42.
        val zigzag = pens(10.0, 15.0, 12.0, 18.0, 14.0, 20.0, 17.0, 21.0, 12.0, 16.0, 8.0)
        val segments = listOf(
            Segment2(0, 10.0, 30, 20.0, 0, 4, Direction.UP, true, true, 19, 37),
            Segment2(30, 20.0, 60, 8.0, 5, 9, Direction.DOWN, true, false, 49, null),
        )
        val standardized = TrendSegmenter.buildSegments(segments, zigzag, SegmentConfig2(standardized = true))
        // The up segment's end moves to pen 6, and its confirmation moves from 37 to 61, after the
        // peak's bar 42; the down segment's last field, null in the input, also becomes 61.
        assertEquals(listOf(6 to 61, 9 to 61), standardized.map { it.endPenIndex to it.confirmedAtIndex })
    }

    @Test
    fun `merged pivots leave the way their last part leaves`() {
        // Twelve pens: a drop from 20 to 10, swings narrowing around 11 to 13, then a break from
        // 11.2 up to 16.
        val lines = movements(pens(20.0, 10.0, 14.0, 11.0, 13.0, 10.5, 13.5, 11.0, 13.0, 10.8, 12.5, 11.2, 16.0))
        val parts = listOf(
            Pivot(6, 24, 0, 4, 13.0, 11.0, 14.0, 10.0, Direction.DOWN, Direction.DOWN),
            Pivot(30, 48, 4, 8, 13.0, 11.0, 13.5, 10.5, Direction.DOWN, Direction.DOWN),
            Pivot(54, 66, 8, 11, 12.5, 11.2, 13.0, 10.8, Direction.DOWN, Direction.UP),
        )
        // Each fold step passes the growing list to appendSpan, and the three parts collapse into
        // one pivot.
        val merged = parts.fold(ChanVector.empty<Pivot>()) { spans, part -> appendSpan(spans, part, lines) }.single()
        // The merged pivot takes the up leave of its last part, and 76 is 11·6 + 10, the
        // confirmation value of pen 11, which is that part's end line.
        assertEquals(Triple(Direction.UP, true, 76), Triple(merged.leaveDirection, merged.finished, merged.confirmedAtIndex))
    }

    @Test
    fun `a pivot needs three overlapping inner lines and is finished by a breaking leaving line`() {
        val planner = ChanPlanner(ChanRangeContext(allLineOverlap = true, enterLeaveSameDirection = true, timeValidityEnabled = false), 0, null, LongSlots())
        val overlapping = movements(pens(20.0, 10.0, 14.0, 11.0, 13.0, 9.0, 10.5))
        // An empty scanner state plans all six lines in one pass.
        val pivot = planner.plan(ChanPivotScannerState(), overlapping).output.single()
        assertEquals(listOf(11.0, 13.0, 10.0, 14.0), listOf(pivot.low, pivot.high, pivot.min, pivot.max))
        assertEquals(listOf(0, 4), listOf(pivot.startLineIndex, pivot.endLineIndex))
        assertEquals(true to 34, pivot.finished to pivot.confirmedAtIndex)
        // A leaving line that stays inside leaves the pivot unfinished and unconfirmed.
        val inside = planner.plan(ChanPivotScannerState(), movements(pens(20.0, 10.0, 14.0, 11.0, 13.0, 11.5))).output.single()
        // The last line only falls to 11.5, which stays inside the range from 11 to 13.
        assertEquals(false to null, inside.finished to inside.confirmedAtIndex)
        // Trending lines do not overlap.
        assertTrue(planner.plan(ChanPivotScannerState(), movements(pens(20.0, 16.0, 17.0, 12.0, 13.0, 8.0))).output.isEmpty())
        // Planning a prefix first and then the whole equals planning the whole at once.
        val prefix = planner.plan(ChanPivotScannerState(), ChanVector.from(overlapping.take(4)))
        // The prefix state covers the first four lines; continuing it with all six must give
        // exactly the pivot found in one pass.
        assertEquals(pivot, planner.plan(prefix, overlapping).output.single())
    }

    @Test
    fun `segment divergence needs a new low with a smaller MACD area and is scored`() {
        // A down segment whose last pen makes a new low below its pivot, far weaker than the
        // pivot's entering pen.
        val chan = ChanAnalyzer3.analyze(klines(45.0, 40.0, 30.0, 35.0, 20.0, 28.0, 24.0, 32.0, 22.0, 25.0, 19.0, 27.0), PrimaryChartConfig())
        // The compared pen falls from 35 to 20 starting at bar 18, and the current pen falls from
        // 25 to 19 starting at bar 54; the point is bar 60, where 19 is reached.
        val point = chan.segmentDivergences.single()
        assertEquals(listOf(60, 18, 54), listOf(point.index, point.compared.startIndex, point.current.startIndex))
        assertEquals(DivergenceKind.CONSOLIDATION to Direction.DOWN, point.kind to point.direction)
        assertTrue(point.areaRatio < 0.1 && point.difWeaker)
        // Bearish weights 60/30/10: MACD and DIF graded 100, equal volume graded 0.
        assertEquals(90 to 5, point.score?.score() to point.score?.level())
        // A hidden bottom divergence config drops it; candidates hidden drop it while unfinished.
        val hidden = PrimaryChartConfig(segmentBottomDivergence = SegmentDivergenceConfig2(showCandidates = false))
        // These are the same bars as above; only the bottom-divergence setting differs.
        assertTrue(ChanAnalyzer3.analyze(klines(45.0, 40.0, 30.0, 35.0, 20.0, 28.0, 24.0, 32.0, 22.0, 25.0, 19.0, 27.0), hidden).segmentDivergences.isEmpty())
    }

    @Test
    fun `divergence score grades each factor and a bad volume bar voids volume`() {
        val compared = SegmentDivergenceLeg(0, 1, 10.0, 20.0, macdArea = 10.0, difExtreme = 2.0)
        val current = SegmentDivergenceLeg(2, 3, 20.0, 25.0, macdArea = 6.0, difExtreme = 1.0)
        val volumes = listOf(100.0, 100.0, 30.0, 30.0).map { MarketData("t", listOf(0.0, 1.0, 1.0, 1.0, 1.0, it)) }
        // The legs' bar indices, 0–1 and 2–3, pair with volume sums of 200 and 60, giving the 0.3
        // ratio alongside MACD area 6/10 and DIF 1/2.
        val score = SegmentDivergenceCalculator.calculate(Direction.UP, compared, current, volumes)
        // Ratios 0.6, 0.5 and 0.3 grade 50, 75 and 100: 25 + 22.5 + 20.
        assertEquals(listOf(50, 75, 100), score.items.map { it.gradePercent })
        // 25 + 22.5 + 20 = 67.5, which rounds to 68.
        assertEquals(68 to 4, score.score() to score.level())
        val broken = volumes.mapIndexed { i, bar -> if (i == 3) MarketData("t", listOf(0.0, 1.0, 1.0, 1.0, 1.0, Double.NaN)) else bar }
        // One NaN volume leaves the whole score null, not just the volume factor.
        assertNull(SegmentDivergenceCalculator.calculate(Direction.UP, compared, current, broken).score())
    }

    @Test
    fun `MACD is seeded with running means and the incremental form matches the list form`() {
        // Fast EMA(2) of 2, 4, 6 is 2, 3, 5; slow EMA(1) is the prices, so DIF is 0, -1, -1.
        assertEquals(listOf(0.0, -1.0, -1.0), macd(listOf(2.0, 4.0, 6.0), 2, 1, 9).map { it.dif })
        val closes = klines(10.0, 14.0, 11.0, 16.0, 12.0).map { it.close }
        // Each update returns a new state that is fed the next close; the list form below uses 12,
        // 26 and 9, which the default config must match.
        val incremental = closes.fold(IncrementalMacdState()) { state, close -> state.update(close, MACDIndicatorConfig()) }
        val list = macd(closes, 12, 26, 9)
        assertEquals(list.size, incremental.values.size)
        list.zip(incremental.values).forEach { (a, b) ->
            assertEquals(a.dif, b.dif, 1e-9)
            assertEquals(a.macd, b.macd, 1e-9)
        }
    }
}
