/*
 * Supplies the desktop JVM side of Platform: settings kept in Java user preferences, a file store
 * rooted in the user's home directory, reading of classpath resources, an OkHttp-backed HTTP
 * client with Brotli decoding, window placement handling and installer-based upgrades.
 * checkForUpgrade checks the download URL, its scheme and the installer extension against the
 * current OS before it hands a download lambda to DesktopAppUpgrade. JvmFileStorage is an inner
 * class, so it writes to the outer logger.
 */
package app.chan.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.window.WindowPlacement

import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings

import dzx.chan.client.api.data.AppVersionLatestResponse
import dzx.chan.client.api.data.SecuritiesResponse
import dzx.chan.client.enum.PlatformType
import dzx.chan.client.model.Security
import app.chan.client.util.JsonConfig
import app.chan.client.util.LogHolder
import dzx.chan.server.core.constant.OsType

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.engine.okhttp.OkHttpConfig

import java.awt.Cursor
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.prefs.Preferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

import okhttp3.brotli.BrotliInterceptor

class JvmPlatform(val host: JVMContext) : Platform {

    private val logger = LogHolder.logger("JVMPlatform")
    private val javaVersion = "Java ${System.getProperty("java.version")}"
    override val platformType: PlatformType = PlatformType.Desktop
    /**
     * Values are stored under the Java user root preferences node, so they persist per OS user,
     * outside the .chan directory.
     */
    override val settings: Settings = PreferencesSettings(Preferences.userRoot())
    override val appState: FileStorage = JvmFileStorage()

