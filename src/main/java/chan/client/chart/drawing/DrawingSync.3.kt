package chan.client.chart.drawing

import app.chan.client.AppDispatchers
import app.chan.client.FileStorage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal open class DrawingSync(
    private val scope: CoroutineScope,
    private val store: DrawingRepository,
    private val clientProvider: () -> FileStorage?
) {
    private val mutex = Mutex()
    private val locks = mutableMapOf<Triple<String, Long, String>, Mutex>()
    private val pending = mutableMapOf<Any, Pair<DrawingIdentity, DrawingScope>>()
    private val entries = mutableMapOf<Pair<String, String>, UnsavedDrawingSnapshot>()
    private val state = MutableStateFlow(DrawingSessionState())


    suspend fun load(key: String, scope: DrawingScope, lockKey: Long) {
        ensureSession(key, lockKey)
        val scopeKey = scope.wireKey()
        mutex.withLock {
            if (!isCurrentSession(key, lockKey)) return

            if (state.value.scopes.containsKey(scopeKey)) {
                return
            }

            // This placeholder claims the scope, so later calls for the same scope return early
            // instead of loading again.
            putEntry(scopeKey, DrawingScopeState())
            try {
                val unsaved = entries[key to scopeKey]
                // An unsaved snapshot wins over the stored document and is reported through
                // localError.
                val doc = unsaved?.desired ?: withContext(AppDispatchers.ioDispatcher) {
                    loadLatestDocument(key, scopeKey)
                }
                val guest = if (key == "anonymous") {
                    0
                } else {
                    // A failed guest lookup only leaves the guest count at zero.
                    try {
                        changedDrawings(
                            doc,
                            withContext(AppDispatchers.ioDispatcher) { loadLatestDocument("anonymous", scopeKey) }
                        ).size
                    } catch (ce: CancellationException) {
                        // Cancellation is rethrown so it isn't swallowed as a zero guest count.
                        throw ce
                    } catch (e: Exception) {
                        0
                    }
                }
                // The session may have changed during the I/O, so results for an old session are
                // discarded.
                if (!isCurrentSession(key, lockKey)) return
                putEntry(scopeKey, DrawingScopeState(doc, loading = false, localError = unsaved != null, guestCount = guest))
            } catch (ce: CancellationException) {
                if (isCurrentSession(key, lockKey)) {
                    // Dropping the placeholder on cancellation lets a later load retry; a leftover
                    // entry would make it return early at the containsKey check.
                    state.value = state.value.copy(scopes = state.value.scopes - scopeKey)
                }
                throw ce
            } catch (e: Exception) {
                if (!isCurrentSession(key, lockKey)) return
                putEntry(scopeKey, DrawingScopeState(loading = false, localError = true, readError = true))
            }
        }
    }
}
