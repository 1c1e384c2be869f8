package app.chan.client

import app.chan.client.util.AuthHttpClient
import app.chan.client.util.SessionStore
import chan.client.api.AppRepository
import dzx.chan.client.api.data.UserTerminal
import dzx.chan.server.core.constant.OsType
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.StubServer
import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** The upgrade's download: the version the stand-in offers an older client is fetched by the program's downloader. */
class UpdateDownloaderTest {
    companion object {
        private lateinit var server: StubServer

        @JvmStatic @BeforeAll
        fun start() {
            System.setProperty("stub.latestVersion", "9.0.0")
            server = startStandIn("update-test")
            // Requests carry no token, so the update check runs signed out.
            AuthHttpClient.getToken = { null }
            SessionStore.restoreSession(testHost())
        }

        @JvmStatic @AfterAll
        fun stop() {
            server.stop()
            System.clearProperty("stub.latestVersion")
        }
    }

    @Test
    fun `the offered version downloads completely`() = runBlocking {
        // Version 1.1.2 is below the offered 9.0.0, so an upgrade is expected. `checkNotNull`
        // fails the test if none comes back.
        val terminal = UserTerminal(clientCode = "test", appVersion = "1.1.2", osType = OsType.MacOS, osVersion = "", brand = "", model = "")
        val latest = checkNotNull(LatestVersionFetcher(AppRepository(), terminal).fetchLatestVersion(this))
        assertEquals("9.0.0", latest.latestAppVersion)
        val file = UpdateDownloader.download(URI(checkNotNull(latest.downloadUrl)), latest.latestAppVersion, "dmg")
        assertTrue(file.isFile && file.readText().contains("9.0.0"))
    }

    @Test
    fun `a missing installer is reported`() {
        val error = assertFailsWith<IllegalStateException> {
            // Version 8.0.0 is not offered, so the server answers 404 and `download` throws
            // IllegalStateException rather than returning a file.
            UpdateDownloader.download(URI("${server.baseUrl}/stub/download/chan-client-8.0.0.dmg"), "8.0.0", "dmg")
        }
        assertTrue(error.message!!.contains("404"))
    }
}
