package app.chan.client.monitor

import app.chan.client.signInSeeded
import app.chan.client.GlobalViewModel
import app.chan.client.startSession
import app.chan.client.stopSession
import chan.client.api.UserRepository
import chan.client.api.apiCall
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.UserLoginByPhoneRequest
import dzx.chan.client.api.data.UserTerminal
import dzx.chan.client.enum.SecurityExchange
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.Security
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
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Monitor plans through MonitorRepository against the stand-in backend, under the membership plan limit. */
class MonitorRepositoryTest {
    companion object {
        private lateinit var server: StubServer

        @JvmStatic @BeforeAll
        fun start() {
            server = startSession("monitor-test")
        }

        @JvmStatic @AfterAll
        fun stop() {
            stopSession(server)
        }
    }

    /**
     * One single-layout cell on one stock. The member test compares its cells against the re-read
     * plan.
     */
    private val plan = MonitorPlan(
        name = "测试盯盘",
        layout = MonitorLayout.SINGLE,
        cells = listOf(MonitorCell(security = Security(code = "600036.SH", symbol = "600036", name = "招商银行", type = SecurityType.STK, exchange = SecurityExchange.SSE))),
    )

    /** Signs in the seeded account with [level] (set by this test's own call, as payment never completes). */
    private suspend fun signIn(level: MemberLevel) {
        val token = signInSeeded().getOrThrow()
        server.store.findLogin(token.account)!!.apply { memberLevel = level.name; memberExpireAt = nowMs() + 30 * 86_400_000L }
        GlobalViewModel.login(token)
        // The profile is re-read so the level written into the store reaches the client state.
        GlobalViewModel.refreshProfile()
        // Waits up to 30 seconds until both the account and the level match, so the repository
        // call sees the new membership.
        withTimeout(30_000) { GlobalViewModel.stateFlow.first { it.account == token.account && it.memberLevel == level } }
    }

    @Test
    fun `a free account's new plan is refused with the plan limit`() = runBlocking {
        signIn(MemberLevel.FREE)

        // A free account's limit is 0. The failure's message, not an exception, carries the
        // refusal.
        val result = MonitorRepository().savePlan(plan)

        assertEquals("当前会员创建盯盘上限为 0，请升级为有效 VIP/SVIP 用户", result.exceptionOrNull()?.message)
    }

    @Test
    fun `a member's plan is saved, re-read with its revision and deleted`() = runBlocking {
        signIn(MemberLevel.VIP)
        val repository = MonitorRepository()

        val saved = repository.savePlan(plan).getOrThrow()
        val read = repository.fetchPlan(saved.id).getOrThrow()
        // Saving assigns a positive revision, and a re-read returns the same revision and cells.
        assertTrue(saved.revision > 0)
        assertEquals(saved.revision, read.revision)
        assertEquals(plan.cells, read.cells)

        // After deletion the plan is neither listed nor fetchable by id.
        repository.deleteMonitor(saved.id, null).getOrThrow()
        assertTrue(repository.fetchPlans().getOrThrow().none { it.id == saved.id })
        assertTrue(repository.fetchPlan(saved.id).isFailure)
    }
}
