package chan.client.chart.drawing

import app.chan.client.AppDispatchers
import app.chan.client.FileStorage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

open class DrawingDocumentStore(
    private val clientProvider: () -> FileStorage?,
    private val service: DrawingService,
    private val scope: CoroutineScope
) {
    private val mutex = Mutex()
    private val locks: MutableMap<Triple<String, Long, String>, Mutex> = mutableMapOf()
    private val subscriptions: MutableMap<Any, Pair<DrawingSubscriber, DrawingScope>> = mutableMapOf()
    private val state = MutableStateFlow(DrawingSyncState())

    suspend fun reloadDocument(account: String, drawingScope: DrawingScope, drawingKey: Long) {
        val docKey = drawingScope.wireKey()
        mutex.withLock {
            if (!isCurrentSession(account, drawingKey)) {
                return@withLock
            }
            val entry = state.value.entries[docKey] ?: return@withLock
            if (entry.isSynced) {
                try {
                    // The mutex stays held during this IO load, so other callers of the mutex wait
                    // until it finishes.
                    val document = withContext(AppDispatchers.ioDispatcher) {
                        loadLatestDocument(account, docKey)
                    }
                    // The session may have changed while the document was loading.
                    if (isCurrentSession(account, drawingKey)) {
                        putEntry(docKey, entry.copy(document = document, isLoading = false, loadFailed = false))
                    }
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so the broad Exception catch below cannot swallow
                    // it.
                    throw cause
                } catch (cause: Exception) {
                    // A failed reload keeps the current entry.
                }
            } else {
                // An entry that is not synced is pushed instead of being reloaded.
                pushEntry(account, docKey, entry)
            }
        }
        // This runs after the lock is released, and it runs even when the session check or the
        // entry lookup returned early, because return@withLock only leaves the lambda.
        syncScope(account, drawingScope, drawingKey)
    }

    fun requestLoad(account: String, drawingScope: DrawingScope, drawingKey: Long) {
        if (account == "anonymous") {
            return
        }
        // UNDISPATCHED runs refreshDocument on the caller's thread until it first suspends.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            refreshDocument(account, drawingScope, drawingKey)
        }
    }
}
