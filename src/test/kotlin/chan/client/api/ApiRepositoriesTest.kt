/*
 * Runs the client's repositories and MQTT client end to end against a stub server started once for
 * the class. The companion wires AuthHttpClient to the shared session field, so a refreshed token
 * lands back in session and a refused refresh sets loginRequired. Most tests get their account
 * through signedIn, which reuses a held session. State such as the favorites list and member level
 * therefore carries from one test to the next.
 */
package chan.client.api

import app.chan.client.signInSeeded
import app.chan.client.startStandIn
import app.chan.client.testHost
import app.chan.client.util.SessionStore
import app.chan.client.Environment
import app.chan.client.util.AuthHttpClient
import chan.client.chart.drawing.DrawingApi
import chan.client.chart.drawing.DrawingMutation
import dzx.chan.client.api.data.KlineSnapshotRequest
import dzx.chan.client.api.data.Token
import dzx.chan.client.api.data.UserConfigSaveRequest
import dzx.chan.client.api.data.UserConfigSection
import dzx.chan.client.api.data.UserLoginByPhoneRequest
import dzx.chan.client.api.data.UserTerminal
import dzx.chan.client.api.data.UserStateChangedEvent
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.enum.SecurityExchange
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.feedback.FeedbackRepository
import dzx.chan.client.message.MessageRepository
import dzx.chan.client.model.Security
import dzx.chan.client.mqtt.MqttCredentialProvider
import dzx.chan.client.mqtt.MqttEventHandler
import dzx.chan.client.mqtt.MqttMessage2
import dzx.chan.client.mqtt.MqttResult
import dzx.chan.client.mqtt.NotifyTopics
import dzx.chan.client.mqtt.PahoMqttClient
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.StubServer
import stubs.nowMs
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** The repositories against the stand-in backend (stubs/), over the client's own HTTP core and MQTT client. */
class ApiRepositoriesTest {
    companion object {
        private lateinit var server: StubServer
        private var session: Token? = null
        /**
         * Written through AuthHttpClient.setBusy. The refresh test expects it to stay false, and
         * the refused-refresh test expects it to become true.
         */
        private var loginRequired = false


        @JvmStatic @BeforeAll
        fun start() {
            // The development environment takes its addresses from the setting; if another test
            // already made it, the stand-in listens where it points.
            server = startStandIn("api-test")
            // The favorites calls keep their list in the disk cache (FileUtil), through the host.
            SessionStore.restoreSession(testHost())
            // These three hooks are how AuthHttpClient reads and replaces the token and reports
            // busy state, so tests steer it by writing session directly.
            AuthHttpClient.getToken = { session }
            AuthHttpClient.login = { session = it }
            AuthHttpClient.setBusy = { loginRequired = it }
        }

        @JvmStatic @AfterAll
        fun stop() = server.stop()
    }

    private val cmb = Security(code = "600036.SH", symbol = "600036", name = "招商银行", type = SecurityType.STK, exchange = SecurityExchange.SSE)

    private suspend fun login(password: String = "123456"): Result<Token> {
        return signInSeeded(password)
    }

    /**
     * Reuses session when it holds a non-anonymous account. Otherwise it signs in with the default
     * password and stores the token.
     */
    private suspend fun signedIn(): Token = session?.takeIf { it.account != "anonymous" } ?: login().getOrThrow().also { session = it }

    @Test
    fun `sign-in, then a stale access token is refreshed on 401 and the call goes through`() = runBlocking {
        val token = login().getOrThrow()
        // The prefixed access token is no longer one the server issued, so the first call has to
        // go through a refresh before it succeeds.
        session = token.copy(accessToken = "expired-${token.accessToken}")
        loginRequired = false

        val info = UserRepository().fetchUserInfo().getOrThrow()

        assertEquals(token.account, info.account)
        val refreshed = session!!
        // Both the access and refresh tokens differ afterwards, while the account matches the
        // original sign-in.
        assertNotEquals("expired-${token.accessToken}", refreshed.accessToken)
        assertNotEquals(token.refreshToken, refreshed.refreshToken)
        assertEquals(false, loginRequired)
    }

    @Test
    fun `an envelope error code fails with the server's message, and a refused refresh asks for login`() = runBlocking {
        assertEquals("账号或密码错误", login(password = "wrong-password").exceptionOrNull()?.message)

        // Unknown access and refresh tokens make the refresh itself fail. This surfaces as 需要登录
        // and sets loginRequired.
        session = signedIn().copy(accessToken = "unknown", refreshToken = "unknown")
        loginRequired = false
        val result = UserRepository().fetchUserInfo()
        assertEquals("需要登录", result.exceptionOrNull()?.message)
        assertTrue(loginRequired)
        // Clearing session makes the next signedIn sign in again instead of reusing the broken
        // tokens.
        session = null
    }

