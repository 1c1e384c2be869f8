package chan.client.chart.drawing

import app.chan.client.signInSeeded
import app.chan.client.startStandIn
import app.chan.client.Environment
import app.chan.client.memoryStorage
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.JsonConfig
import chan.client.api.UserRepository
import chan.client.api.apiCall
import dzx.chan.client.api.data.Token
import dzx.chan.client.api.data.UserLoginByPhoneRequest
import dzx.chan.client.api.data.UserTerminal
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.enum.SecurityType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.StubServer
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/** The drawing store keeps a user's drawings in local slots and syncs them with the stand-in backend (stubs/). */
class DrawingSyncTest {
    companion object {
        private lateinit var server: StubServer
        /**
         * Read by the getToken hook and written by the login hook and by login() below, so
         * getToken yields null until login() runs.
         */
        private var session: Token? = null


        @JvmStatic @BeforeAll
        fun start() {
            server = startStandIn("drawing-test")
            AuthHttpClient.getToken = { session }
            AuthHttpClient.login = { session = it }
            AuthHttpClient.setBusy = { }
        }

        @JvmStatic @AfterAll
        fun stop() = server.stop()
    }

    /** Files in memory. */
    private val storage = memoryStorage()

    private suspend fun login(): Token {
        return signInSeeded().getOrThrow().also { session = it }
    }

    @Test
    fun `a saved drawing is stored locally, pushed to the server, and a server change is pulled in`() = runBlocking {
        val account = login().account
        // The nanoTime suffix gives each run its own scope, so repeated runs against the same
        // server do not find earlier drawings in it.
        val scope = DrawingScope(SecurityType.STK, "600036.SH", AdjustmentType.QFQ, "test-${System.nanoTime()}")
        val sync = DrawingSync({ DrawingIdentity(account, 1L) }, { storage }, DrawingApi)
        sync.load(account, scope, 1L)
        val line = ChartDrawing("line-${System.nanoTime()}", DrawingKind.TREND, KlineFreq.DAY,
            listOf(DrawingAnchor("2024-01-02", 10.0), DrawingAnchor("2024-02-01", 12.0)))

        sync.saveRecord(account, scope, line, false, 1L, null)
        sync.syncDrawing(account, scope, 1L)

        val remote = DrawingApi.fetchDrawings(account, scope.wireKey())!!
        // Exactly one drawing exists on the server for this scope, at revision 1 after the first
        // push.
        assertEquals(listOf(line.id to 1L), remote.items.map { it.id to it.revision })
        val record = sync.state2.value.scopes.getValue(scope.wireKey()).document.records.single()
        assertEquals(LocalDrawingRecord(line, revision = 1L), record)

        // Another device moves the line; the next sync takes it in, and a fresh store reads it back from disk.
        val moved = line.copy(colorArgb = 0xFF000000)
        val payload = JsonConfig.json.encodeToString(ChartDrawing.serializer(), moved)
        // The payload is the whole moved drawing as JSON, sent under another device name straight
        // through DrawingApi, bypassing the local store.
        DrawingApi.submitMutation(account, DrawingMutation(scope.wireKey(), line.id, 1L, "other-device", false, payload))
        sync.syncDrawing(account, scope, 1L)
        val reopened = DrawingSync({ DrawingIdentity(account, 1L) }, { storage }, DrawingApi)
        // The reopened store starts with only what the first store wrote to storage, so finding
        // the moved drawing at revision 2 shows the pulled change was persisted and not just held
        // in memory.
        reopened.load(account, scope, 1L)
        val stored = reopened.state2.value.scopes[scope.wireKey()]?.document?.records?.singleOrNull()
        assertNotNull(stored)
        assertEquals(moved to 2L, stored.drawing to stored.revision)
    }
}
