package quant.chan.client.screen.backtest

import app.chan.client.signInSeeded
import app.chan.client.startSession
import app.chan.client.stopSession
import app.chan.client.testHost
import app.chan.client.Environment
import app.chan.client.FileStorage
import app.chan.client.GlobalViewModel
import app.chan.client.Platform
import app.chan.client.TerminalInfoProvider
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
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import kotlinx.coroutines.delay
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
            server = startSession("backtest-test", host)
        }

        @JvmStatic @AfterAll
        fun stop() {
            stopSession(server)
        }
    }

    /** Signs in the seeded account with [level], set by this test's own call (payment never completes). */
    private suspend fun signIn(level: MemberLevel) {
        val token = signInSeeded().getOrThrow()
        server.store.findLogin(token.account)!!.apply { memberLevel = level.name; memberExpireAt = nowMs() + 30 * 86_400_000L }
        GlobalViewModel.login(token)
        GlobalViewModel.refreshProfile()
        // Waits until the global state reports both this account and the level, since
        // refreshProfile's result arrives later.
        withTimeout(30_000) { GlobalViewModel.stateFlow.first { it.account == token.account && it.memberLevel == level } }
    }

    private suspend fun readyViewModel(repository: BacktestRepository, level: MemberLevel) =
        BacktestViewModel(SecurityRepository(), repository, FavoriteRepository()).also { viewModel ->
            // The view model takes the signed-in account from the global state on its main thread.
            withTimeout(30_000) { while (viewModel.activeRecordId == null) delay(20) }
            // Ready means the record and favorite loads are over and the view model's search level
            // matches the signed-in level.
            withTimeout(30_000) { viewModel.stateFlow.first { !it.refreshingRecords && !it.loadingFavoriteSecurities && it.searchMemberLevel == level } }
        }

    @Test
    fun `a backtest run on the form's security is saved as the account's record`() = runBlocking {
        signIn(MemberLevel.SVIP)

        val repository = BacktestRepository()
        val viewModel = readyViewModel(repository, MemberLevel.SVIP)

        viewModel.runBacktest()
        // A run gets 60 seconds, and the first state that has stopped loading and carries a
        // message is taken as its outcome.
        val state = withTimeout(60_000) { viewModel.stateFlow.first { !it.loading && it.message != null } }

        assertEquals("回测完成", state.message)
        // The first listed record is taken as the new run's, and it must also be the selected one.
        val record = state.records.first()
        assertEquals(record.id, state.selectedRecordId)
        assertTrue(record.result.markets.isNotEmpty())
        // single throws unless the id is listed exactly once, so the run was saved once.
        val saved = repository.listRecordSummaries().getOrThrow().single { it.id == record.id }
        assertEquals(record.result.summary.finalEquity, saved.result.summary.finalEquity)
        assertEquals(record.result.trades, repository.fetchRecordDetail(record.id).getOrThrow()!!.result.trades)
    }

    /** A 招商银行 daily record of [params] with no trades, saved to the account's records under a fresh id starting with [prefix]. */
    private suspend fun savedRecord(repository: BacktestRepository, prefix: String, params: BacktestParams): BacktestRunRecord {
        val summary = BacktestSummary(100000.0, 100000.0, 0.0, 0.0, 0.0, 0, 0.0, 0.0)
        // The nanoTime suffix keeps ids distinct, since all tests share the seeded account and its
        // records.
        val record = BacktestRunRecord("$prefix-${System.nanoTime()}", "招商银行 日线", "2026-03-04T10:00:00Z", BacktestResult("招商银行", params, emptyList(), summary = summary, equityCurve = emptyList(), trades = emptyList()))
        repository.saveRecord(record).getOrThrow()
        return record
    }

    @Test
    fun `a record deleted from the list is gone from the account's records`() = runBlocking {
        signIn(MemberLevel.VIP)
        val repository = BacktestRepository()
        val record = savedRecord(repository, "delete", BacktestParams("600036.SH", SecurityType.STK, KlineFreq.DAY, AdjustmentType.QFQ, null, null, 100000.0, 0.0003, 0.0005, 0.1, 0.3, 0.6, 0.1, 0.3, 0.6, BacktestSignalSourceScope.ALL))
        val viewModel = readyViewModel(repository, MemberLevel.VIP)
        // Waits until the view model has listed the saved record before deleting it.
        withTimeout(30_000) { viewModel.stateFlow.first { it.records.any { r -> r.id == record.id } } }

        viewModel.deleteRecord(record.id)
        val state = withTimeout(30_000) { viewModel.stateFlow.first { !it.deletingRecords && it.records.none { r -> r.id == record.id } } }

        assertTrue(state.records.none { it.id == record.id })
        assertTrue(repository.listRecordSummaries().getOrThrow().none { it.id == record.id })
    }

    @Test
    fun `filling the form from a listed record uses its detail's fees, sizes and scope`() = runBlocking {
        signIn(MemberLevel.VIP)
        val repository = BacktestRepository()
        // These params differ from the delete test's in their last three numbers and in the PEN
        // scope, so the filled form shows that it came from this record.
        val params = BacktestParams("600036.SH", SecurityType.STK, KlineFreq.DAY, AdjustmentType.QFQ, null, null, 100000.0, 0.0003, 0.0005, 0.1, 0.3, 0.6, 0.2, 0.4, 0.5, BacktestSignalSourceScope.PEN)
        val record = savedRecord(repository, "fill", params)
        val viewModel = readyViewModel(repository, MemberLevel.VIP)
        // The record must be listed without its detail, so filling the form has to fetch that
        // detail.
        withTimeout(30_000) { viewModel.stateFlow.first { it.records.any { r -> r.id == record.id && !r.detailLoaded } } }

        viewModel.fillFormFromRecord(record.id)
        // The PEN scope is taken as the sign that the fill has been applied; the whole form must
        // then equal what createRunRequest builds from the same params and name.
        val form = withTimeout(30_000) { viewModel.stateFlow.first { it.form.sourceScope == BacktestSignalSourceScope.PEN } }.form

        assertEquals(createRunRequest(params, "招商银行"), form)
    }

    @Test
    fun `a free account's run is refused by the record limit before the form is checked`() = runBlocking {
        signIn(MemberLevel.FREE)
        val viewModel = readyViewModel(BacktestRepository(), MemberLevel.FREE)
        // An unparsable cash amount, which the form check would reject if it ran first.
        viewModel.updateForm { it.copy(initialCash = "not a number") }

        viewModel.runBacktest()

        // Asserted right after runBacktest with no wait, so the refusal is in the state by the
        // time the call returns, and loading is not left on.
        assertEquals("当前会员回测记录上限为 0 条，请删除部分记录或升级为有效 VIP/SVIP 用户", viewModel.stateFlow.value.message)
        assertEquals(false, viewModel.stateFlow.value.loading)
    }
}