    @Test
    fun `a K-line snapshot comes in full, then as a delta from its cursor`() = runBlocking {
        val request = KlineSnapshotRequest("600036.SH", SecurityType.STK, KlineFreq.DAY, AdjustmentType.QFQ, maxRecords = 300)
        val full = KlineSnapshotFetch(request).fetch().getOrThrow()
        assertEquals("FULL", full.mode)
        assertEquals("day", full.freq)
        assertTrue(full.finalizedBars.isNotEmpty())

        // Passing the known generation and last final key asks only for what changed. The server
        // may answer DELTA or NOT_MODIFIED, but keeps the same generation.
        val next = KlineSnapshotFetch(request.copy(knownGeneration = full.generation, lastFinalKey = full.lastFinalKey)).fetch().getOrThrow()
        assertTrue(next.mode in setOf("DELTA", "NOT_MODIFIED"), next.mode)
        assertEquals(full.generation, next.generation)
    }

    @Test
    fun `a favorite saved for the account is in its list, and one for another account is refused`() = runBlocking {
        val account = signedIn().account
        val favorites = FavoriteRepository()
        val before = favorites.fetchFavorites(account = account).getOrThrow()
        // Removing cmb first means the add starts from a list without it, whatever earlier tests
        // left behind.
        if (before.items.any { it.security.code == cmb.code }) favorites.removeFavorite(cmb, account, 0).getOrThrow()

        val added = favorites.addFavorite(cmb, account, 0).getOrThrow()
        // Asking with the add's revision returns a list carrying that same revision.
        val list = favorites.fetchFavorites(account = account, knownRevision = added.revision).getOrThrow()

        assertTrue(list.items.any { it.security.code == cmb.code })
        assertEquals(added.revision, list.revision)
        // An account that differs from the one signed in is refused with the account-switched
        // message.
        assertEquals("账号已切换，请刷新后重试", favorites.removeFavorite(cmb, "someone-else", 0).exceptionOrNull()?.message)
    }

    @Test
    fun `a config save goes through for the account it was made for, and one made for another account is refused`() = runBlocking {
        val account = signedIn().account
        val request = UserConfigSaveRequest("{}", setOf(UserConfigSection.APPEARANCE))

        assertTrue(UserRepository().saveUserConfig(request, account, 0).isSuccess)
        assertEquals("账号已切换，请刷新后重试", UserRepository().saveUserConfig(request, "someone-else", 0).exceptionOrNull()?.message)
    }

    @Test
    fun `a drawing mutation applies once, lists, and a stale base revision conflicts`() = runBlocking {
        val account = signedIn().account
        val scope = "context|STK|600036.SH|qfq"
        // A nanoTime suffix gives each run a fresh drawing id and operation id, so drawings left
        // by earlier runs do not collide.
        val id = "line-${System.nanoTime()}"
        val mutation = DrawingMutation(scope, id, 0, "op-$id", false, """{"kind":"line"}""")

        val applied = DrawingApi.submitMutation(account, mutation)!!
        assertEquals("APPLIED", applied.status)
        // The new drawing is listed at revision 1, and the scope's version equals the scope
        // revision the mutation reported.
        assertTrue(DrawingApi.fetchDrawings(account, scope)!!.items.any { it.id == id && it.revision == 1L })
        assertEquals(applied.scopeRevision, DrawingApi.fetchVersion(account, scope)!!.revision)

        // Resubmitting the same mutation under a new operation id keeps its 0 base, now behind the
        // scope's revision, so the server answers CONFLICT.
        val stale = DrawingApi.submitMutation(account, mutation.copy(operationId = "op2-$id"))!!
        assertEquals("CONFLICT", stale.status)
    }

    @Test
    fun `feedback sent is listed, and an operator reply is marked read`() = runBlocking {
        val token = signedIn()
        val feedback = FeedbackRepository()
        val content = "api test ${System.nanoTime()}"
        feedback.submitCommit(token.accessToken, content)
        val item = feedback.getPage(token.accessToken, 1).items.first { it.content == content }

        // Posts an operator reply through the stub server's own endpoint with needLogin false,
        // outside the feedback repository.
        apiCall<JsonObject>("/stub/feedback/reply", buildJsonObject {
            put("account", token.account); put("id", item.id); put("content", "reply")
        }, needLogin = false).getOrThrow()
        val detail = feedback.getDetail(token.accessToken, item.id)
        assertEquals(listOf("reply"), detail.replies.map { it.content })
        assertTrue(feedback.getSummary(token.accessToken).unreadFeedbackCount > 0)

        // Marking read up to latestReplySeq moves readReplySeq to exactly that sequence.
        feedback.markRead(token.accessToken, item.id, detail.item.latestReplySeq)
        assertEquals(detail.item.latestReplySeq, feedback.getDetail(token.accessToken, item.id).item.readReplySeq)
    }

