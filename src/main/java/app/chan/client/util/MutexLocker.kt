/*
 * Wraps a coroutine Mutex so that nested withLock calls in the owning coroutine run directly
 * instead of deadlocking. Ownership is tracked by a context element, and runOutsideLock releases
 * the lock for the length of a block.
 */
package app.chan.client.util

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

internal class MutexLocker {
  private val mutex = Mutex()

  /**
   * Reentrant: runs [block] directly when the current coroutine already holds the mutex.
   */
  suspend fun <T> withLock(block: suspend () -> T): T {
    val owner = coroutineContext[MutexOwnerElement.Key]
    if (owner?.owner === this) return block()
    // The same element serves as the Mutex owner token and as the context marker that nested calls
    // check.
    val element = MutexOwnerElement(this)
    mutex.lock(element)
    try {
      return withContext(element) { block() }
    } finally {
      mutex.unlock(element)
    }
  }

  /**
   * Runs [block] outside the mutex when the caller currently owns it.
   */
  suspend fun <T> runOutsideLock(block: suspend () -> T): T {
    val owner = coroutineContext[MutexOwnerElement.Key]
    if (owner?.owner !== this) return block()
    mutex.unlock(owner)
    val result = runCatching {
      // Clearing the marker makes withLock calls inside the block acquire the mutex normally.
      withContext(MutexOwnerElement(null)) { block() }
    }
    // NonCancellable makes sure the lock is taken back even after cancellation, so the caller's
    // unlock in finally stays balanced.
    withContext(NonCancellable) { mutex.lock(owner) }
    return result.getOrThrow()
  }

  private class MutexOwnerElement(
    val owner: MutexLocker?,
  ) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<MutexOwnerElement>
  }
}
