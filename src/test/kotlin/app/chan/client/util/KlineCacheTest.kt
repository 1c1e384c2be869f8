/*
 * Checks KlineCache's pure helpers on hand-built KlineResponse series. It covers when an incoming
 * series is older than the cached one, and how cached and incoming bars merge, are capped and are
 * reconciled. It also covers when a minute series that drops a cached minute counts as a
 * regression. The series helper fixes the code, adjustment and validUntil, so only the bars,
 * frequency and generation vary between cases.
 */
package app.chan.client.util

import chan.client.api.MinuteHistoryRegression
import dzx.chan.client.api.data.KlineItem
import dzx.chan.client.api.data.KlineResponse
import kotlinx.datetime.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class KlineCacheTest {

    /**
     * The four values after the first all take close, so a bar's close shows which copy of it won
     * a merge.
     */
    private fun bar(date: String, time: String = "15:00", close: Double = 1.0) =
        KlineItem(date, time, listOf(0.0, close, close, close, close, 100.0, 1000.0))

    private fun series(vararg bars: KlineItem, freq: String = "day", generation: String = "g") =
        KlineResponse(
            code = "600000.SH", name = "x", freq = freq, adjustmentType = "qfq",
            finalizedBars = bars.toList(), generation = generation,
            validUntil = LocalDateTime(2026, 1, 1, 0, 0),
        )

    @Test
    fun olderIncomingSeriesIsStaleAgainstNewerCache() {
        val cached = series(bar("2026-01-05"), bar("2026-01-06"))
        // A series ending 2026-01-05 is older than the cache ending 2026-01-06, while one ending
        // 2026-01-07 is newer.
        assertTrue(KlineCache.isStale(cached, series(bar("2026-01-05")), "Stock"))
        assertFalse(KlineCache.isStale(cached, series(bar("2026-01-06"), bar("2026-01-07")), "Stock"))
        // Nothing cached (the empty base the writer uses for a missing file) never blocks a write.
        assertFalse(KlineCache.isStale(KlineResponse.empty(), series(bar("2026-01-05")), "Stock"))
        // Another series under the same path is not compared.
        assertFalse(KlineCache.isStale(cached, series(bar("2026-01-01"), freq = "week"), "Stock"))
    }

    @Test
    fun mergeUnitesByBarTimeIncomingWinsAndCapKeepsLatest() {
        val cached = series(bar("2026-01-01"), bar("2026-01-02"), bar("2026-01-03", close = 1.0), generation = "old")
        val incoming = series(bar("2026-01-03", close = 9.0), bar("2026-01-05"), bar("2026-01-04"), generation = "new")

        val merged = KlineCache.mergeMarketSessions(cached, incoming, "Stock")
        assertEquals(listOf("2026-01-01", "2026-01-02", "2026-01-03", "2026-01-04", "2026-01-05"), merged.finalizedBars.map { it.date })
        assertEquals(9.0, merged.finalizedBars[2].close)

        // A limit of 3 keeps the three latest of five bars, while null keeps all five.
        val capped = KlineCache.normalize(merged, "", limit = 3)
        assertEquals(listOf("2026-01-03", "2026-01-04", "2026-01-05"), capped.finalizedBars.map { it.date })
        assertEquals(5, KlineCache.normalize(merged, "", limit = null).finalizedBars.size)

        // The reconciled result keeps the capped bars but carries the incoming generation, new.
        val written = KlineCache.reconcile(capped, incoming, "Stock")
        assertEquals("new", written.generation)
        assertEquals(capped.finalizedBars, written.finalizedBars)
    }

    @Test
    fun minuteSeriesMissingACachedMinuteIsARegression() {
        val cached = series(bar("2026-01-05", "09:31"), bar("2026-01-05", "09:32"), bar("2026-01-05", "09:33"), freq = "1min")
        val gap = series(bar("2026-01-05", "09:31"), bar("2026-01-05", "09:33"), freq = "1min")
        // 09:32 is the cached minute absent from the incoming series, and its date and time are
        // what come back.
        assertEquals(MinuteHistoryRegression("2026-01-05", "09:32"), KlineCache.shouldSkipRegression(cached, gap, null, "Stock"))
        // The baseline stands in when nothing is cached.
        assertEquals(MinuteHistoryRegression("2026-01-05", "09:32"), KlineCache.shouldSkipRegression(KlineResponse.empty(), gap, cached, "Stock"))
        // An extra 09:34 is fine: only a cached minute missing from the incoming series counts.
        val complete = series(bar("2026-01-05", "09:31"), bar("2026-01-05", "09:32"), bar("2026-01-05", "09:33"), bar("2026-01-05", "09:34"), freq = "1min")
        assertNull(KlineCache.shouldSkipRegression(cached, complete, null, "Stock"))
        // Day bars are never checked.
        assertNull(KlineCache.shouldSkipRegression(series(bar("2026-01-05"), bar("2026-01-06")), series(bar("2026-01-06")), null, "Stock"))
    }
}
