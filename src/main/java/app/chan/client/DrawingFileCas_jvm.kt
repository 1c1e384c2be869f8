/*
 * Performs a compare-and-set on a text file under root on the IO dispatcher. A sibling file named
 * after the target plus .lock is locked through its channel, so writers in other processes wait
 * their turn. The target is read and compared with expected, written only on a match, then read
 * back. Failing to get the lock, or any exception other than cancellation, gives UNAVAILABLE.
 */
package app.chan.client

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.io.use

internal suspend fun compareLocalFileAtomically(
    root: File,
    path: String,
    expected: String?,
    value: String,
): CasResult =
    withContext(Dispatchers.IO) {
        try {
            val file = File(root, path)
            val parentDir = file.parentFile ?: return@withContext CasResult.UNAVAILABLE
            // mkdirs can fail when another process creates the folder first, so isDirectory is
            // checked again.
            if (!parentDir.isDirectory && !parentDir.mkdirs() && !parentDir.isDirectory) {
                return@withContext CasResult.UNAVAILABLE
            }
            val lockFile = File(parentDir, "${file.name}.lock")
            RandomAccessFile(lockFile, "rw").channel.use { channel ->
                var lock: FileLock? = null
                // Retry acquiring the lock up to 100 times, 25 ms apart.
                repeat(100) {
                    if (lock == null) {
                        lock =
                            try {
                                // tryLock gives null when another process holds the lock; an
                                // overlapping lock in this JVM throws instead, and both cases
                                // count as not acquired.
                                channel.tryLock()
                            } catch (_: OverlappingFileLockException) {
                                null
                            }
                        if (lock == null) delay(25)
                    }
                }
                val held = lock ?: return@withContext CasResult.UNAVAILABLE
                try {
                    val current = if (file.exists()) file.readText() else null
                    // A null expected matches only a missing file.
                    if (current != expected) CasResult.CHANGED
                    else {
                        file.writeText(value)
                        if (file.readText() == value) CasResult.APPLIED else CasResult.UNAVAILABLE
                    }
                } finally {
                    held.release()
                }
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (_: Exception) {
            CasResult.UNAVAILABLE
        }
    }
