package chan.client.chart.drawing

import app.chan.client.AppDispatchers
import app.chan.client.FileStorage
import app.chan.client.util.JsonConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString

open class DrawingSync(private val scopeProvider: () -> DrawingIdentity, private val clientProvider: () -> FileStorage, private val store: AccessChecker, protected val scope: CoroutineScope = CoroutineScope(SupervisorJob() + AppDispatchers.ioDispatcher)) {
    private val mutex = Mutex()
    private val locks = mutableMapOf<Triple<String, Long, String>, Mutex>()
    private val pending = mutableMapOf<Any, Pair<DrawingIdentity, DrawingScope>>()
    private val activeJobs = mutableMapOf<Triple<String, Long, String>, Job>()
    private val concurrencyLimit = Semaphore(4)
    private val entries = mutableMapOf<Pair<String, String>, UnsavedDrawingSnapshot>()
    private val state = MutableStateFlow(DrawingSessionState())
    val state2: StateFlow<DrawingSessionState> = state

    // Hex-encodes the string and splits it into path segments of 80 characters.
    private fun toPathSegment(s: String): String = s.encodeToByteArray()
        .joinToString("") { byteToHex(it) }
        .chunked(80)
        .joinToString("/")
        .ifEmpty { "00" }

    private fun buildSlotPath(account: String, key: String, slot: Int): String =
        "drawings/${toPathSegment(account)}/scope/${toPathSegment(key)}/slot$slot.json"

    private fun isCurrentSession(account: String, epoch: Long) = scopeProvider().let {
        it.account == account && it.epoch == epoch && matchesIdentity(state.value, account, epoch)
    }

    private fun putEntry(key: String, scopeState: DrawingScopeState) {
        state.value = state.value.copy(scopes = state.value.scopes + (key to scopeState))
    }

    suspend fun activateDocument(account: String, epoch: Long) {
        mutex.withLock {
            scopeProvider().let { identity ->
                if (identity.account == account && identity.epoch == epoch && (state.value.account != account || state.value.accountEpoch != epoch)) {
                    state.value = DrawingSessionState(account = account, accountEpoch = epoch)
                    locks.keys.removeAll { it.isOtherTriple(account, epoch) }
                    pending.entries.removeAll { it.isOtherEntry(account, epoch) }
                    activeJobs.keys.removeAll { it.isOtherTripleKey(account, epoch) }
                }
            }
        }
    }

    // Reads both slots and returns the valid document with the highest generation.
    private suspend fun loadLatestDocument(account: String, key: String): DrawingDocument {
        val storage = clientProvider()
        if (!storage.isAvailable()) throw IllegalStateException("当前设备不能保存画线")
        // Two slots, 0 and 1, are read; a null result counts as a missing slot.
        val texts = (0..1).map { storage.readText(buildSlotPath(account, key, it)) }
        val slots = texts.mapNotNull { it?.let { t -> runCatching { JsonConfig.instance.decodeFromString<DrawingDocument>(t) }.getOrNull() } }.filter {
            // A slot is dropped if it fails to decode, has a negative generation or revision,
            // repeats a drawing id, or holds an invalid drawing.
            it.generation >= 0 && it.records.map { r -> r.drawing.id }.distinct().size == it.records.size && it.records.all { r -> r.revision >= 0 && isValidDrawing(r.drawing) }
        }
        val raw = texts.any { it != null }
        // Files exist but none is usable: this throws rather than returning an empty document that
        // could replace stored data.
        if (raw && slots.isEmpty()) throw IllegalStateException("本地画线数据无法读取")
        // With no slot files an empty document is returned; on equal generations slot 0 wins.
        return slots.maxByOrNull { it.generation } ?: DrawingDocument()
    }

}
