/*
 * Starts an external upgrade helper for an installer file and talks to it only through marker
 * files in a fresh session directory next to the installer. prepare copies a platform script from
 * resources into that directory, launches it with the parent PID, installer path and timeout, and
 * polls until the helper writes a ready file. The returned object then either writes an install
 * marker or writes a cancel marker and destroys the process.
 */
package app.chan.client

import dzx.chan.server.core.constant.OsType
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

internal class DesktopUpgradeHelper private constructor(
    private val process:Process,
    private val sessionDirectory:File
) {
    /** 在会话目录写入安装标记；助手进程已退出时抛出异常。 */
    fun writeInstallMarker() {
        check(process.isAlive){"升级助手已退出，请查看升级日志"}
        File(sessionDirectory,"install").writeText("install")
    }

    /** 写入取消标记（写入失败时忽略），并销毁助手进程。 */
    fun cancel() = runCatching{
        File(sessionDirectory,"cancel").writeText("cancel")
    }.let{
        process.destroy()
    }

    companion object{
        /** 写出平台升级脚本并启动升级助手，等待其在会话目录中写出 ready 标记。 */
        suspend fun prepare(
            type:OsType,
            file: File,
            parentPid:Long = ProcessHandle.current().pid(),
            exitTimeoutSeconds:Int = 60,
            startTimeoutMs:Long = 10_000,
            openCommand:String = "/usr/bin/open",
            osascriptCommand: String = "/usr/bin/osascript"
        ):DesktopUpgradeHelper{
            require(file.isFile && file.length() > 0){"安装包不存在或为空"}
            // exitTimeoutSeconds and parentPid are handed to the helper script as arguments, so
            // both must be positive.
            require(exitTimeoutSeconds > 0 && parentPid > 0)
            val scriptName = when(type){
                OsType.Windows -> "upgrade.ps1"
                OsType.MacOS -> "upgrade.sh"
                else -> error("当前平台不支持桌面升级")
            }
            val sessionDir = Files.createTempDirectory(file.parentFile.toPath(),"helper-").toFile()
            val script = File(sessionDir,scriptName)
            val stream = checkNotNull(DesktopUpgradeHelper::class.java.getResourceAsStream("/desktop-upgrade/$scriptName")){
                "安装包缺少升级助手资源"
            }
            val text = stream.bufferedReader(Charsets.UTF_8).use{it.readText()}
            // Windows 脚本写入时加 BOM，其余平台保持原文。
            script.writeText(if(type == OsType.Windows) "\uFEFF$text" else text)
            // PowerShell gets named parameters, while the shell script under nohup reads them by
            // position, so the order parentPid, installer, session directory, timeout, open,
            // osascript must match that script.
            val command = when(type){
                OsType.Windows -> listOf(
                    File(System.getenv("SystemRoot")?:"C:\\Windows",
                        "System32/WindowsPowerShell/v1.0/powershell.exe").path,
                    "-NoLogo","-NoProfile","-NonInteractive","-WindowStyle","Hidden",
                    "-ExecutionPolicy","Bypass","-File",script.absolutePath,
                    "-ParentProcessId",parentPid.toString(),"-Installer",file.absolutePath,
                    "-SessionDirectory",sessionDir.absolutePath,"-ExitTimeoutSeconds",exitTimeoutSeconds.toString()
                )
                else -> listOf("/usr/bin/nohup","/bin/sh",script.absolutePath,parentPid.toString(),
                    file.absolutePath,sessionDir.absolutePath,exitTimeoutSeconds.toString(),openCommand,osascriptCommand)
            }
            // 标准输入与输出日志都重定向到会话目录下的文件。
            val stdin = File(sessionDir,"stdin").apply{writeText("")}
            // Stderr is merged into helper.log, and stdin is an empty file, so any read from stdin
            // by the helper ends at once with end of file.
            val process = ProcessBuilder(command).directory(sessionDir).redirectInput(stdin)
                .redirectErrorStream(true).redirectOutput(File(sessionDir,"helper.log")).start()
            val helper = DesktopUpgradeHelper(process,sessionDir)
            return try{
                // Polls every 50 ms; with the default 10_000 ms the loop gives up after about 200
                // checks, and it fails sooner if the process exits first.
                val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(startTimeoutMs)
                while(!File(sessionDir,"ready").isFile){
                    check(process.isAlive){"升级助手启动失败：${sessionDir.absolutePath}"}
                    check(System.nanoTime() < deadline){"等待升级助手就绪超时：${sessionDir.absolutePath}"}
                    delay(50)
                }
                // 就绪后再确认助手进程仍然存活。
                check(process.isAlive){"升级助手就绪后意外退出"}
                helper
            }catch(error:Throwable){
                helper.cancel()
                throw error
            }
        }
    }
}