    /**
     * The getter builds a new PointerIcon and AWT Cursor on every read; the same holds for the
     * secondary icon and for terminalSource below.
     */
    override val primaryPointerIcon: PointerIcon
        get() = PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR))

    override val secondaryPointerIcon: PointerIcon
        get() = PointerIcon(Cursor(Cursor.N_RESIZE_CURSOR))

    override val terminalSource: TerminalInfoProvider
        get() = DesktopTerminalInfo(host)

    override fun onStart() {
        host.dragHandler.startDrag()
    }

    /**
     * Switches placement: from Maximized or Fullscreen it goes to Floating, and from any other
     * placement it goes to Maximized.
     */
    override fun onStop() {
        val winState = host.windowState
        if (WindowPlacement.Maximized == winState.placement) {
            winState.placement = WindowPlacement.Floating
        } else if (WindowPlacement.Fullscreen == winState.placement) {
            winState.placement = WindowPlacement.Floating
        } else {
            winState.placement = WindowPlacement.Maximized
        }
    }

    /**
     * Loads a bundled resource through the class loader on the IO dispatcher; both the stream and
     * the reader are closed by use, and a missing resource throws IllegalStateException through
     * error.
     */
    suspend fun readText(path: String): String {
        return withContext(Dispatchers.IO) {
            this.javaClass.classLoader.getResourceAsStream(path)?.use { ins ->
                ins.bufferedReader().use { reader -> reader.readText() }
            } ?: error("path not found: $path")
        }
    }

    /**
     * The security list comes from the bundled securities.json, not from the network.
     */
    override suspend fun fetchSecurities(): List<Security> {
        val response = readText("securities.json")
        val data: SecuritiesResponse = JsonConfig.json.decodeFromString(response)
        return data.securities
    }

    @Composable
    override fun getAppFontFamily(): FontFamily {
        // When isWin7Trial is true, resolution of the family is started and cached by remember for
        // each resolver and family pair, but the unresolved FontFamily is what gets returned.
        return if (isWin7Trial) {
            val fontFamily = getFontFamily()
            val fontFamilyResolver = LocalFontFamilyResolver.current
            remember(fontFamilyResolver, fontFamily) { fontFamilyResolver.resolve(fontFamily) }
            fontFamily
        } else FontFamily.Default
    }

    override fun createHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient {
        return HttpClient(OkHttp) { configureClient(block, this) }
    }

    override suspend fun checkForUpgrade(response: AppVersionLatestResponse): Boolean {
        return withContext(Dispatchers.IO) {
            // Cancellation is rethrown so the coroutine still cancels, while any other Throwable
            // is logged and turned into false.
            try {
                val downloadUrl = response.downloadUrl?.trim().orEmpty()
                if (downloadUrl.isBlank()) {
                    logger.w { "桌面端升级失败：后端未返回安装包下载地址" }
                    return@withContext false
                }
                val parsedUrl = URI(downloadUrl)
                if (!isHttpUrl(parsedUrl)) {
                    logger.w { "桌面端升级失败：安装包地址仅支持 http/https" }
                    return@withContext false
                }

                // terminalSource is read only once here because each read creates a new
                // DesktopTerminalInfo.
                val osType = terminalSource.getOsType()
                // Takes the text after the last dot of the URL path and lowercases it, for example
                // /dl/app.MSI gives msi; a path with no dot gives an empty string, which no OS
                // accepts.
                val extension = parsedUrl.path.substringAfterLast('.', "").lowercase()
                if (!isSupportedInstaller(osType, extension)) {
                    logger.w { "桌面端升级失败：当前系统 ${osType.name} 不支持安装包格式 .$extension" }
                    return@withContext false
                }

                // The download runs lazily inside the lambda, so DesktopAppUpgrade decides when to
                // fetch the package and when to call host.exitForUpgrade.
                DesktopAppUpgrade.upgrade(
                    osType = osType,
                    exitCurrentApp = host.exitForUpgrade,
                    downloadPackage = { UpdateDownloader.download(parsedUrl, response.latestAppVersion, extension) }
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Throwable) {
                logger.e(exception) { "桌面端升级失败" }
                false
            }
        }
    }

    override suspend fun isUpgradeAvailable(): Boolean = super.isUpgradeAvailable()

    private fun isHttpUrl(uri: URI): Boolean {
        // A URI with no scheme gives null here and falls through to false.
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> true
            else -> false
        }
    }

    /**
     * Windows accepts msi or exe, MacOS accepts only dmg, and any other OsType is refused.
     */
    private fun isSupportedInstaller(osType: OsType, extension: String): Boolean {
        return when (osType) {
            OsType.Windows -> extension == "msi" || extension == "exe"
            OsType.MacOS -> extension == "dmg"
            else -> false
        }
    }

    private fun OkHttpConfig.addBrotliInterceptor() {
        addInterceptor(BrotliInterceptor)
    }

    /**
     * The Brotli interceptor is installed before the caller's block runs, so engine settings made
     * by the caller are applied on top of it.
     */
    private fun configureClient(
        block: HttpClientConfig<*>.() -> Unit,
        config: HttpClientConfig<OkHttpConfig>,
    ) {
        config.engine { addBrotliInterceptor() }
        block(config)
    }

    inner class JvmFileStorage : FileStorage {
        /**
         * The .chan directory under user.home is created when the storage is constructed, so later
         * writes only need to create subdirectories.
         */
        private val rootDir: File = File(System.getProperty("user.home"), ".chan").apply {
            if (!exists()) {
                mkdirs()
            }
        }

        override suspend fun isAvailable(): Boolean {
            return true
        }

        override fun exists(path: String): Boolean {
            return File(rootDir, path).exists()
        }

        /**
         * Paths are taken relative to rootDir; parent directories are made only when the path has
         * a slash after its first character, for example a/b.txt creates a, while b.txt or /b.txt
         * creates none.
         */
        override suspend fun writeText(path: String, text: String) {
            withContext(Dispatchers.IO) {
                logger.d { "write file: ${rootDir.absolutePath + "/" + path}" }
                val file = File(rootDir, path).also {
                    if (!it.exists()) {
                        val index = path.lastIndexOf("/")
                        if (index > 0) {
                            val dir = path.substring(0, index)
                            File(rootDir, dir).mkdirs()
                        }
                        it.createNewFile()
                    }
                }
                // Replaces the whole content of the file each time.
                file.writeText(text)
            }
        }

        override suspend fun compareAndSet(path: String, expected: String?, value: String): CasResult {
            return compareLocalFileAtomically(
                root = rootDir,
                path = path,
                expected = expected,
                value = value,
            )
        }

        /**
         * Gives null for a missing file instead of throwing, unlike the classpath readText of the
         * outer class.
         */
        override suspend fun readText(path: String): String? {
            return withContext(Dispatchers.IO) {
                val file = File(rootDir, path)
                if (file.exists()) {
                    file.readText()
                } else null
            }
        }

        /**
         * File.delete removes only a file or an empty directory, so a non-empty directory stays
         * and false is returned; deleteDirectory below deletes the contents too.
         */
        override suspend fun deleteDirectoryInternal(path: String): Boolean {
            return withContext(Dispatchers.IO) {
                val file = File(rootDir, path)
                if (file.exists()) {
                    logger.d { "delete file: ${file.absolutePath + "/" + path}" }
                    file.delete()
                } else false
            }
        }

        override suspend fun deleteDirectory(path: String): Boolean {
            return withContext(Dispatchers.IO) {
                val file = File(rootDir, path)
                if (file.exists()) {
                    logger.d { "delete directory: ${file.absolutePath}" }
                    // deleteRecursively returns false if any entry could not be removed, and the
                    // entries it already removed stay deleted.
                    file.deleteRecursively()
                } else false
            }
        }
    }
}
