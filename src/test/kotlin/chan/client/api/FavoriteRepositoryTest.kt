/*
 * Checks FavoriteRepository's add, remove and list calls, and the free account's favorite limit,
 * against a stub server. The companion signs in once and points AuthHttpClient at the stored
 * token, so every call runs for that one account. Each test begins by clearing the list, and each
 * fetch passes force = true.
 */
package chan.client.api

import app.chan.client.signInSeeded
import app.chan.client.startStandIn
import app.chan.client.testHost
import app.chan.client.util.SessionStore
import app.chan.client.Environment
import app.chan.client.util.AuthHttpClient
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.Token
import dzx.chan.client.api.data.UserLoginByPhoneRequest
import dzx.chan.client.api.data.UserTerminal
import dzx.chan.client.enum.SecurityExchange
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.Security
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
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The favorites screen's list calls (FavoriteListViewModel's repository calls) against the stand-in backend. */
class FavoriteRepositoryTest {
    companion object {
        private lateinit var server: StubServer
        private var session: Token? = null


        @JvmStatic @BeforeAll
        fun start() {
            server = startStandIn("favorite-test")
            // The favorites calls keep their list in the disk cache (FileUtil), through the host.
            SessionStore.restoreSession(testHost())
            AuthHttpClient.getToken = { session }
            AuthHttpClient.login = { session = it }
            // The busy signal is ignored, since no test here checks it.
            AuthHttpClient.setBusy = { }
            // Signing in once before all tests means every test shares this account and its
            // favorites.
            session = runBlocking {
                signInSeeded().getOrThrow()
            }
        }

        @JvmStatic @AfterAll
        fun stop() = server.stop()
    }

    private val favorites = FavoriteRepository()
    /**
     * A getter, so it reads the current session on each use rather than once at construction.
     */
    private val account get() = session!!.account

    /**
     * Codes are 6 followed by n zero-padded to five digits, so stock(1) is 600001.SH and stock(42)
     * is 600042.SH.
     */
    private fun stock(n: Int) = Security(code = "6%05d.SH".format(n), symbol = "6%05d".format(n), name = "测试$n", type = SecurityType.STK, exchange = SecurityExchange.SSE)

    private suspend fun clear() {
        // Removes every favorite one by one, so a test starts from an empty list whatever the
        // other test or an earlier run left.
        favorites.fetchFavorites(force = true, account = account).getOrThrow().items.forEach { favorites.removeFavorite(it.security, account, 0).getOrThrow() }
    }

    @Test
    fun `the list loads, an added security is in it, and a removed one leaves it`() = runBlocking {
        clear()
        val start = favorites.fetchFavorites(force = true, account = account).getOrThrow()

        val added = favorites.addFavorite(stock(1), account, 0).getOrThrow()
        val withIt = favorites.fetchFavorites(force = true, account = account, knownRevision = added.revision).getOrThrow()
        val removed = favorites.removeFavorite(stock(1), account, 0).getOrThrow()
        val without = favorites.fetchFavorites(force = true, account = account).getOrThrow()

        assertTrue(added.revision > start.revision)
        assertEquals(listOf(stock(1).code), withIt.items.map { it.security.code })
        // Removing right after adding moves the revision up by exactly one.
        assertEquals(added.revision + 1, removed.revision)
        assertTrue(without.items.isEmpty())
        assertEquals(removed.revision, without.revision)
    }

    @Test
    fun `a free account is refused past its favorite limit and keeps the ones it had`() = runBlocking {
        clear()
        val limit = UserRepository().fetchUserInfo().getOrThrow().favoriteLimit
        assertEquals(MemberLevel.FREE.favoriteLimit, limit)
        (1..limit).forEach { favorites.addFavorite(stock(it), account, 0).getOrThrow() }

        // The list now holds exactly limit items, so this add is the first one past the limit.
        val refused = favorites.addFavorite(stock(limit + 1), account, 0)

        assertFalse(refused.isSuccess)
        assertEquals("自选数量已达上限（$limit），升级会员可添加更多", refused.exceptionOrNull()?.message)
        assertEquals(limit, favorites.fetchFavorites(force = true, account = account).getOrThrow().items.size)
        // Clearing again leaves the account well under its limit for the next test.
        clear()
    }
}
