/*
 * Runs one suspendable job at most once under a time limit, exposing Compose state for a prompt
 * (isVisible) and a busy flag (isLoading); show and hide work only until launchTask starts the
 * job, then timeout or error calls onTimeout and onFinish follows.
 */
package app.chan.client

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal class LoadingTimeout(
    private val scope: CoroutineScope,
    private val workFactory: () -> suspend () -> Unit,
    private val onStart: () -> Unit,
    private val onFinish: () -> Unit,
    private val timeoutMillis: Long = 4000,
    private val onTimeout: () -> Unit = {},
) {
    var isVisible by mutableStateOf(false)
        private set
    var isLoading by mutableStateOf(false)
        private set

    // Ensures the task is launched only once.
    private val started = AtomicBoolean(false)

    fun show() {
        if (!started.get()) isVisible = true
    }

    fun hide() {
        if (!started.get()) isVisible = false
    }

    fun retry() {
        if (isVisible) launchTask()
    }

    fun launchTask() {
        // compareAndSet makes any later call return at once; the flag is never reset, so the job
        // cannot rerun.
        if (!started.compareAndSet(false, true)) return
        val work = workFactory()
        isVisible = false
        isLoading = true
        onStart()
        scope.launch {
            try {
                // With the default 4000 ms, work still running at 4 s is cancelled, completed is
                // null and onTimeout runs.
                val completed = withTimeoutOrNull(timeoutMillis) {
                    work()
                    true
                }
                if (completed != true) onTimeout()
            } catch (e: CancellationException) {
                // Scope cancellation is rethrown rather than reported as a timeout; finally still
                // clears isLoading.
                throw e
            } catch (e: Exception) {
                onTimeout()
            } finally {
                isLoading = false
                onFinish()
            }
        }
    }
}
