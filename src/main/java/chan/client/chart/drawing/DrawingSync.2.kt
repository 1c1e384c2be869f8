package chan.client.chart.drawing

import app.chan.client.CasResult
import app.chan.client.FileStorage
import app.chan.client.util.JsonConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

open class DrawingSync(
    private val storageProvider: () -> FileStorage,
    private val drawingStore: DrawingStore,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<DrawingSyncState>
) {
    private val mutex: Mutex = Mutex()
    private val documentLocks: MutableMap<Triple<String, Long, String>, Mutex> = mutableMapOf()
    private val activeScopes: MutableMap<Any, Pair<DrawingSession, DrawingScope>> = mutableMapOf()

    /**
     * Writes the next generation of [document] into the slot chosen by its generation parity.
     * The write only succeeds if the slot still holds what was read before it; an older or
     * unreadable slot content, or a concurrent change, is reported as a conflict.
     */
    private suspend fun writeDocument(documentId: String, scopeKey: String, document: DrawingDocument): DrawingDocument {
        val storage = storageProvider()
        check(storage.canWrite()) { "\u5f53\u524d\u8bbe\u5907\u4e0d\u80fd\u4fdd\u5b58\u753b\u7ebf" }
        // Bumped before encoding so the stored JSON carries the new generation.
        val next = document.copy(generation = document.generation + 1L)
        val content = JsonConfig.json.encodeToString<DrawingDocument>(next)
        // Parity alternates slots, so generation 6 lands in slot 0 while generation 5 stays
        // readable in slot 1.
        val path = buildSlotPath(documentId, scopeKey, (next.generation % 2).toInt())
        val existing = storage.read(path)
        if (existing != null) {
            val stored = runCatching { JsonConfig.json.decodeFromString<DrawingDocument>(existing) }.getOrNull()
                ?: throw DrawingConflictException()
            // This slot should hold generation next minus 2; an equal or higher one means another
            // writer got there first.
            if (stored.generation >= next.generation) {
                throw DrawingConflictException()
            }
        }
        // Comparing against the read content (null for an empty slot) turns any change since the
        // read into CHANGED.
        return when (storage.compareAndSet(path, existing, content)) {
            CasResult.APPLIED -> next
            CasResult.CHANGED -> throw DrawingConflictException()
            CasResult.UNAVAILABLE -> error("\u753b\u7ebf\u672c\u5730\u5b58\u50a8\u4e0d\u53ef\u7528")
        }
    }
}
