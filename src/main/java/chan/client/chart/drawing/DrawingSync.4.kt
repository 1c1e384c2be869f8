package chan.client.chart.drawing

import app.chan.client.ChartDrawingStore
import kotlin.Pair
import kotlin.Triple
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal open class DrawingSync(
    private val store: () -> ChartDrawingStore?,
    private val conflictGate: ConflictResolutionGate,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + BlockingIoDispatcher)
    private val mutex = Mutex()
    private val locks = mutableMapOf<Triple<String, Long, String>, Mutex>()
    private val pending = mutableMapOf<Any, Pair<ScopeBinding, DrawingScope>>()
    private val entries = mutableMapOf<Pair<String, String>, PendingEntry>()
    private val state = MutableStateFlow(DrawingSessionState())

    @OptIn(ExperimentalUuidApi::class)
    suspend fun saveRecord(
        account: String,
        drawingScope: DrawingScope,
        drawing: ChartDrawing,
        overwrite: Boolean,
        epoch: Long,
        conflictDrawing: ChartDrawing?,
    ) {
        val scopeKey = drawingScope.wireKey()
        // The mutex makes each read-modify-write of the state atomic against the other saves.
        mutex.withLock {
            // A save for a different account or an older epoch is dropped without error.
            if (!state.value.isCurrent(account, epoch)) return
            val current = state.value.scopes[scopeKey] ?: return
            // Nothing is stored while the scope is loading or failed to load, or when the drawing
            // is invalid.
            if (current.loading || current.loadError || !drawing.isValid()) return
            val local = current.document.records.firstOrNull { it.drawing.id == drawing.id }
            // Anonymous accounts get no generated id. Others get a fresh time-ordered v7 UUID.
            val uuid = if (account == "anonymous") null else Uuid.generateV7().toString()
            val record = local.localRecordForSave(
                drawing = drawing,
                overwrite = overwrite,
                generatedUuid = uuid,
                remoteSnapshot = conflictDrawing,
            )
            // Any record with the same drawing id is replaced, and the new one goes to the end.
            val records = current.document.records.filterNot { it.drawing.id == drawing.id } + record
            // An anonymous overwrite without a conflict leaves the drawing out of the stored records.
            val storedRecords = if (account == "anonymous" && overwrite && record.conflict == null) {
                records.filterNot { it.drawing.id == drawing.id }
            } else {
                records
            }
            updateScope(
                account,
                scopeKey,
                current.copy(document = current.document.copy(records = storedRecords)),
            )
        }
    }

    fun launchSave(
        account: String,
        drawingScope: DrawingScope,
        drawing: ChartDrawing,
        overwrite: Boolean,
        remoteSnapshot: ChartDrawing?,
        epoch: Long,
    ) {
        // UNDISPATCHED runs the save on the caller's thread up to its first suspension. Sync runs
        // only after the save returns, so it sees the updated record.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            saveRecord(account, drawingScope, drawing, overwrite, epoch, remoteSnapshot)
            sync(account, drawingScope, epoch)
        }
    }

    fun launchText(
        account: String,
        drawingScope: DrawingScope,
        drawingId: String,
        enabled: Boolean,
        epoch: Long,
    ) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            saveText(account, drawingScope, drawingId, enabled, epoch)
            sync(account, drawingScope, epoch)
        }
    }

    fun launchRemove(
        account: String,
        drawingScope: DrawingScope,
        epoch: Long,
    ) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            remove(account, drawingScope, epoch)
        }
    }

}
