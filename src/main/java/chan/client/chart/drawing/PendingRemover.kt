/*
 * Removes a scope's pending entry from DrawingSync while holding its mutex.
 */
package chan.client.chart.drawing

import kotlinx.coroutines.sync.withLock

private suspend fun DrawingSync.removePending(scope: Any?) {
    mutex.withLock {
        pending.remove(scope)
    }
}
