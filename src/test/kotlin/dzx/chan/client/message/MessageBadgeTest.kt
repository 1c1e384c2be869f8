/*
 * Checks the unread count in MessageManager's messageFlow as the signed-in program keeps it: a
 * notice posted on the stub server raises it without any dialog, and MessageDialog reading that
 * notice lowers it back. The companion restores the session, signs in and logs GlobalViewModel in,
 * then waits both for the first sync and for MqttManager's count to rise before any test runs.
 * stop logs in anonymously and shuts MQTT and the server down.
 */
package dzx.chan.client.message

import app.chan.client.signInSeeded
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import app.chan.client.GlobalViewModel
import app.chan.client.startStandIn
import app.chan.client.testHost
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.SessionStore
import chan.client.api.UserRepository
import chan.client.api.apiCall
import dzx.chan.client.api.data.Token
import dzx.chan.client.api.data.UserLoginByPhoneRequest
import dzx.chan.client.api.data.UserTerminal
import dzx.chan.client.mqtt.MqttManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.StubServer
import kotlin.test.assertEquals

/** The 消息 badge's count (MessageManager's state) as the signed-in program keeps it, against the stand-in backend. */
@OptIn(ExperimentalTestApi::class)
class MessageBadgeTest {
    companion object {
        private lateinit var server: StubServer

        @JvmStatic @BeforeAll
        fun start(): Unit = runBlocking {
            server = startStandIn("badge-test")
            SessionStore.restoreSession(testHost())
            var session: Token? = null
            AuthHttpClient.getToken = { session }
            session = signInSeeded().getOrThrow()
            // Read before login, so the wait below needs the count to rise after this login.
            val subscribed = MqttManager.messageCount.value
            GlobalViewModel.login(session)
            // Synced on connect, and subscribed to the account's notify topic.
            withTimeout(60_000) { MessageManager.messageFlow.first { it.revision >= 0 } }
            withTimeout(60_000) { MqttManager.messageCount.first { it > subscribed } }
        }

        @JvmStatic @AfterAll
        fun stop() {
            // The anonymous login comes before MqttManager.stop and server.stop, undoing start in
            // reverse.
            GlobalViewModel.login(GlobalViewModel.anonymousToken())
            runBlocking { MqttManager.stop() }
            server.stop()
        }
    }

    @Test
    fun `a notice posted after sign-in raises the unread count with no dialog open, and reading it in the dialog lowers it`() {
        // The test expects exactly before + 1, so no other notice may land in between.
        val before = MessageManager.messageFlow.value.unread
        runBlocking {
            apiCall<JsonObject>("/stub/message", buildJsonObject { put("title", "badge ${System.nanoTime()}"); put("summary", "s") }, needLogin = false).getOrThrow()
            // The count rises through the program's own updates only; the test opens nothing here.
            withTimeout(30_000) { MessageManager.messageFlow.first { it.unread == before + 1 } }
        }
        // The dialog opens the newest message, this notice, and marks it read.
        runComposeUiTest {
            // The onDismiss is empty, so the dialog is never closed here.
            setContent { MessageDialog(MessageManager.repository, GlobalViewModel.account) {} }
            waitUntil(timeoutMillis = 30_000) { MessageManager.messageFlow.value.unread == before }
        }
        // Checked again after the compose test has ended.
        assertEquals(before, MessageManager.messageFlow.value.unread)
    }
}
