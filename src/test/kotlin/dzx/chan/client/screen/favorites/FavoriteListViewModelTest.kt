/*
 * Checks that a favorite added right after sign-in reaches the server and the list even when a
 * profile refresh interrupts the list load. The StubServer is started once for the class. The test
 * signs in, waits for FavoriteListViewModel's session to show the new account, resets the list and
 * applies the profile, then adds 600036.SH and compares the result with a forced server fetch.
 */
package dzx.chan.client.screen.favorites

import app.chan.client.GlobalViewModel
import app.chan.client.signInSeeded
import app.chan.client.startSession
import app.chan.client.stopSession
import chan.client.api.FavoriteRepository
import chan.client.api.SecurityRepository
import chan.client.api.UserRepository
import dzx.chan.client.enum.SecurityExchange
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.Security
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.StubServer
import kotlin.test.assertEquals

/** The favorites list's view model against the stand-in backend (stubs/). */
class FavoriteListViewModelTest {
    companion object {
        private lateinit var server: StubServer

        @JvmStatic @BeforeAll
        fun start() {
            server = startSession("favorite-list-test")
        }

        @JvmStatic @AfterAll
        fun stop() {
            stopSession(server)
        }
    }

    private val cmb = Security(code = "600036.SH", symbol = "600036", name = "招商银行", type = SecurityType.STK, exchange = SecurityExchange.SSE)

    /** On the main thread, as from the screen: the list loads once the session is the new account's. */
    @Test
    fun `an add right after sign-in, while a profile refresh drops the list load, is saved and listed`() = runBlocking(Dispatchers.Main) {
        val token = signInSeeded().getOrThrow()
        // The view model exists before login, so it sees the session change.
        val vm = FavoriteListViewModel(FavoriteRepository(), SecurityRepository())
        GlobalViewModel.login(token)
        // Fetched now and applied only after the reset, as a refresh arriving in the middle of the
        // load.
        val info = UserRepository().fetchUserInfo().getOrThrow()
        // Waits for the session flow to carry the new account before acting.
        vm.session.first { it.identity.account == token.account }

        vm.onAction(FavoritesAction.Reset)
        GlobalViewModel.applyUserInfo(info)
        // Allows 30 s for loading to settle after the profile is applied.
        withTimeout(30_000) { vm.state.first { !it.isLoading } }
        vm.onAction(FavoritesAction.FavoritesToggle(true, cmb, notifyOnSuccess = true))

        withTimeout(30_000) { vm.state.first { s -> !s.isLoading && s.favoriteItemList.any { it.security.isSame(cmb) } } }
        // force = true reads the list from the server for this account.
        val saved = FavoriteRepository().fetchFavorites(force = true, account = token.account).getOrThrow()
        // The account's saved list must be exactly this one stock.
        assertEquals(listOf(cmb.code), saved.items.map { it.security.code })
    }
}
