package chan.client.chart.drawing

import app.chan.client.FileStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

open class DrawingSync(
    private val scope: CoroutineScope,
    private val clientProvider: () -> FileStorage?,
    private val scopeProvider: () -> DrawingIdentity,
    private val store: DrawingRepository,
) {
    private val mutex = Mutex()
    private val locks = mutableMapOf<Triple<String, Long, String>, Mutex>()
    private val pending = mutableMapOf<Any, Pair<DrawingIdentity, DrawingScope>>()

    fun register(
        boardSlug: String,
        drawingScope: DrawingScope,
        documentEpoch: Long,
    ): () -> Unit {
        // A fresh object per call keeps repeat registrations of one scope as separate entries.
        val key = Any()
        // Set once the returned callback has been invoked.
        val loading = MutableStateFlow(false)
        // UNDISPATCHED runs load in the caller's thread up to its first suspension, before
        // register returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            load(boardSlug, drawingScope, documentEpoch)
            mutex.withLock {
                // Once the returned callback has run, nothing is queued and the sync is skipped,
                // so this path and the callback never both act. Stale epochs are skipped too.
                if (isUpToDate(boardSlug, documentEpoch) && !loading.value) {
                    pending[key] = DrawingIdentity(boardSlug, documentEpoch) to drawingScope
                }
            }
            if (!loading.value) syncDrawing(boardSlug, drawingScope, documentEpoch)
        }
        return {
            loading.value = true
            scope.launch {
                // Removing under the mutex hands each registration's entry to syncAction at most
                // once.
                val entry = mutex.withLock { pending.remove(key) }
                if (entry != null) {
                    syncAction(entry.first, entry.second)
                }
            }
        }
    }

    fun resyncDrawing(boardSlug: String, documentEpoch: Long, drawingKey: String, clock: Long) {
        // Non-positive clocks, blank keys and keys over 255 chars are ignored.
        if (clock > 0L && drawingKey.isNotBlank() && drawingKey.length <= 255) {
            scope.launch {
                val drawingScope = mutex.withLock {
                    if (isUpToDate(boardSlug, documentEpoch))
                        pending.values.firstOrNull {
                            it.first == DrawingIdentity(boardSlug, documentEpoch) && it.second.wireKey() == drawingKey
                        }?.second
                    else null
                } ?: return@launch
                syncDrawing(boardSlug, drawingScope, documentEpoch, clock)
            }
        }
    }

    fun flush() {
        // Identity is read at call time, not when the coroutine runs.
        val identity = scopeProvider()
        scope.launch {
            mutex.withLock {
                // Each distinct scope syncs once, in its own child coroutine outside the lock.
                pending.values
                    .filter { it.first == identity }
                    .map { it.second }
                    .distinct()
            }.forEach { drawingScope -> launch { syncAction(identity, drawingScope) } }
        }
    }

}
