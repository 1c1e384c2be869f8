/*
 * Runs a bundled macOS helper executable to finish a WeChat website login challenge and maps its
 * exit code to a Checkpoint. On the IO dispatcher, it finds the helper under the Compose resources
 * directory and starts it with its output discarded. It then writes the authorization URL and
 * redirect URI to the helper's stdin, one per line, and waits for it to exit.
 */
package app.chan.client.macos

import dzx.chan.client.api.data.WxWebsiteLoginChallenge
import dzx.chan.client.userinfo.WindowResult as Checkpoint
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

internal suspend fun openMacWechatAuthorization(challenge: WxWebsiteLoginChallenge): Checkpoint {
    return withContext(Dispatchers.IO) {
        // Without this property the helper cannot be found, so the call fails before starting any
        // process.
        val resourcesDir = System.getProperty("compose.application.resources.dir")
            ?: return@withContext Checkpoint.FAILED
        val authFile = File(resourcesDir, "ChanWechatAuth.app/Contents/MacOS/ChanWechatAuth")
        val process = try {
            ProcessBuilder(authFile.absolutePath)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        } catch (_: IOException) {
            return@withContext Checkpoint.FAILED
        }
        try {
            // Closing the writer through use ends the helper's input, so both lines are delivered
            // before waitFor blocks.
            process.outputStream.bufferedWriter(Charsets.UTF_8).use { input ->
                input.append(challenge.authorizationUrl).append('\n')
                input.append(challenge.redirectUri).append('\n')
            }
            // The helper app reports its outcome through its exit code.
            when (runInterruptible { process.waitFor() }) {
                0 -> Checkpoint.CLOSED
                10 -> Checkpoint.CALLBACK_REACHED
                else -> Checkpoint.FAILED
            }
        } catch (_: IOException) {
            Checkpoint.FAILED
        } finally {
            // If waiting is cancelled or writing fails, the still-running helper is killed rather
            // than left behind.
            if (process.isAlive) process.destroy()
        }
    }
}
