/*
 * Runs one desktop upgrade at a time. It gets the installer from the caller's download lambda and
 * prepares a helper for the OS. It then writes the install marker, flushes preferences and
 * suspends the MQTT client within a three-second limit. Finally it exits the app on the main
 * dispatcher. If anything fails before the exit call returns, the helper is cancelled and the
 * guard is cleared so a later call can retry.
 */
package app.chan.client

import dzx.chan.client.mqtt.MqttManager
import app.chan.client.util.LogHolder
import dzx.chan.server.core.constant.OsType
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object DesktopAppUpgrade {
    private val upgrading = AtomicBoolean(false)
    private val logger = LogHolder.factory.create("DesktopAppUpgrade")

    suspend fun upgrade(
        osType: OsType,
        exitCurrentApp: () -> Unit,
        downloadPackage: () -> File
    ): Boolean {
        // A concurrent or repeated call returns false without downloading, and after a successful
        // exit the flag stays set.
        if (!upgrading.compareAndSet(false, true)) {
            return false
        }

        var completed = false
        var helper: DesktopUpgradeHelper? = null
        try {
            val installer = downloadPackage()
            helper = DesktopUpgradeHelper.prepare(osType, installer)
            // NonCancellable keeps the marker, cleanup and exit running even if the caller's
            // coroutine is cancelled partway through.
            withContext(NonCancellable) {
                helper.writeInstallMarker()
                val cleanup = CompletableFuture.runAsync {
                    Preferences.userRoot().flush()
                    runBlocking {
                        MqttManager.suspendClient()
                    }
                }
                try {
                    // A timeout or an exception from the cleanup is only logged, and the exit goes
                    // ahead anyway.
                    cleanup.get(3, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    logger.w("升级退出清理未在限定时间内完成，将由进程退出释放剩余资源")
                }
                withContext(Dispatchers.Main) {
                    exitCurrentApp()
                    completed = true
                }
            }
            return true
        } finally {
            // completed becomes true only after exitCurrentApp returns, so an exception thrown by
            // the exit also leads to cancel.
            if (!completed) {
                helper?.cancel()
                upgrading.set(false)
            }
        }
    }
}
