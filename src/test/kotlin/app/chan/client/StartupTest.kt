package app.chan.client

import app.chan.client.util.SessionStore
import com.russhwolf.settings.PropertiesSettings
import dzx.chan.client.enum.PlatformType
import java.net.ServerSocket
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class StartupTest {
    /** A desktop host whose settings live in memory; nothing else of it is reached at startup. */
    private fun host(settings: PropertiesSettings): Platform = object : Platform {
        override val platformType = PlatformType.Desktop
        override val settings = settings
        override val appState: FileStorage get() = error("not used at startup")
        override val terminalSource: TerminalInfoProvider get() = error("not used at startup")
        override val primaryPointerIcon get() = error("not used at startup")
        override val secondaryPointerIcon get() = error("not used at startup")
        override suspend fun fetchSecurities() = error("not used at startup")
        @androidx.compose.runtime.Composable
        override fun getAppFontFamily() = error("not used at startup")
        override fun createHttpClient(block: io.ktor.client.HttpClientConfig<*>.() -> Unit) = error("not used at startup")
    }

    @Test
    fun `startup ends and the splash can close when no server answers, with an unusable stored token cleared`() = runBlocking {
        // nothing listens on a free port: every request of the startup fails. Its MQTT port is a free one
        // too, not the shared default, since later stand-ins in this JVM bind the ports set here.
        if (System.getProperty("chan.baseUrl") == null) {
            System.setProperty("chan.baseUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api")
            System.setProperty("chan.mqtt.host", "127.0.0.1")
            System.setProperty("chan.mqtt.port", ServerSocket(0).use { it.localPort }.toString())
        }
        val settings = PropertiesSettings(Properties()).apply {
            putString("token", "{not a token")
            putString("account", "10001")
        }
        SessionStore.restoreSession(host(settings))

        val state = withTimeout(60_000) { GlobalViewModel.stateFlow.first { it.startupCompleted } }
        assertEquals("anonymous", state.account)
        assertFalse(state.isLoggedIn)
        assertFalse(GlobalViewModel.hasActiveMembership)
        assertEquals("anonymous", settings.getString("account", ""))
    }
}
