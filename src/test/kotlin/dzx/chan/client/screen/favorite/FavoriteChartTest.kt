/*
 * Drives the favorites chart through its title bar and checks its panes, which load K-lines from a
 * StubServer started once for the class. showChart composes FavoriteTitleBar and FavoriteChart
 * under the test's own ViewModelStoreOwner and captures, through Koin qualifiers, the first pane's
 * ChartViewModel, the secondary chart and the shared chart state, so tests read and drive the same
 * instances the composables use. It then selects 600036.SH and waits for daily bars; each test
 * builds on that, signing in first where the server must store something for the account. The last
 * test composes only the market status popup.
 */
package dzx.chan.client.screen.favorite

import app.chan.client.signInSeeded
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import app.chan.client.chart.indicator.SecondaryChartIntent
import app.chan.client.chart.indicator.SecondaryChartViewModel
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performMouseInput
import app.chan.client.memoryStorage
import app.chan.client.GlobalViewModel
import app.chan.client.Platform
import app.chan.client.SyncMode
import app.chan.client.util.JsonConfig
import dzx.chan.client.api.data.UserChartConfig
import chan.client.api.UserRepository
import chan.client.api.apiCall
import chan.client.chart.drawing.DrawingApi
import chan.client.chart.drawing.DrawingKind
import chan.client.chart.drawing.DrawingScope
import dzx.chan.client.api.data.UserLoginByPhoneRequest
import dzx.chan.client.api.data.UserTerminal
import dzx.chan.client.chart.enum.AdjustmentType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import app.chan.client.chart.model.ChartSharedAction
import app.chan.client.chart.model.ChartSharedViewModel
import app.chan.client.chart.model.ChartViewModel
import androidx.compose.ui.geometry.Rect
import trading.chan.client.chart.coordinate.KlineCoordinate
import app.chan.client.desktopModules
import app.chan.client.startSession
import app.chan.client.stopSession
import app.chan.client.testHost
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
            // The drawings keep their local copy in files: here in memory.
            server = startSession("favorite-chart-test", object : Platform by testHost() {
                override val appState = memoryStorage()
            })
            // startKoin throws when a Koin context is already running, so it starts one only when
            // none is.
            if (GlobalContext.getOrNull() == null) startKoin { modules(desktopModules()) }
        }

        @JvmStatic @AfterAll
        fun stop() {
            stopSession(server)
        }
    }

    /**
     * JUnit makes a new test instance per method by default, so each test gets an empty store and
     * so new view models.
     */
    private val owner = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }

    /** The first pane's chart, as the favorites chart gets it from Koin. */
    private var pane: ChartViewModel? = null
    /**
     * Set during composition by showChart, null before it.
     */
    private var secondaryChart: SecondaryChartViewModel? = null
    private var shared: ChartSharedViewModel? = null
    /**
     * Null until showChart has composed the pane.
     */
    private fun firstPane() = pane?.state?.value

    private val cmb = Security(code = "600036.SH", symbol = "600036", name = "招商银行", type = SecurityType.STK, exchange = SecurityExchange.SSE)

    /** Shows the favorites chart of 招商银行 and waits for its daily K-lines. */
    private fun ComposeUiTest.showChart(chart: FavoriteViewModel = FavoriteViewModel(SecurityRepository())) {
        setContent {
            // One settings state, passed to both the title bar and the chart.
            val settings = remember { mutableStateOf<String?>(null) }
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                // Reassigned on every recomposition; with the same owner and qualifier Koin
                // returns the instance already in the store.
                pane = koinViewModel(qualifier = named("standardChartViewModel1"))
                secondaryChart = koinViewModel(qualifier = named("secondaryChartViewModel"))
                shared = koinViewModel(qualifier = named("chartSharedViewModel1"))
                Column { FavoriteTitleBar(chart, settings) {}; FavoriteChart(chart, settings) }
            }
        }
        // Called after setContent, so the panes are composed when the security changes.
        chart.handleAction(ChartAction.SecurityChange(cmb))
        // Needs all three: the daily period, loading done and bars present; 60 s allows for the
        // first load from the server.
        waitUntil(timeoutMillis = 60_000) { firstPane()?.let { it.klineFreq == KlineFreq.DAY && !it.isLoading && it.markets.isNotEmpty() } == true }
    }

    /**
     * Returns the token so that a test can query the server for that account.
     */
    private fun login() = runBlocking {
        signInSeeded().getOrThrow().also { GlobalViewModel.login(it) }
    }

    @Test
    fun `a preset saved from the chart settings is listed and applied`() = runComposeUiTest {
        login()
        showChart()
        val secondary = secondaryChart!!
        // Configuration before the preset is saved; applying the preset should bring it back.
        val saved = secondary.configState.value

        onAllNodesWithText("配置快照").onFirst().performClick()
        onAllNodesWithText("保存当前配置").onFirst().performClick()
        // The preset name goes into the only text field on screen.
        onNode(hasSetTextAction()).performTextInput("看KDJ")
        onNodeWithText("保存").performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("看KDJ").fetchSemanticsNodes().isNotEmpty() }

        // Toggles KDJ after saving so that it differs from the preset; applying the preset then
        // restores kdjVisible.
        secondary.handleIntent(SecondaryChartIntent.ToggleKdj)
        onAllNodesWithText("应用").onFirst().performClick()
        waitUntil { secondary.configState.value.kdjVisible == saved.kdjVisible }
    }

    @Test
    fun `a trend line drawn on the chart is saved to the account's drawings`() = runComposeUiTest {
        val token = login()
        showChart()

        onAllNodesWithContentDescription("画线").onFirst().performClick()
        onAllNodesWithContentDescription("趋势线").onFirst().performClick()
        // On the root, moves to and clicks at 30%, 30% and then at 50%, 20% of the width and
        // height, 200 ms apart: the two ends of the trend line.
        onAllNodes(isRoot()).onFirst().performMouseInput {
            for (point in listOf(Offset(width * 0.3f, height * 0.3f), Offset(width * 0.5f, height * 0.2f))) {
                moveTo(point)
                advanceEventTime(200)
                click(point)
                advanceEventTime(200)
            }
        }

        // The drawing is looked up under the wire key of the stock type, its code and the QFQ
        // adjustment.
        val scope = DrawingScope(SecurityType.STK, cmb.code, AdjustmentType.QFQ).wireKey()
        // Polls the server; a null answer counts as no drawings.
        waitUntil(timeoutMillis = 30_000) { runBlocking { DrawingApi.fetchDrawings(token.account, scope) }?.items.orEmpty().isNotEmpty() }
        // single fails if more than one drawing was saved for the scope.
        val saved = runBlocking { DrawingApi.fetchDrawings(token.account, scope) }!!.items.single()
        // The payload is checked as text for the TREND kind's name.
        assertTrue(DrawingKind.TREND.name in saved.payload)
    }

    /**
     * No sign-in: the period change needs only market data.
     */
    @Test
    fun `a period chosen in the title bar reloads the chart at that period`() = runComposeUiTest {
        showChart()
        // Daily bar count, taken before switching.
        val days = firstPane()!!.markets.size

        onAllNodesWithText("周").onFirst().performClick()

        waitUntil(timeoutMillis = 60_000) { firstPane()?.let { it.klineFreq == KlineFreq.WEEK && !it.isLoading && it.markets.isNotEmpty() } == true }
        // The test expects fewer weekly bars than daily ones.
        assertTrue(firstPane()!!.markets.size < days)
    }

    @Test
    fun `an adjustment taken from the server before the chart loads is the one it loads and shows`() = runComposeUiTest {
        val chart = FavoriteViewModel(SecurityRepository())
        // Snapshot of the global state; both configs are built from it, so the restore brings back
        // the original one.
        val state = GlobalViewModel.stateFlow.value
        // Encodes the config as JSON and applies it as a remote sync for the current sync key at
        // the given revision.
        fun take(config: UserChartConfig, revision: Long) =
            GlobalViewModel.applyRemoteConfig(state.syncKey, JsonConfig.json.encodeToString(UserChartConfig.serializer(), config), revision, SyncMode.REMOTE_SYNC)

        // As at a first sign-in: the server's config comes before the first security is shown.
        take(UserChartConfig(primaryChartConfig = state.primaryChartConfig.copy(adjustmentType = AdjustmentType.HFQ), secondaryChartConfig = state.secondaryChartConfig), state.configRevision + 1)
        // The revisions go +1 then +2, so the restore is newer than the change, and the finally
        // restores the original adjustment even if the wait times out.
        try {
            showChart(chart)
            // Both the pane and the favorites view model must report HFQ, the pane after it has
            // finished loading.
            waitUntil(timeoutMillis = 60_000) { firstPane()?.let { it.adjustmentType == AdjustmentType.HFQ && !it.isLoading } == true && chart.uiState.value.adjustmentType == AdjustmentType.HFQ }
        } finally {
            take(UserChartConfig(primaryChartConfig = state.primaryChartConfig, secondaryChartConfig = state.secondaryChartConfig), state.configRevision + 2)
        }
    }

    @Test
    fun `the interval clear button removes the interval marks`() = runComposeUiTest {
        val chart = FavoriteViewModel(SecurityRepository())
        showChart(chart)
        // A bar picked on the chart: its interval marks the pane and shows the clear button.
        val nestings = pane!!.findNestings(KlineCoordinate(Rect.Zero, firstPane()!!.markets.lastIndex))
        // Fails early if the last bar lies in no interval.
        assertTrue(nestings.isNotEmpty())
        // Puts the intervals into the shared state and shows the button, as a pick on the chart
        // would.
        shared!!.onAction(ChartSharedAction.ChangeIntervalNestings(nestings))
        chart.handleAction(ChartAction.IntervalCleanBtnVisibleChange(true))

        onAllNodesWithContentDescription("清除区间").onFirst().performClick()

        // Default wait; the click must empty the shared intervals.
        waitUntil { shared!!.stateFlow.value.intervalNestings.isEmpty() }
    }

    @Test
    fun `the market status popup's diagnosis button opens the diagnosis`() = runComposeUiTest {
        // Only the market status part, under the same owner.
        setContent { CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { FavoriteChartMarketStatus() } }

        // Matched by substring, since the description goes on after the colon.
        onAllNodesWithContentDescription("行情状态：", substring = true).onFirst().performClick()
        onNodeWithText("故障诊断").performClick()

        // The diagnosis view is present after the click.
        onNodeWithText("显示故障诊断").assertExists()
    }
}
