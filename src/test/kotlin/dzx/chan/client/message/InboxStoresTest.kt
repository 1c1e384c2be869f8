package dzx.chan.client.message

import app.chan.client.signInSeeded
import app.chan.client.startStandIn
import app.chan.client.Environment
import app.chan.client.util.AuthHttpClient
import chan.client.api.UserRepository
import chan.client.api.apiCall
import dzx.chan.client.api.data.Token
import dzx.chan.client.api.data.UserLoginByPhoneRequest
import dzx.chan.client.api.data.UserTerminal
import dzx.chan.client.feedback.FeedbackRepository
import dzx.chan.client.feedback.FeedbackSession
import dzx.chan.client.feedback.FeedbackStore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.StubServer
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The message center's and feedback's stores (what their dialogs drive) against the stand-in backend. */
class InboxStoresTest {
    companion object {
        private lateinit var server: StubServer
        private lateinit var token: Token


        @JvmStatic @BeforeAll
        fun start() = runBlocking {
            server = startStandIn("inbox-test")
            var session: Token? = null
            AuthHttpClient.getToken = { session }
            AuthHttpClient.login = { session = it }
            AuthHttpClient.setBusy = {}
            token = signInSeeded().getOrThrow()
            session = token
        }

        @JvmStatic @AfterAll
        fun stop() = server.stop()
    }

    private class MemoryReceipts : MessageStore {
        private val read = mutableMapOf<String, Set<String>>()
        private val claims = mutableMapOf<String, List<MessageClaim>>()
        override fun getReadIds(account: String) = read[account].orEmpty()
        override fun setReadIds(account: String, ids: Set<String>) { read[account] = ids }
        override fun getClaims(account: String) = claims[account].orEmpty()
        override fun setClaims(account: String, value: List<MessageClaim>) { claims[account] = value }
    }

    @Test
    fun `a listed message opens, and reading it marks it read in the list and on the server`() = runBlocking {
        val title = "inbox ${System.nanoTime()}"
        apiCall<JsonObject>("/stub/message", buildJsonObject { put("title", title); put("summary", "s") }, needLogin = false).getOrThrow()
        val store = MessageSyncStore(MessageRepository(), "c".repeat(32), MemoryReceipts(), { MessageSession(token.account, token.accessToken) })
        store.setKey(token.account)
        store.loadPage(1)
        val item = store.state.value.items.first { it.title == title }
        assertFalse(item.read)

        store.openMessage(item.id)
        store.markItemRead(store.state.value.detail!!)
        assertTrue(store.state.value.items.first { it.id == item.id }.read)
        assertTrue(MessageRepository().fetchPage(token.accessToken, 1, null).items.first { it.id == item.id }.read)
    }

    @Test
    fun `feedback is refused blank (saying why) or over 1000 characters, and a sent one is in the reloaded list`() = runBlocking {
        val store = FeedbackStore(FeedbackRepository(), { FeedbackSession(token.account, token.accessToken) })
        store.setTarget(token.account)
        assertFalse(store.submitFeedback("   "))
        assertEquals("请输入反馈内容", store.state.value.submitError)
        assertFalse(store.submitFeedback("x".repeat(1001)))

        val content = "inbox feedback ${System.nanoTime()}"
        assertTrue(store.submitFeedback("  $content  "))
        assertEquals(content, store.state.value.items.first().content)
        assertEquals(1, store.state.value.page)
    }
}
