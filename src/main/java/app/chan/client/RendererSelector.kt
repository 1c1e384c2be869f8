/*
 * Runs at startup to set skiko.renderApi on Windows when no render API was chosen beforehand. It
 * creates a fresh probe directory and computes a machine fingerprint from registry driver queries
 * and runtime details. It reads the cached mode unless --reset-desktop-renderer is given;
 * otherwise RendererProbe launches probe children, each in its own subdirectory with
 * SKIKO_RENDER_API set or cleared. A newly probed mode is written back to the cache. If no mode
 * works, the user is shown where the logs are and the process exits with status 1.
 */
package app.chan.client

import java.io.File
import java.nio.file.Files
import java.util.UUID
import javax.swing.JOptionPane
import kotlin.system.exitProcess

object RendererSelector {
    fun configureRenderer(args: Array<String>) {
        val osName = System.getProperty("os.name")
        if (!RendererProbe.needsProbe(osName, System.getenv("SKIKO_RENDER_API"), System.getProperty("skiko.renderApi"))) return
        // The cache lives under LOCALAPPDATA when that is set and not blank, else under
        // .chan/graphics in the user's home directory.
        val graphicsDir = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
            ?.let { File(it, "ExampleVendor/ChanLun/graphics") }
            ?: File(System.getProperty("user.home"), ".chan/graphics")
        val rendererFile = File(graphicsDir, "renderer.properties")
        // The random UUID name keeps the logs of concurrent launches apart. If that directory
        // cannot be created, a system temp directory is used instead.
        val probeDir = runCatching { File(graphicsDir, "probe-${UUID.randomUUID()}").also { check(it.mkdirs()) } }
            .getOrElse { Files.createTempDirectory("chan-graphics-").toFile() }
        val fingerprint = computeFingerprint(probeDir)
        // With the reset flag the cache is ignored and then deleted, so a freshly probed mode is
        // written back when a fingerprint exists.
        val cached = if (args.contains("--reset-desktop-renderer")) null else RendererProbe.readCachedMode(rendererFile, fingerprint)
        if (args.contains("--reset-desktop-renderer")) runCatching { Files.deleteIfExists(rendererFile.toPath()) }
        val selected = RendererProbe.pickRenderApi(cached) { runProbe(probeDir, it) }
        if (selected == null) {
            val message = "图形初始化未通过自动检测。请查看日志：${probeDir.absolutePath}"
            System.err.println(message)
            runCatching { JOptionPane.showMessageDialog(null, message, "图形初始化失败", JOptionPane.ERROR_MESSAGE) }
            exitProcess(1)
        }
        // The choice is published under the same property name that needsProbe checks.
        System.setProperty("skiko.renderApi", selected)
        // Only probed results are written. The write is skipped when the fingerprint is null,
        // because readCachedMode could never match such an entry.
        if (cached == null && fingerprint != null) {
            runCatching { RendererProbe.writeCachedMode(rendererFile, fingerprint, selected) }.onFailure {
                System.err.println("图形模式已选择，但本机缓存写入失败")
            }
        }
        val source = if (cached != null) "cached" else "probed"
        System.err.println("Desktop renderer: $selected ($source)")
    }

    fun buildProbeCommand(resultFile: File): List<String> {
        val current = ProcessHandle.current().info()
        // This is empty when the OS cannot report the command. That name does not end in .exe, so
        // the java launcher path is used.
        val command = current.command().orElse("")
        // Whether this launcher file exists is checked in RendererProbe.buildProbeCommand.
        val javaBin = File(System.getProperty("java.home"), "bin/java.exe")
        val classpath = System.getProperty("java.class.path")
        return RendererProbe.buildProbeCommand(command, javaBin, classpath, resultFile)
    }

    // Hashes runtime, system and graphics driver details; returns null if the driver query fails.
    private fun computeFingerprint(probeDir: File): String? {
        val systemRoot = System.getenv("SystemRoot") ?: "C:\\Windows"
        val reg = File(systemRoot, "System32/reg.exe")
        val key = "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Class\\{4d36e968-e325-11ce-bfc1-08002be10318}"
        // Each value is queried by its own reg.exe run, logged in the probe directory. A failure
        // or nonzero exit makes computeFingerprint return null through the non-local return, which
        // disables caching.
        val driverParts = listOf("DriverVersion", "MatchingDeviceId").map { name ->
            val out = File(probeDir, "$name.log")
            val code = runCatching {
                RendererProbe.runWithTimeout(ProcessBuilder(reg.path, "query", key, "/s", "/v", name), out, 3_000L)
            }.getOrNull()
            if (code != 0 || !out.isFile) return null
            out.readText().trim()
        }
        // This resource location changes when the bundled skiko jar moves or is replaced, which
        // makes any cached mode stale.
        val skiaLocation = RendererSelector::class.java.classLoader.getResource("org/jetbrains/skiko/SkiaLayer.class")?.toString().orEmpty()
        // A change in app version, Java runtime, OS version or architecture, computer name, or
        // whether SESSIONNAME starts with RDP yields a new fingerprint and forces a re-probe. A
        // missing SESSIONNAME contributes the string "null".
        val parts = listOf(
            "probe-v1", Environment.appVersion, System.getProperty("java.runtime.version"),
            System.getProperty("os.version"), System.getProperty("os.arch"),
            System.getenv("COMPUTERNAME").orEmpty(), System.getenv("SESSIONNAME")?.startsWith("RDP", ignoreCase = true).toString(),
            skiaLocation,
        ) + driverParts
        return RendererProbe.digestFingerprint(parts)
    }

    private fun runProbe(probeDir: File, mode: String?): String? {
        // Naming the subdirectory "default" or after the mode keeps each attempt's result and log
        // apart.
        val dir = File(probeDir, mode ?: "default").apply { mkdirs() }
        val resultFile = File(dir, "result.txt")
        val logFile = File(dir, "probe.log")
        return runCatching {
            val builder = ProcessBuilder(buildProbeCommand(resultFile)).directory(dir)
            // The default probe drops any inherited variable so the renderer makes its own choice.
            // The fallback probe forces the mode.
            if (mode == null) builder.environment().remove("SKIKO_RENDER_API") else builder.environment()["SKIKO_RENDER_API"] = mode
            RendererProbe.runProbeMode(builder, resultFile, logFile, 15_000L)
        }.getOrElse {
            runCatching { logFile.appendText("\n探测进程启动或读取失败：${it.stackTraceToString()}\n") }
            null
        }
    }
}
