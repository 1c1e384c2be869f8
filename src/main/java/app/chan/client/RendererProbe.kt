/*
 * Decides whether a Windows renderer probe is needed, builds the command for the probe child
 * process, runs it with a timeout, and caches the chosen mode in a properties file tied to a
 * fingerprint. A mode is accepted only if it is in SUPPORTED_MODES, and this is checked when
 * reading the cache, when reading the probe's result file and again in pickRenderApi. That way a
 * stale or garbled value falls through to the next step instead of being used. pickRenderApi tries
 * the cached mode first, then a default probe, then a forced SOFTWARE_COMPAT probe.
 */
package app.chan.client

import java.io.File
import java.io.FileInputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.TimeUnit

object RendererProbe {
    private val SUPPORTED_MODES = setOf("DIRECT3D", "OPENGL", "ANGLE", "SOFTWARE_FAST", "SOFTWARE_COMPAT")

    fun needsProbe(osName: String, envRenderApi: String?, propRenderApi: String?): Boolean {
        // A probe runs only on Windows, and only when neither the environment variable nor the
        // system property already names a render API.
        return osName.startsWith("Windows") && !anyNonNull(envRenderApi, propRenderApi)
    }

    fun buildProbeCommand(command: String, javaBin: File, classpath: String, resultFile: File): List<String> {
        // Both separators are stripped so that a Windows or Unix path reduces to its bare file
        // name, lowercased for the comparison.
        val name = command.substringAfterLast('\\').substringAfterLast('/').lowercase()
        // A packaged launcher, meaning an .exe other than java.exe or javaw.exe, is re-run with
        // the probe flag. For example "C:\App\Chan.exe" becomes [that path,
        // "--desktop-render-probe", result path]. Anything else starts a new JVM from javaBin with
        // the same classpath.
        return if (name.endsWith(".exe") && name !in setOf("java.exe", "javaw.exe")) {
            listOf(command, "--desktop-render-probe", resultFile.absolutePath)
        } else {
            check(javaBin.isFile) { "无法定位图形探测使用的 Java 启动器" }
            listOf(javaBin.path, "-cp", classpath, "app.chan.client.DesktopApplicationKtKt", "--desktop-render-probe", resultFile.absolutePath)
        }
    }

    fun readCachedMode(file: File, expectedFingerprint: String?): String? {
        // A null fingerprint turns the cache off, so the caller always probes.
        if (expectedFingerprint == null) return null
        // A missing or unreadable file, or one that fails to parse, yields null through
        // runCatching.
        return runCatching {
            val props = Properties()
            FileInputStream(file).use(props::load)
            props.getProperty("mode")?.takeIf {
                props.getProperty("fingerprint") == expectedFingerprint && it in SUPPORTED_MODES
            }
        }.getOrNull()
    }

    fun writeCachedMode(file: File, fingerprint: String, mode: String) {
        require(mode in SUPPORTED_MODES)
        file.parentFile.mkdirs()
        // The temp file sits in the target directory so the move stays on one filesystem. Readers
        // then see either the old file or the complete new one.
        val tmp = Files.createTempFile(file.parentFile.toPath(), "renderer-", ".tmp")
        try {
            val props = Properties().apply {
                setProperty("fingerprint", fingerprint)
                setProperty("mode", mode)
            }
            Files.newOutputStream(tmp).use { props.store(it, "Windows desktop renderer") }
            try {
                Files.move(tmp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp file is gone, so this only cleans up when writing
            // or moving failed.
            Files.deleteIfExists(tmp)
        }
    }

    fun digestFingerprint(parts: List<String>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each part gets a length prefix. So ["ab","c"] joins to "2:ab1:c" and ["a","bc"] to
        // "1:a2:bc", and the two hash differently.
        val data = parts.joinToString("") { "${it.length}:$it" }.toByteArray(Charsets.UTF_8)
        return digest.digest(data).joinToString("") { "%02x".format(it) }
    }

    fun runProbeMode(builder: ProcessBuilder, resultFile: File, logFile: File, timeoutMs: Long): String? {
        // Deleting any old result first means a result file found afterwards must come from this
        // run.
        Files.deleteIfExists(resultFile.toPath())
        val code = runWithTimeout(builder, logFile, timeoutMs)
        // A nonzero exit, a missing file or a file larger than 64 bytes is rejected before the
        // file is read.
        val mode = if (code != 0 || !resultFile.isFile || resultFile.length() > 64) null
            else resultFile.readText().trim().takeIf { selected -> selected in SUPPORTED_MODES }
        if (mode == null) {
            // A null code means runWithTimeout reached its timeout.
            val reason = if (code == null) "超过 ${timeoutMs}ms" else "退出码=$code，未取得有效结果"
            logFile.appendText("\n图形探测未通过：$reason\n")
        }
        return mode
    }

    fun runWithTimeout(builder: ProcessBuilder, outputFile: File, timeoutMs: Long): Int? {
        // Output and error streams are merged into the single log file.
        val process = builder.redirectErrorStream(true).redirectOutput(outputFile).start()
        return try {
            if (process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) process.exitValue() else null
        } finally {
            // If the wait times out or throws, the child is killed and given up to 2 seconds to
            // exit.
            if (process.isAlive) { process.destroyForcibly(); process.waitFor(2, TimeUnit.SECONDS) }
        }
    }

    fun pickRenderApi(cachedMode: String?, probe: (String?) -> String?): String? {
        cachedMode?.takeIf { it in SUPPORTED_MODES }?.let { return it }
        probe(null)?.takeIf { it in SUPPORTED_MODES }?.let { return it }
        // The last attempt accepts only exactly SOFTWARE_COMPAT, so a forced probe that reports
        // another mode counts as a failure.
        return probe("SOFTWARE_COMPAT")?.takeIf { it == "SOFTWARE_COMPAT" }
    }

    fun anyNonNull(envRenderApi: String?, propRenderApi: String?): Boolean {
        return envRenderApi != null || propRenderApi != null
    }
}
