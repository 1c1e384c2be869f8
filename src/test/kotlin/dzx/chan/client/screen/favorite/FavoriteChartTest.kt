package dzx.chan.client.screen.favorite

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import app.chan.client.chart.model.ChartViewModel
import app.chan.client.desktopModules
import app.chan.client.startStandIn
import app.chan.client.testHost
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.SessionStore
import chan.client.api.SecurityRepository
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.enum.SecurityExchange
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.Security
import dzx.chan.client.screen.favorites.ChartAction
import dzx.chan.client.screen.favorites.FavoriteViewModel
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.koin.core.context.GlobalContext
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import stubs.StubServer
import kotlin.test.Test
import kotlin.test.assertTrue

/** The favorites chart's title bar drives its panes, which load from the stand-in backend (stubs/). */
@OptIn(ExperimentalTestApi::class)
class FavoriteChartTest {
    companion object {
        private lateinit var server: StubServer

        @JvmStatic @BeforeAll
        fun start() {
            server = startStandIn("favorite-chart-test")
            AuthHttpClient.getToken = { null }
            SessionStore.restoreSession(testHost())
            if (GlobalContext.getOrNull() == null) startKoin { modules(desktopModules()) }
        }

        @JvmStatic @AfterAll
        fun stop() = server.stop()
    }

    private val owner = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }

    /** The first pane's chart, as the favorites chart gets it from Koin. */
    private var pane: ChartViewModel? = null
    private fun firstPane() = pane?.state?.value

    @Test
    fun `a period chosen in the title bar reloads the chart at that period`() = runComposeUiTest {
        val chart = FavoriteViewModel(SecurityRepository())
        setContent {
            val settings = remember { mutableStateOf<String?>(null) }
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                pane = koinViewModel(qualifier = named("standardChartViewModel1"))
                Column { FavoriteTitleBar(chart, settings) {}; FavoriteChart(chart, settings) }
            }
        }
        chart.handleAction(ChartAction.SecurityChange(Security(code = "600036.SH", symbol = "600036", name = "招商银行", type = SecurityType.STK, exchange = SecurityExchange.SSE)))
        waitUntil(timeoutMillis = 60_000) { firstPane()?.let { it.klineFreq == KlineFreq.DAY && !it.isLoading && it.markets.isNotEmpty() } == true }
        val days = firstPane()!!.markets.size

        onAllNodesWithText("周").onFirst().performClick()

        waitUntil(timeoutMillis = 60_000) { firstPane()?.let { it.klineFreq == KlineFreq.WEEK && !it.isLoading && it.markets.isNotEmpty() } == true }
        assertTrue(firstPane()!!.markets.size < days)
    }
}
