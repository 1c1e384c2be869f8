/*
 * Describes the desktop terminal for the server by building a UserTerminal from JVM system
 * properties, Environment.appVersion and a client code kept on disk. The OS type comes from one
 * os.name match; brand and model are both derived from it.
 */
package app.chan.client

import dzx.chan.client.api.data.UserTerminal
import dzx.chan.client.enum.PlatformType
import dzx.chan.server.core.constant.OsType
import java.io.File
import java.util.UUID

class DesktopTerminalInfo(private val jvmContext: JVMContext): TerminalInfoProvider {
    override suspend fun getUserTerminal(): UserTerminal {
        // Each call reads or creates the client code file again; nothing is cached in memory.
        val clientCode = loadClientCode()
        return UserTerminal(
            clientCode = clientCode,
            appVersion = getAppVersion(),
            platformType = getPlatformType(),
            osType = getOsType(),
            osVersion = getOsVersion(),
            brand = getOsName(),
            model = getDisplayName()
        )
    }

    fun getAppVersion(): String{
        return Environment.appVersion
    }
    override fun getPlatformType(): PlatformType {
        return PlatformType.Desktop
    }

    override fun getOsType(): OsType {
        // For example, "Windows 11" becomes "windows 11" and maps to Windows, and "Mac OS X" maps
        // to MacOS; unmatched names give Unknown.
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.contains("windows") -> OsType.Windows
            os.contains("mac")     -> OsType.MacOS
            os.contains("linux")   -> OsType.Linux
            else                   -> OsType.Unknown
        }
    }

    suspend fun getOsVersion(): String {
        // Returns "unknown" when the os.version property is absent.
        return System.getProperty("os.version", "unknown")
    }


    fun getOsName(): String {
        return getOsType().name
    }

    fun getDisplayName(): String {
        // For example, on Linux this yields "PC (Linux)".
        return "PC (${getOsType().name})"
    }

    private fun generateClientCode():String{
        // Yields 32 hex characters with the dashes removed.
        return UUID.randomUUID().toString().replace("-","")
    }

    /**
     * 从本地缓存文件加载客户端代码
     * 如果首次运行则生成新代码并保存
     */
    fun loadClientCode(): String {
        // If reading or writing fails, a fresh random code is returned but not saved, so later
        // calls may each return a different code.
        try {
            // 使用用户主目录下的隐藏文件存储客户端代码
            val codeFile = File(System.getProperty("user.home"), ".client_code")
            // Stored text only has dashes stripped and is not trimmed, so surrounding whitespace
            // in the file becomes part of the code.
            return if (codeFile.exists()) {
                // 读取现有的客户端代码
                codeFile.readText().replace("-", "")
            } else {
                // 生成新的客户端代码
                val newCode = generateClientCode()
                // 保存新代码到文件
                codeFile.writeText(newCode)
                newCode
            }
        } catch (_: Exception) {
            // 发生异常时生成新代码
            return generateClientCode()
        }
    }
}
