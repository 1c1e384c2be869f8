/*
 * Validates a user sync identity in the background, and each activate call asks for one more check
 * of the provider's current target. An Attempt per target counts requests, and its ceiling records
 * the highest count that a successful validation covered. One job per attempt keeps validating
 * until ceiling reaches count. All state changes happen under one mutex, while the validator runs
 * outside it. A new target cancels the old job.
 */
package app.chan.client.sync

import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConnectionGuard(
    private val scope: CoroutineScope,
    private val targetProvider: () -> UserSyncIdentity?,
    private val validator: suspend (UserSyncIdentity) -> Boolean,
) {
    private val mutex = Mutex()
    private var current: Attempt? = null

    fun activate() {
        val target = targetProvider() ?: return
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            mutex.withLock {
                // The target may have changed before the lock was taken, and a stale call then
                // does nothing.
                if (targetProvider() != target) return@withLock
                if (current?.target != target) {
                    current?.job?.cancel()
                    current = Attempt(target)
                }
                val attempt = current!!
                // Each call adds one request, and the signal cuts short a pending backoff wait.
                attempt.count++
                attempt.signal.trySend(Unit)
                // This runs under the lock, so the new job blocks on its first withLock until this
                // block returns.
                if (attempt.job?.isActive != true) runRetryLoop(attempt)
            }
        }
    }

    fun deactivate() {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            mutex.withLock {
                if (current?.target != targetProvider()) {
                    current?.job?.cancel()
                    current = null
                }
            }
        }
    }

    // Validates until every request of the attempt is covered, backing off exponentially after failures.
    private fun runRetryLoop(attempt: Attempt) {
        lateinit var job: Job
        // LAZY lets attempt.job be assigned before the body runs, so the identity check in finally
        // matches.
        job = scope.launch(start = CoroutineStart.LAZY) {
            var backoffMs = 1_000L
            try {
                while (true) {
                    val validateCount = mutex.withLock {
                        if (current !== attempt || targetProvider() != attempt.target || attempt.ceiling >= attempt.count) {
                            return@withLock null
                        }
                        attempt.signal.tryReceive()
                        // Draining the signal before taking the snapshot drops wakeups from
                        // requests this validation already covers.
                        attempt.count
                    } ?: break

                    val valid = try { validator(attempt.target) }
                        catch (cancelled: CancellationException) { throw cancelled }
                        catch (error: Exception) { false }

                    val continueLoop = mutex.withLock {
                        if (current !== attempt || targetProvider() != attempt.target) return@withLock null
                        // For example, count 3 is snapshotted and validation succeeds, so ceiling
                        // becomes 3, but an activate meanwhile raised count to 4, so the loop runs
                        // again.
                        if (valid) attempt.ceiling = validateCount
                        attempt.ceiling < attempt.count
                    } ?: break
                    if (!continueLoop) break

                    if (valid) {
                        backoffMs = 1_000L
                    } else {
                        // After failures the wait is 1s, 2s, 4s, 8s, 16s, then 30s each time, and
                        // it ends early when activate signals.
                        withTimeoutOrNull(backoffMs) { attempt.signal.receive() }
                        backoffMs = minOf(backoffMs * 2, 30_000L)
                    }
                }
            } finally {
                withContext(NonCancellable) {
                    mutex.withLock {
                        // Only the job that still owns the current attempt clears itself, and it
                        // restarts the loop if requests remain uncovered, however it ended.
                        if (current === attempt && attempt.job === job) {
                            attempt.job = null
                            if (targetProvider() == attempt.target && attempt.ceiling < attempt.count) {
                                runRetryLoop(attempt)
                            }
                        }
                    }
                }
            }
        }
        attempt.job = job
        job.start()
    }

    private class Attempt(val target: UserSyncIdentity) {
        var count = 0L
        var ceiling = 0L
        var job: Job? = null
        val signal = Channel<Unit>(Channel.CONFLATED)
    }
}
