package app.chan.client

import com.russhwolf.settings.PropertiesSettings
import dzx.chan.client.enum.PlatformType
import java.util.Properties
import kotlinx.serialization.json.jsonPrimitive

/** A desktop host for tests against the stand-in: in-memory settings and no disk cache. */
fun testHost(): Platform = object : Platform {
    override val platformType = PlatformType.Desktop
    override val settings = PropertiesSettings(Properties())
    override val appState = object : FileStorage {
        override suspend fun isAvailable() = false
        override fun exists(path: String) = false
        override suspend fun readText(path: String): String? = null
        override suspend fun writeText(path: String, text: String) {}
        override suspend fun deleteDirectoryInternal(path: String) = false
    }
    override val terminalSource: TerminalInfoProvider get() = error("not used")
    override val primaryPointerIcon get() = error("not used")
    override val secondaryPointerIcon get() = error("not used")
    override suspend fun fetchSecurities() = error("not used")
    @androidx.compose.runtime.Composable
    override fun getAppFontFamily() = error("not used")
    override fun createHttpClient(block: io.ktor.client.HttpClientConfig<*>.() -> Unit) = error("not used")
}

/** Files in memory; compare-and-set applies only over the expected text. */
fun memoryStorage(): FileStorage = object : FileStorage {
    private val files = mutableMapOf<String, String>()
    override suspend fun isAvailable() = true
    override fun exists(path: String) = path in files
    override suspend fun readText(path: String) = files[path]
    override suspend fun writeText(path: String, text: String) { files[path] = text }
    override suspend fun compareAndSet(path: String, expected: String?, value: String) =
        if (files[path] == expected) CasResult.APPLIED.also { files[path] = value } else CasResult.CHANGED
    override suspend fun deleteDirectoryInternal(path: String) = false
}

private fun freePort() = java.net.ServerSocket(0).use { it.localPort }

/**
 * Starts the stand-in backend (stubs/) where the development environment points, with its data in a
 * fresh temporary folder named after [name]. The first test of the JVM picks free ports for it; later
 * ones listen where those point.
 */
fun startStandIn(name: String): stubs.StubServer {
    if (System.getProperty("chan.baseUrl") == null) {
        System.setProperty("chan.baseUrl", "http://127.0.0.1:${freePort()}/api")
        System.setProperty("chan.mqtt.host", "127.0.0.1")
        System.setProperty("chan.mqtt.port", freePort().toString())
    }
    val dev = Environment.DevelopmentEnvironment
    Environment.current = dev
    return stubs.StubServer(java.nio.file.Files.createTempDirectory(name).toFile(), java.net.URI(dev.baseUrl).port, dev.port, freePort()).start()
}

/** Signs the seeded account in by phone and [password] through the client's own login, with the captcha's code read from the stand-in. */
suspend fun signInSeeded(password: String = "123456"): Result<dzx.chan.client.api.data.Token> {
    val users = chan.client.api.UserRepository()
    val captcha = users.fetchCaptcha().getOrThrow()
    val code = chan.client.api.apiCall<kotlinx.serialization.json.JsonObject>("/stub/captcha?key=${captcha.key}", needLogin = false)
        .getOrThrow()["code"]!!.jsonPrimitive.content
    val terminal = dzx.chan.client.api.data.UserTerminal(clientCode = "0".repeat(32), appVersion = "1.1.2", osVersion = "test", brand = "test", model = "test")
    return users.loginByPhone(dzx.chan.client.api.data.UserLoginByPhoneRequest("13800000000", password, code, captcha.key, terminal))
}

/**
 * Starts the stand-in as [startStandIn] does and restores the session on [host], its HTTP clients
 * reading the session's token (earlier tests in this JVM may have pointed them at sessions of their own).
 */
fun startSession(name: String, host: Platform = testHost()): stubs.StubServer {
    val server = startStandIn(name)
    app.chan.client.util.SessionStore.restoreSession(host)
    app.chan.client.util.AuthHttpClient.getToken = { GlobalViewModel.token }
    app.chan.client.util.AuthHttpClient.login = { GlobalViewModel.login(it) }
    app.chan.client.util.AuthHttpClient.setBusy = GlobalViewModel::setBusy
    return server
}

/** Signs out, so the session's realtime connection does not outlive [server], and stops it. */
fun stopSession(server: stubs.StubServer) {
    GlobalViewModel.login(GlobalViewModel.anonymousToken())
    kotlinx.coroutines.runBlocking { dzx.chan.client.mqtt.MqttManager.stop() }
    server.stop()
}
