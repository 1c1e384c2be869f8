package quant.chan.client.screen.backtest

import app.chan.client.startStandIn
import app.chan.client.testHost
import app.chan.client.Environment
import app.chan.client.FileStorage
import app.chan.client.GlobalViewModel
import app.chan.client.Platform
import app.chan.client.TerminalInfoProvider
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.SessionStore
import chan.client.api.BacktestRepository
import chan.client.api.FavoriteRepository
import chan.client.api.SecurityRepository
import chan.client.api.UserRepository
import chan.client.api.apiCall
import com.russhwolf.settings.PropertiesSettings
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.UserLoginByPhoneRequest
import dzx.chan.client.api.data.UserTerminal
import dzx.chan.client.enum.PlatformType
import dzx.chan.client.mqtt.MqttManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.StubServer
import stubs.nowMs
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The backtest job through BacktestViewModel against the stand-in backend: run one, and its record is saved. */
class BacktestViewModelTest {
    companion object {
        private lateinit var server: StubServer


        /** A desktop host with in-memory settings and no disk cache. */
        private val host = testHost()

        @JvmStatic @BeforeAll
        fun start() {
            server = startStandIn("backtest-test")
            SessionStore.restoreSession(host)
            // Earlier tests in this JVM may have pointed the HTTP clients at sessions of their own.
            AuthHttpClient.getToken = { GlobalViewModel.token }
            AuthHttpClient.login = { GlobalViewModel.login(it) }
            AuthHttpClient.setBusy = GlobalViewModel::setBusy
        }

        @JvmStatic @AfterAll
        fun stop() {
            // The session's realtime connection would otherwise outlive this stand-in.
            GlobalViewModel.login(GlobalViewModel.anonymousToken())
            runBlocking { MqttManager.stop() }
            server.stop()
        }
    }

    @Test
    fun `a backtest run on the form's security is saved as the account's record`() = runBlocking {
        val users = UserRepository()
        val captcha = users.fetchCaptcha().getOrThrow()
        val code = apiCall<JsonObject>("/stub/captcha?key=${captcha.key}", needLogin = false).getOrThrow()["code"]!!.jsonPrimitive.content
        val terminal = UserTerminal(clientCode = "0".repeat(32), appVersion = "1.1.2", osVersion = "test", brand = "test", model = "test")
        val token = users.loginByPhone(UserLoginByPhoneRequest("13800000000", "123456", code, captcha.key, terminal)).getOrThrow()
        // FREE may keep no backtest records; SVIP may backtest any stock.
        server.store.findLogin(token.account)!!.apply { memberLevel = "SVIP"; memberExpireAt = nowMs() + 30 * 86_400_000L }
        GlobalViewModel.login(token)
        GlobalViewModel.refreshProfile()
        withTimeout(30_000) { GlobalViewModel.stateFlow.first { it.account == token.account && it.memberLevel == MemberLevel.SVIP } }

        val repository = BacktestRepository()
        val viewModel = BacktestViewModel(SecurityRepository(), repository, FavoriteRepository())
        withTimeout(30_000) { viewModel.stateFlow.first { !it.refreshingRecords && !it.loadingFavoriteSecurities && it.searchMemberLevel == MemberLevel.SVIP } }

        viewModel.runBacktest()
        val state = withTimeout(60_000) { viewModel.stateFlow.first { !it.loading && it.message != null } }

        assertEquals("回测完成", state.message)
        val record = state.records.first()
        assertEquals(record.id, state.selectedRecordId)
        assertTrue(record.result.markets.isNotEmpty())
        val saved = repository.listRecordSummaries().getOrThrow().single { it.id == record.id }
        assertEquals(record.result.summary.finalEquity, saved.result.summary.finalEquity)
        assertEquals(record.result.trades, repository.fetchRecordDetail(record.id).getOrThrow()!!.result.trades)
    }
}
