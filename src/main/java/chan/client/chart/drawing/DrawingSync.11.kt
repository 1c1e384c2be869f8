package chan.client.chart.drawing

import app.chan.client.FileStorage
import app.chan.client.util.JsonConfig
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This excerpt is one part of the DrawingSync class. It holds the class state and the routine
// that resolves a remote conflict on a locally stored drawing.
// Used here, declared in other parts:
//   private fun isCurrentSession(documentKey: String, timestamp: Long): Boolean
//   private fun putEntry(scopeKey: String, state: DrawingScopeState)
//   private suspend fun syncDocument(documentKey: String, scopeKey: String, state: DrawingScopeState)
open class DrawingSync {

    // Assigned where the class is constructed.
    private val currentIdentity: () -> DrawingIdentity
    private val storageProvider: () -> FileStorage
    private val store: DrawingStore
    private val coroutineScope: CoroutineScope
    private val sessionMutex: Mutex
    private val documentMutexes: MutableMap<Triple<String, Long, String>, Mutex>
    private val scopeSubscriptions: MutableMap<Any, Pair<DrawingIdentity, DrawingScope>>
    private val syncJobs: MutableMap<Triple<String, Long, String>, Job>
    private val scopeTrackers: MutableMap<Pair<String, String>, SyncTracker>
    private val _state: MutableStateFlow<DrawingSyncState>

    // Resolves a drawing both stores changed by keeping the server copy, overwriting it, or preserving it separately.
    suspend fun resolveConflict(documentKey: String, drawingScope: DrawingScope, drawingKey: String, overwrite: Boolean, timestamp: Long) {
        val scopeKey = drawingScope.wireKey()
        sessionMutex.withLock {
            // A request from an older session is dropped, as is one whose scope, record or
            // conflict no longer exists.
            if (!isCurrentSession(documentKey, timestamp)) return
            val scopeState = _state.value.scopes[scopeKey] ?: return
            val record = scopeState.document.records.firstOrNull { it.drawing.id == drawingKey } ?: return
            val conflict = record.conflict ?: return
            // Documents keyed "anonymous" get no pending-operation id; every other key gets a new
            // time-ordered one.
            val preservePendingId = if (documentKey == "anonymous") null else Uuid.generateV7().toString()
            val mergedRecord = when {
                overwrite && record.deleted && conflict.deleted -> null
                // The server deleted the drawing, so the local copy is kept as a new drawing under
                // a fresh id rather than reusing the deleted one.
                overwrite && conflict.deleted -> LocalDrawingRecord(
                    drawing = record.drawing.copy(id = Uuid.generateV7().toString()),
                    pendingOperation = preservePendingId,
                )
                // Taking the conflict's revision lets the local copy be sent as the next change
                // after the server's.
                overwrite -> record.copy(
                    revision = conflict.revision,
                    pendingOperation = preservePendingId,
                    conflict = null,
                    conflictPendingOperation = null,
                )
                conflict.deleted -> {
                    // Without a pending operation from the conflict, the remote deletion just
                    // removes the record.
                    if (record.conflictPendingOperation == null) {
                        null
                    } else {
                        record.copy(
                            revision = conflict.revision,
                            deleted = true,
                            pendingOperation = record.conflictPendingOperation,
                            conflict = null,
                            conflictPendingOperation = null,
                        )
                    }
                }
                else -> {
                    val remoteDrawing = runCatching { JsonConfig.json.decodeFromString<ChartDrawing>(conflict.payload) }.getOrNull()
                    // A payload that fails to decode becomes null and fails the id check, so the
                    // conflict stays unresolved and the scope is only flagged with dataError.
                    if (remoteDrawing?.id != drawingKey || !remoteDrawing.isValidDrawing()) {
                        putEntry(scopeKey, scopeState.copy(dataError = true))
                        return
                    }
                    LocalDrawingRecord(
                        drawing = remoteDrawing,
                        revision = conflict.revision,
                        pendingOperation = record.conflictPendingOperation,
                    )
                }
            }
            // The record is removed and any merged one is appended, so it moves to the end of the
            // list.
            val nextScopeState = scopeState.copy(
                document = scopeState.document.copy(records = scopeState.document.records.filterNot { it.drawing.id == drawingKey } + listOfNotNull(mergedRecord)),
            )
            syncDocument(documentKey, scopeKey, nextScopeState)
        }
    }
}
