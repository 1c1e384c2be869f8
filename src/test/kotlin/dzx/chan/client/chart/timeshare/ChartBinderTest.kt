package dzx.chan.client.chart.timeshare

import app.chan.client.startStandIn
import app.chan.client.testHost
import app.chan.client.Environment
import app.chan.client.FileStorage
import app.chan.client.Platform
import app.chan.client.util.SessionStore
import com.russhwolf.settings.PropertiesSettings
import dzx.chan.client.enum.PlatformType
import app.chan.client.util.AuthHttpClient
import app.chan.client.chart.indicator.PrimaryChartConfig
import chan.client.api.SecurityRepository
import dzx.chan.client.api.data.TimeShareSnapshotRequest
import dzx.chan.client.enum.SecurityExchange
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.Security
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.StubServer
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The time-share view model loads its snapshot from the stand-in backend. */
class ChartBinderTest {
    companion object {
        private lateinit var server: StubServer


        /** A desktop host with in-memory settings and no file storage, so nothing is cached on disk. */
        private val host = testHost()

        @JvmStatic @BeforeAll
        fun start() {
            // A past trading day's session (as -Dstub.now gives the stand-in), so its snapshot is not today's.
            System.setProperty("stub.now", "2026-03-04T10:17")
            server = try { startStandIn("timeshare-test") } finally { System.clearProperty("stub.now") }
            AuthHttpClient.getToken = { null }
            AuthHttpClient.setBusy = { }
            SessionStore.restoreSession(host)
        }

        @JvmStatic @AfterAll
        fun stop() = server.stop()
    }

    @Test
    fun `ChartBinder loads a time-share snapshot`() = runBlocking {
        val cmb = Security(code = "600036.SH", symbol = "600036", name = "招商银行", type = SecurityType.STK, exchange = SecurityExchange.SSE)
        val binder = ChartBinder(SecurityRepository(), realtimeAllowed = false)
        binder.loadSecurity(cmb, 0)
        val loaded = withTimeout(30_000) { binder.state.first { !it.isLoading } }
        assertNull(loaded.errorMessage)
        assertEquals("600036.SH", loaded.snapshot?.code)
        assertTrue(loaded.points.isNotEmpty())
        // Points run from 09:30 without gaps, and each minute of the day has a market entry.
        assertEquals(loaded.points.indices.toList(), loaded.points.map { it.slot })
        assertEquals(loaded.points.size, loaded.markets.size)
        assertTrue(binder.reload())
        binder.release()
    }

    @Test
    fun `time-share pen ends mark the low as buy and the high as sell`() = runBlocking {
        val response = SecurityRepository().fetchTimeShare(TimeShareSnapshotRequest("600036.SH", SecurityType.STK), forceRefresh = true).getOrThrow()
        val extremes = buildSnapshot(response, PrimaryChartConfig()).extremes.sortedBy { it.index }
        // Along the day a buy (pen low) and the next sell (pen high) are one pen apart.
        val pens = extremes.zipWithNext().filter { (a, b) -> a.buy != b.buy }
        assertTrue(pens.isNotEmpty())
        pens.forEach { (a, b) ->
            assertTrue(if (a.buy) a.price < b.price else a.price > b.price)
        }
    }

    @Test
    fun `a past day's time-share keeps the snapshot's previous close over the title bar's quote`() = runBlocking {
        // The quote of a free account is the last finished day (here one implying a previous close of 100).
        val quoted = Security(code = "600036.SH", symbol = "600036", name = "招商银行", type = SecurityType.STK, exchange = SecurityExchange.SSE, latestPrice = 110.0, change = 10.0, pctChg = 10.0)
        val served = SecurityRepository().fetchTimeShare(TimeShareSnapshotRequest(quoted.code, quoted.type), forceRefresh = true).getOrThrow()!!
        val binder = ChartBinder(SecurityRepository(), realtimeAllowed = false)
        binder.loadSecurity(quoted, 0)
        val loaded = withTimeout(30_000) { binder.state.first { !it.isLoading } }
        assertEquals(served.preClose, loaded.snapshot?.preClose)
        binder.release()
    }
}
