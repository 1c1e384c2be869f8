package app.chan.client.monitor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import app.chan.client.GlobalViewModel
import app.chan.client.Platform
import app.chan.client.desktopModules
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.memoryStorage
import app.chan.client.signInSeeded
import app.chan.client.startSession
import app.chan.client.stopSession
import app.chan.client.testHost
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.enum.SecurityExchange
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.Security
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import stubs.StubServer
import stubs.nowMs
import stubs.str
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.minutes

/** A monitor window's 1分 cell takes the stand-in's live bars; a signal they raise is journaled and uploaded. */
@OptIn(ExperimentalTestApi::class)
class MonitorSignalTest {
    companion object {
        private lateinit var server: StubServer
        private val storage = memoryStorage()

        @JvmStatic @BeforeAll
        fun start() {
            // A trading morning of the stand-in's market, its clock running on from here: the 09:57 bar closes 40 s on, and the
            // 09:58 bar then opening makes a new 1B of 09:55 on 招商银行's 1分 chart; no other signal comes or goes till 10:04.
            System.setProperty("stub.now", "2026-03-04T09:56:20")
            server = startSession("monitor-signal-test", object : Platform by testHost() {
                override val appState = storage
            })
            System.clearProperty("stub.now")
            if (GlobalContext.getOrNull() == null) startKoin { modules(desktopModules()) }
        }

        @JvmStatic @AfterAll
        fun stop() {
            stopSession(server)
        }
    }

    private val cmb = Security(code = "600036.SH", symbol = "600036", name = "招商银行", type = SecurityType.STK, exchange = SecurityExchange.SSE)

    @Test
    fun `a live bar on a 1分 cell raises a signal that reaches the journal and the stand-in`() = runComposeUiTest(testTimeout = 2.minutes) {
        val account = runBlocking {
            val token = signInSeeded().getOrThrow()
            server.store.findLogin(token.account)!!.apply { memberLevel = MemberLevel.VIP.name; memberExpireAt = nowMs() + 30 * 86_400_000L }
            GlobalViewModel.login(token)
            GlobalViewModel.refreshProfile()
            withTimeout(30_000) { GlobalViewModel.stateFlow.first { it.account == token.account && it.memberLevel == MemberLevel.VIP } }
            token.account
        }
        val points = PrimaryChartConfig(buy1PointVisible = true, buy2PointVisible = true, buy3PointVisible = true,
            sell1PointVisible = true, sell2PointVisible = true, sell3PointVisible = true)
        val plan = runBlocking {
            MonitorRepository().savePlan(MonitorPlan(name = "分钟盯盘", layout = MonitorLayout.SINGLE,
                cells = listOf(MonitorCell(security = cmb, period = KlineFreq.MINUTE1)), primaryConfig = points)).getOrThrow()
        }
        setContent { MonitorWindowContent(plan.id) }

        fun uploaded() = runBlocking { server.store.mutex.withLock { server.store.findLogin(account)!!.monitorLogs[plan.id].orEmpty().toList() } }
        waitUntil(timeoutMillis = 75_000) { uploaded().isNotEmpty() }
        // Only the live bar's new signal is sent: none of the loaded bars' signals counts as new.
        assertEquals(listOf("1B 2026-03-04 09:55"), uploaded().map { "${it.str("signalType")} ${it.str("structuralTime")}" })

        // The upload's receipts come back into the journal: each uploaded signal is kept there, no longer pending.
        fun journal() = MonitorLocalRuntime(account, plan.id, storage) { error("not used") }.also { runBlocking { it.load() } }.journal.value
        waitUntil(timeoutMillis = 10_000) { journal().let { j -> uploaded().all { it.str("signalKey") in j.records && it.str("signalKey") !in j.pending } } }
    }
}
