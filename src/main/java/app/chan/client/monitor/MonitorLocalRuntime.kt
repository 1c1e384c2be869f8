/*
 * Keeps one owner's monitor log journal in a JSON file, feeds chart frames through a SignalTracker
 * and uploads pending records through syncCallback in batches. Call load first: until it runs,
 * accept, save and sync do nothing. Each change replaces the journal in the state flow and is then
 * written back to storage. After close, accept, sync and drainPending stop, but removeLogs and
 * markRead still update and save.
 */
package app.chan.client.monitor

import app.chan.client.FileStorage
import app.chan.client.chart.model.StandardChartState
import app.chan.client.util.JsonConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class MonitorLocalRuntime(
    ownerKey: String,
    fileName: String,
    private val storage: FileStorage,
    private val syncCallback: suspend (List<MonitorLog>) -> Result<List<MonitorLogReceipt>>,
) {
    // The owner key is stored as the hex form of its UTF-8 bytes.
    private val path = "monitor/local/" + ownerKey.encodeToByteArray().joinToString("") {
        (it.toInt() and 0xff).toString(16).padStart(2, '0')
    } + "/" + fileName + ".json"
    private var tracker = SignalTracker()
    private val state = MutableStateFlow(MonitorLocalJournal())

    val journal = state.asStateFlow()
    private val saveMutex = Mutex()
    private val syncMutex = Mutex()

    private var loaded = false
    private var closed = false

    /**
     * If storage is unavailable or the file is missing, the journal of a fresh tracker is used.
     * The runtime still counts as loaded.
     */
    suspend fun load() {
        if (!storage.isAvailable()) {
            state.value = tracker.journal
            loaded = true
            return
        }
        storage.readText(path)?.let {
            tracker = SignalTracker(JsonConfig.json.decodeFromString<MonitorLocalJournal>(it))
        }
        state.value = tracker.journal
        loaded = true
    }

    suspend fun accept(
        frame: StandardChartState,
        revision: Long,
        notify: (MonitorNotification) -> Unit,
    ) {
        if (!loaded || closed) return
        val before = tracker.journal
        val notifications = tracker.collectSignals(frame, revision)
        state.value = tracker.journal
        notifications.forEach(notify)
        // Comparing the journal before and after means the file is written only when
        // collectSignals changed it.
        if (before != tracker.journal) save()
    }

    suspend fun save() {
        saveMutex.withLock {
            if (!loaded) return
            if (storage.isAvailable()) {
                storage.exists(path.substringBeforeLast('/'))
                storage.writeText(path, JsonConfig.json.encodeToString(tracker.journal))
            }
        }
    }

    suspend fun sync() {
        syncMutex.withLock {
            if (!loaded || closed) return
            // Takes at most the first 100 pending keys. Keys with no record are dropped.
            val batch = tracker.journal.pending
                .take(100)
                .mapNotNull(tracker.journal.records::get)
            if (batch.isEmpty()) return
            // A failed callback throws out of sync, so pending stays unchanged for the next
            // attempt.
            val receipts = syncCallback(batch).getOrThrow()
            // If close ran while the callback was suspended, the receipts are discarded.
            if (closed) return
            val expected = batch.map { it.id }.toSet()
            val returned = receipts.map { it.localId }.toSet()
            // The set of receipt localIds must equal the set of batch ids. Otherwise an
            // IllegalStateException is thrown and nothing is applied.
            check(returned == expected) { "日志同步回执不完整" }
            tracker.applyReceipts(batch, receipts)
            state.value = tracker.journal
            save()
        }
    }

    /** Sends the pending records up once, so a change of the server's logs covers them too. */
    suspend fun awaitReady() = sync()

    suspend fun drainPending() {
        // Each pass uploads up to 100 records, so 250 pending records take three passes.
        while (!closed && tracker.journal.pending.isNotEmpty()) {
            sync()
        }
    }

    /**
     * Uses the id of the record stored under the log's signalKey, or the log's own id if there is
     * none.
     */
    fun resolveId(log: MonitorLog): String = tracker.journal.records[log.signalKey]?.id ?: log.id

    suspend fun removeLogs(predicate: (MonitorLog) -> Boolean) {
        tracker.removeMatching(predicate)
        state.value = tracker.journal
        save()
    }

    suspend fun markRead(predicate: (MonitorLog) -> Boolean) {
        tracker.markRead(predicate)
        state.value = tracker.journal
        save()
    }

    fun close() {
        closed = true
    }

}
