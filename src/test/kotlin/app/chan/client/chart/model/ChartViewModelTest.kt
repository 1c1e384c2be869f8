package app.chan.client.chart.model

import app.chan.client.startStandIn
import app.chan.client.testHost
import app.chan.client.CasResult
import app.chan.client.Environment
import app.chan.client.FileStorage
import app.chan.client.Platform
import app.chan.client.TerminalInfoProvider
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.SessionStore
import chan.client.api.SecurityRepository
import androidx.compose.ui.geometry.Offset
import com.russhwolf.settings.PropertiesSettings
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.enum.PlatformType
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
import trading.chan.client.chart.coordinate.TrendCoordinate
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The chart view model loads K-lines from the stand-in backend and publishes the chart model. */
class ChartViewModelTest {
    companion object {
        private lateinit var server: StubServer


        @JvmStatic @BeforeAll
        fun start() {
            server = startStandIn("chart-test")
            AuthHttpClient.getToken = { null }
            // A desktop host without a local file cache: every load goes to the backend.
            SessionStore.restoreSession(testHost())
        }

        /**
         * Only the server is stopped; this class restored a session but never logged in, so there
         * is nothing to sign out.
         */
        @JvmStatic @AfterAll
        fun stop() = server.stop()
    }

    @Test
    fun `ChartViewModel loads a chart for a symbol`() = runBlocking {
        val cmb = Security(code = "600036.SH", symbol = "600036", name = "招商银行", type = SecurityType.STK, exchange = SecurityExchange.SSE)
        val chart = ChartViewModel(apiRepository = SecurityRepository())

        // Daily, forward-adjusted K-lines for the given security, loaded through the real
        // SecurityRepository.
        chart.handleAction(ChartAction.LoadMarketData(cmb, KlineRequest(cmb.code, cmb.type, KlineFreq.DAY, AdjustmentType.QFQ)))

        val state = withTimeout(60_000) {
            // Waits for loading to be over and for a Chan calculation to have published a non-zero
            // generation. A timeout fails after 60 seconds.
            chart.state.first { !it.isLoading && it.chan.calculationGeneration != 0L }
        }
        assertEquals(KlineFreq.DAY, state.klineFreq)
        assertEquals("600036.SH", state.security?.code)
        // The loaded state must be complete: over 100 bars, at least one pen, and Chan data on the
        // last bar.
        assertTrue(state.markets.size > 100)
        assertTrue(state.chan.pens.isNotEmpty())
        assertTrue(state.markets.last().chanMarketData != null)
    }

    @Test
    fun `an index loaded before the chart is measured keeps its security type`() {
        val shared = ChartSharedViewModel()
        // The data arrive with an empty bar list, before any measurement, and the IDX type must
        // still be kept.
        shared.onAction(ChartSharedAction.LoadData(true, SecurityType.IDX, KlineFreq.DAY, emptyList(), Chan(), 0.1f))
        assertEquals(SecurityType.IDX, shared.stateFlow.value.securityType)
    }

    @Test
    fun `switching the security drops the old security's trend lines`() {
        val mouse = ChartMouseViewModel()
        // One trend line from (0,0) to (40,20) is set, then a different security is chosen, which
        // must clear it.
        mouse.handleAction(ChartMouseAction.ChangeTrendCoordinates(listOf(TrendCoordinate(Offset(0f, 0f), Offset(40f, 20f), 0))))
        mouse.handleAction(ChartMouseAction.ChangeSecurity(Security(code = "000001.SH", symbol = "000001", name = "上证指数", type = SecurityType.IDX, exchange = SecurityExchange.SSE)))
        assertTrue(mouse.state.value.trendCoordinates.isEmpty())
    }
}