    @Test
    fun `a published message is pending in the sync, opens, and reading it lowers the unread count`() = runBlocking {
        val token = signedIn().accessToken
        val messages = MessageRepository()
        // A fixed 32-character client id keeps both syncs on the same client.
        val clientId = "a".repeat(32)
        val title = "notice ${System.nanoTime()}"
        // Publishing through the stub server gives a unique title that the first sync then lists
        // among its pending items.
        apiCall<JsonObject>("/stub/message", buildJsonObject { put("title", title); put("summary", "s") }, needLogin = false).getOrThrow()

        val before = messages.syncMessages(token, clientId, emptyList())
        val item = before.pending.first { it.title == title }
        assertEquals(title, messages.fetchDetail(token, item.id).item.title)
        messages.markRead(token, item.id)

        val after = messages.syncMessages(token, clientId, emptyList())
        // Reading one message lowers the unread count by exactly one and advances the sync
        // revision.
        assertEquals(before.unreadCount - 1, after.unreadCount)
        assertTrue(after.revision > before.revision)
    }

    @Test
    fun `MQTT connects with the credential and the user's notify topic reaches the handler`() = runBlocking {
        val account = signedIn().account
        val syncKey = UserRepository().fetchUserInfo().getOrThrow().syncKey
        val config = MqttCredentialProvider.fetchMqttConfig("free-api-test")!!
        val connected = Channel<MqttResult>(Channel.UNLIMITED)
        val messages = Channel<MqttMessage2>(Channel.UNLIMITED)
        val client = PahoMqttClient(config, object : MqttEventHandler {
            override suspend fun handleResult(result: MqttResult) { connected.send(result) }
            override suspend fun handleEvent(message: MqttMessage2) { messages.send(message) }
        })
        try {
            client.connect().getOrThrow()
            // Connection results arrive on the handler's channel, and this loop drains them until
            // Loading arrives, within ten seconds.
            withTimeout(10_000) { while (connected.receive() != MqttResult.Loading) Unit }
            // The wildcard topic for the account's syncKey is where the favorites change event is
            // expected.
            client.subscribe(NotifyTopics.userWildcardTopic(syncKey), 1).getOrThrow()

            val favorites = FavoriteRepository()
            val list = favorites.fetchFavorites(account = account).getOrThrow()
            // Toggling cmb either way changes the favorites list. The revision it returns picks
            // this test's event out of any others on the topic.
            val revision = if (list.items.any { it.security.code == cmb.code }) favorites.removeFavorite(cmb, account, 0).getOrThrow().revision
            else favorites.addFavorite(cmb, account, 0).getOrThrow().revision

            val event = withTimeout(10_000) {
                var e: UserStateChangedEvent
                do {
                    val m = messages.receive()
                    // Each payload is decoded leniently as a UserStateChangedEvent, and the loop
                    // skips events whose revision is not the toggle's.
                    e = Json { ignoreUnknownKeys = true }.decodeFromString(UserStateChangedEvent.serializer(), m.payload.decodeToString())
                } while (e.revision != revision)
                e
            }
            assertEquals("FAVORITES", event.resource.name)

            // Quotes go to members only: a free account's subscription is refused; only a test's own
            // call sets a member level. Then a live quote of the subscribed security reaches the handler.
            assertTrue(client.subscribe(cmb.subscribeQuoteTopic, 0).isFailure)
            // Raising the member level directly in the server's store lets the second subscribe
            // succeed without signing in again.
            server.store.findLogin(account)!!.apply { memberLevel = "VIP"; memberExpireAt = nowMs() + 30 * 86_400_000L }
            client.subscribe(cmb.subscribeQuoteTopic, 0).getOrThrow()
            val quote = withTimeout(10_000) {
                var m: MqttMessage2
                do { m = messages.receive() } while (m.topic != cmb.subscribeQuoteTopic)
                m
            }
            // The quote payload is a JSON object whose v array holds at least seven values.
            assertTrue(Json.parseToJsonElement(quote.payload.decodeToString()).jsonObject["v"]!!.jsonArray.size >= 7)
        } finally {
            // Disconnecting in finally releases the connection even when an assertion or timeout
            // fails.
            client.disconnect()
        }
    }
}
