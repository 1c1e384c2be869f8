package chan.client.chart.drawing

import app.chan.client.AppDispatchers
import app.chan.client.FileStorage
import app.chan.client.util.JsonConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

open class DrawingSync(
    private val clientProvider: () -> FileStorage?,
    private val dataScope: DataScope = DataScope.GLOBAL,
    private val scope: CoroutineScope,
) {
    private val mutex = Mutex()
    private val locks = mutableMapOf<Triple<String, Long, String>, Mutex>()
    private val pending = mutableMapOf<Any, Pair<PendingSync, DrawingScope>>()
    private val entries = mutableMapOf<Pair<String, String>, ScopeEntry>()
    private val state = MutableStateFlow(State())

    /**
     * Imports the drawings of the anonymous document for [scope] into the account's document
     * under new ids, then syncs the scope.
     */
    @OptIn(ExperimentalUuidApi::class)
    suspend fun refreshDocument(expectedAccount: String, scope: DrawingScope, epoch: Long) {
        // The anonymous document is the import source, so there is nothing to import into it.
        if (expectedAccount == "anonymous") return
        val key = scope.wireKey()
        mutex.withLock {
            if (!isCurrentSession(expectedAccount, epoch)) return@withLock
            val current = state.value.scopes[key] ?: return@withLock
            if (current.localError) return@withLock
            try {
                // The load suspends on the I/O dispatcher while the mutex is still held, so no
                // other refresh can interleave.
                val document = withContext(AppDispatchers.io) { loadDocument("anonymous", key) }
                val guest = guestDrawingsToImport(current.document, document)
                // Each copy gets a fresh id and operation id, so imported drawings never reuse the
                // guest ids.
                val migrated = guest.map { drawing ->
                    LocalDrawingRecord(
                        drawing = drawing.copy(id = Uuid.generateV7().toString()),
                        operationId = Uuid.generateV7().toString(),
                    )
                }
                // Checked again because the session may have changed during the load.
                if (isCurrentSession(expectedAccount, epoch)) {
                    val currentDocument = current.document
                    val combined = currentDocument.records + migrated
                    // Keyed by the old guest id, holding each drawing as it was before the id
                    // change.
                    val importedGuestVersions = currentDocument.importedGuestVersions +
                        guest.associate { it.id to JsonConfig.json.encodeToString(ChartDrawing.serializer(), it) }
                    val next = current.copy(
                        document = currentDocument.copy(records = combined, importedGuestVersions = importedGuestVersions),
                        guestCount = 0,
                        guestPromptDismissed = true,
                    )
                    syncDocument(expectedAccount, key, next)
                }
            } catch (cause: CancellationException) {
                // Rethrown so cancellation is not recorded as a local error.
                throw cause
            } catch (error: Exception) {
                if (isCurrentSession(expectedAccount, epoch)) {
                    putEntry(key, current.copy(localError = true))
                }
            }
        }
        // Runs after the lock is released, even when the import was skipped or failed.
        syncDrawing(expectedAccount, scope, epoch)
    }

}
