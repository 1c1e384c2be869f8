/*
 * Exercises MessageSyncStore and FeedbackStore, and the MessageCenter and FeedbackDialog
 * composables they drive, against a StubServer started once for the class. The companion starts
 * the server and points AuthHttpClient's token hooks at one captured session, so the tests need no
 * sign-in of their own and share one token. Tests seed data through the server's /stub endpoints
 * with needLogin = false, then check the stores' state and, with a fresh MessageRepository, what
 * the server recorded. Titles and contents carry System.nanoTime() so that a test finds its own
 * entries among those the other tests left on the same server.
 */
package dzx.chan.client.message

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import app.chan.client.signInSeeded
import app.chan.client.startStandIn
import app.chan.client.Environment
import app.chan.client.util.AuthHttpClient
import chan.client.api.UserRepository
import chan.client.api.apiCall
import dzx.chan.client.api.data.Token
import dzx.chan.client.api.data.UserLoginByPhoneRequest
import dzx.chan.client.api.data.UserTerminal
import dzx.chan.client.feedback.FeedbackDialog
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

/** The message center's and feedback's stores and the dialogs and pop-ups they drive, against the stand-in backend. */
@OptIn(ExperimentalTestApi::class)
class InboxStoresTest {
    companion object {
        private lateinit var server: StubServer
        private lateinit var token: Token


        @JvmStatic @BeforeAll
        fun start() = runBlocking {
            server = startStandIn("inbox-test")
            // Both hooks close over this one variable, so the token it holds is what
            // AuthHttpClient reads; it stays null until the seeded sign-in returns and is then set
            // explicitly.
            var session: Token? = null
            AuthHttpClient.getToken = { session }
            AuthHttpClient.login = { session = it }
            AuthHttpClient.setBusy = {}
            // getOrThrow fails the whole class at setup if the seeded sign-in fails.
            token = signInSeeded().getOrThrow()
            session = token
        }

        @JvmStatic @AfterAll
        fun stop() = server.stop()
    }

    /**
     * Holds the MessageStore data in maps keyed by account; each test builds its own, so read ids
     * and claims start empty. An unknown account reads as an empty set or list, and each set
     * replaces the account's whole value.
     */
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
        // The store gets the session through the lambda, built from the shared token, and gets a
        // fresh MemoryReceipts.
        val store = MessageSyncStore(MessageRepository(), "c".repeat(32), MemoryReceipts(), { MessageSession(token.account, token.accessToken) })
        store.setKey(token.account)
        store.loadPage(1)
        // first throws if the posted message is not on page 1.
        val item = store.state.value.items.first { it.title == title }
        assertFalse(item.read)

        store.openMessage(item.id)
        // detail is what openMessage loaded; the !! fails the test if opening left it null.
        store.markItemRead(store.state.value.detail!!)
        assertTrue(store.state.value.items.first { it.id == item.id }.read)
        // A fetch through a new repository checks that the read flag was stored on the server, not
        // only in the store's state.
        assertTrue(MessageRepository().fetchPage(token.accessToken, 1, null).items.first { it.id == item.id }.read)
    }

    @Test
    fun `feedback is refused blank (saying why) or over 1000 characters, and a sent one is in the reloaded list`() = runBlocking {
        val store = FeedbackStore(FeedbackRepository(), { FeedbackSession(token.account, token.accessToken) })
        store.setTarget(token.account)
        // Three spaces count as blank; 1001 characters is one over the limit.
        assertFalse(store.submitFeedback("   "))
        assertEquals("请输入反馈内容", store.state.value.submitError)
        assertFalse(store.submitFeedback("x".repeat(1001)))

        val content = "inbox feedback ${System.nanoTime()}"
        // Sent with spaces around it, the content comes back trimmed as the first item of page 1
        // of the reloaded list.
        assertTrue(store.submitFeedback("  $content  "))
        assertEquals(content, store.state.value.items.first().content)
        assertEquals(1, store.state.value.page)
    }

    /**
     * Blocking fetch of page 1; first throws if the title is not there, so it is only called for
     * titles already posted.
     */
    private fun shownOnServer(title: String) = runBlocking { MessageRepository().fetchPage(token.accessToken, 1, null).items.first { it.title == title }.shown }

    @Test
    fun `two notices pop up one after the other, each recorded shown only once it is shown`() = runComposeUiTest {
        val (older, newer) = listOf("older", "newer").map { "popup $it ${System.nanoTime()}" }
        // Posted oldest first, so the newer notice is the last one created.
        runBlocking { for (title in listOf(older, newer)) apiCall<JsonObject>("/stub/message", buildJsonObject { put("title", title) }, needLogin = false).getOrThrow() }
        val store = MessageSyncStore(MessageRepository(), "c".repeat(32), MemoryReceipts(), { MessageSession(token.account, token.accessToken) })
        store.setKey(token.account)
        // Claims are synced before composing, so MessageCenter starts from the synced claims.
        runBlocking { store.syncClaims() }
        setContent { MessageCenter(false, store) }

        // The newer notice pops up first: its shown flag reaches the server, exactly one node
        // shows its title, and the older one is not yet recorded as shown.
        waitUntil(timeoutMillis = 30_000) { shownOnServer(newer) }
        assertEquals(1, onAllNodesWithText(newer).fetchSemanticsNodes().size)
        assertFalse(shownOnServer(older))
        // 关闭 claims the next one, which pops up in turn.
        onAllNodesWithText("关闭").onFirst().performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(older).fetchSemanticsNodes().isNotEmpty() && shownOnServer(older) }
    }

    @Test
    fun `a reopened feedback dialog shows the reply posted while it was closed`() = runComposeUiTest {
        val store = FeedbackStore(FeedbackRepository(), { FeedbackSession(token.account, token.accessToken) })
        store.setTarget(token.account)
        val content = "reopened ${System.nanoTime()}"
        val id = runBlocking { store.submitFeedback(content); store.state.value.items.first { it.content == content }.id }
        // Posts a reply to this feedback for the account directly on the server, with no dialog
        // involved.
        fun reply(text: String) = runBlocking {
            apiCall<JsonObject>("/stub/feedback/reply", buildJsonObject { put("account", token.account); put("id", id); put("content", text) }, needLogin = false).getOrThrow()
        }
        reply("first reply")
        // Composition state: the dialog's dismiss sets it false, which drops the dialog from the
        // tree, and setting it true later composes a fresh one.
        var open by mutableStateOf(true)
        setContent { if (open) FeedbackDialog(store, token.account, history = true) { open = false } }
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(content).fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("查看").onFirst().performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("first reply", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("关闭").onFirst().performClick()
        // Default timeout here; it only waits for the dialog to leave the tree.
        waitUntil { onAllNodesWithText(content).fetchSemanticsNodes().isEmpty() }

        // The second reply is posted while no dialog is composed.
        reply("second reply")
        open = true
        // It opens on the list; the item opened from there shows the new reply.
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(content).fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("查看").onFirst().performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("second reply", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
