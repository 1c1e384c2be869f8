package dzx.chan.client.userinfo

import app.chan.client.signInSeeded
import app.chan.client.GlobalViewModel
import app.chan.client.MessageFilterCollector
import app.chan.client.startStandIn
import app.chan.client.testHost
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.SessionStore
import chan.client.alert.AlertViewModel
import chan.client.api.UserRepository
import chan.client.api.apiCall
import dzx.chan.client.api.data.Token
import dzx.chan.client.api.data.TradePointAlertRuleSaveRequest
import dzx.chan.client.api.data.TradePointReminderSecurityScope
import dzx.chan.client.api.data.UserLoginByPhoneRequest
import dzx.chan.client.api.data.UserTerminal
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.mqtt.MqttManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.StubServer
import stubs.nowMs
import stubs.obj
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The 提醒面板's view models against the stand-in backend: reminder rules (提醒) and the pushed alert log (日志). */
class TradePointReminderTest {
    companion object {
        private lateinit var server: StubServer
        private lateinit var account: String

        @JvmStatic @BeforeAll
        fun start() = runBlocking {
            server = startStandIn("reminder-test")
            SessionStore.restoreSession(testHost())
            var session: Token? = null
            AuthHttpClient.getToken = { session }
            session = signInSeeded().getOrThrow()
            GlobalViewModel.login(session!!)
            account = session!!.account
        }

        @JvmStatic @AfterAll
        fun stop() {
            GlobalViewModel.login(GlobalViewModel.anonymousToken())
            runBlocking { MqttManager.stop() }
            server.stop()
        }

        /** Only a test's own call sets a member level. */
        private fun setLevel(level: String) {
            server.store.findLogin(account)!!.apply { memberLevel = level; memberExpireAt = nowMs() + 30 * 86_400_000L }
        }
    }

    @Test
    fun `a free account's new rule is refused, and a member's rule created through the panel's view model is listed from the stand-in`() = runBlocking(Dispatchers.Main) {
        setLevel("FREE")
        val request = TradePointAlertRuleSaveRequest(
            securityScope = TradePointReminderSecurityScope.SECURITY, securityType = SecurityType.STK, securityCode = "600036.SH",
            securityName = "招商银行", signalTypes = listOf("1B", "1S"), klineFreq = KlineFreq.MINUTE30.code,
        )
        val refused = CompletableDeferred<Set<KlineFreq>>()
        // createRules takes a success callback and then one that receives the refused frequencies.
        // Here success fails the deferred, so only a refusal completes it.
        TradePointAlertViewModel2.createRules(listOf(request), { refused.completeExceptionally(AssertionError("saved")) }) { refused.complete(it) }
        // The single MINUTE30 request is refused, so the refused set is exactly that one
        // frequency.
        assertEquals(setOf(KlineFreq.MINUTE30), withTimeout(30_000) { refused.await() })
        assertTrue("升级 VIP 后可为自选证券创建提醒" in ToasterViewModel.state.value.message)

        setLevel("SVIP")
        val created = CompletableDeferred<Unit>()
        TradePointAlertViewModel2.createRules(listOf(request), { created.complete(Unit) }) { created.completeExceptionally(AssertionError("refused: $it")) }
        withTimeout(30_000) { created.await() }
        // After reset and reload, the first non-empty list must hold only the SVIP rule; a single
        // entry shows that the refused free request was not stored.
        TradePointAlertViewModel2.reset()
        TradePointAlertViewModel2.reloadRules()
        val listed = withTimeout(30_000) { TradePointAlertViewModel2.state.first { it.rules.isNotEmpty() } }.rules
        assertEquals(listOf("600036.SH" to "30min"), listed.map { it.securityCode to it.klineFreq })
    }

    @Test
    fun `an alert published on the account's topic reaches the log and is toasted by the alert manager`(): Unit = runBlocking(Dispatchers.Main) {
        // The client subscribes the alert topic for members only, once its profile says so.
        setLevel("VIP")
        GlobalViewModel.refreshProfile()
        withTimeout(30_000) { GlobalViewModel.stateFlow.first { GlobalViewModel.hasActiveMembership } }
        AlertViewModel.selectSymbol(account)
        // runBlocking waits for its children, so this collecting coroutine is cancelled in
        // finally, or the test would never return.
        val collecting = launch { MqttManager.messages.collect(MessageFilterCollector(onlyOwn = true)) }
        // Every time field of the alert uses the current minute in Shanghai time, formatted with
        // the seconds fixed at 00.
        val now = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:00"))
        val alert = obj(
            "id" to "alert-1", "securityType" to "STK", "securityCode" to "600036.SH", "securityName" to "招商银行", "klineFreq" to "30min",
            "signalType" to "2B", "signalSource" to "PEN", "lifecycleStatus" to "CONFIRMED", "lifecycleVersion" to 1, "structuralTime" to now,
            "signalTime" to now, "signalPrice" to 35.2, "memberScope" to "VIP", "read" to false, "createTime" to now,
        )
        server.store.findLogin(account)!!.alerts += alert
        try {
            // Published again until the client's subscription is in place.
            withTimeout(30_000) {
                // Broker.publish sends non-retained messages, so a message sent before the client
                // subscribes is lost; repeating every 500 ms until the log shows alert-1 covers
                // that. The broker lets only this account read app/alarm/bs/user/{account}.
                while (TradePointAlertViewModel.state.value.alerts.none { it.id == "alert-1" }) {
                    server.broker.publish("app/alarm/bs/user/$account", alert)
                    delay(500)
                }
            }
            // The expected toast joins the alert's securityName 招商银行 and its signalType 2B.
            withTimeout(30_000) { ToasterViewModel.state.first { it.message == "招商银行 出现 2B 预警" } }
        } finally {
            collecting.cancel()
        }
    }
}
