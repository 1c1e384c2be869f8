/*
 * Keeps chart drawing documents per account and scope in local file storage and reconciles them
 * with a remote store, publishing each scope's document and error flags through `state2`. Local
 * writes alternate between two slot files guarded by compare-and-set; syncDocument retries them
 * with a three-way merge on conflict and remembers unwritten changes in `entries`. Public calls
 * change a scope's document under `mutex`, and syncDrawing then pulls the remote list and pushes
 * pending records one at a time. That work is serialised per account, epoch and scope by a lock
 * from `locks`, and at most eight scopes talk to the store at once. Nearly every step rechecks
 * isCurrentSession after suspending, so work begun under an old account or epoch does not
 * overwrite the current state.
 */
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
import app.chan.client.CasResult
import kotlinx.serialization.encodeToString
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlin.Pair
import kotlin.Triple
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import chan.client.api.ApiClient
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlinx.coroutines.sync.withPermit

open class DrawingSync(private val scopeProvider: () -> DrawingIdentity, private val clientProvider: () -> FileStorage, private val store: AccessChecker, protected val scope: CoroutineScope = CoroutineScope(SupervisorJob() + AppDispatchers.ioDispatcher)) {
    /**
     * Guards the maps below and every read-modify-write of `state`. Kotlin's Mutex is not
     * reentrant, so helpers called while it is held (syncDocument, scheduleRetry, putEntry) must
     * never take it again.
     */
    internal val mutex = Mutex()
    /**
     * One Mutex per (account, epoch, scope wire key), created lazily in syncDrawing so that two
     * syncs of the same scope never overlap; activateDocument prunes keys of other identities.
     */
    private val locks = mutableMapOf<Triple<String, Long, String>, Mutex>()
    /**
     * Views attached by register, keyed by the opaque token made there; resyncDrawing, flush and
     * scheduleRetry only act on scopes that still appear here.
     */
    internal val pending = mutableMapOf<Any, Pair<DrawingIdentity, DrawingScope>>()
    /**
     * At most one live retry job per (account, epoch, scope); scheduleRetry checks this before
     * starting another.
     */
    private val activeJobs = mutableMapOf<Triple<String, Long, String>, Job>()
    /**
     * Bounds the remote exchange part of syncDrawing to eight scopes at a time.
     */
    private val concurrencyLimit = Semaphore(8)
    /**
     * Local saves that syncDocument could not commit, keyed by (account, scope key). Both the
     * merge base and the desired document are kept, so the next attempt merges from the same base,
     * and load shows the desired document instead of the disk copy.
     */
    private val entries = mutableMapOf<Pair<String, String>, UnsavedDrawingSnapshot>()
    private val state = MutableStateFlow(DrawingSessionState())
    val state2: StateFlow<DrawingSessionState> = state

    // Hex-encodes the string and splits it into path segments of 80 characters.
    private fun toPathSegment(s: String): String = s.encodeToByteArray()
        .joinToString("") { "%02x".format(it) }
        .chunked(80)
        .joinToString("/")
        .ifEmpty { "00" }

    /**
     * Slot is 0 or 1. For example, account "ab" hex-encodes to "6162", so its slot 1 is
     * drawings/6162/scope/<hex key>/slot1.json; a 41-byte value gives 82 hex characters and thus
     * two segments.
     */
    private fun buildSlotPath(account: String, key: String, slot: Int): String =
        "drawings/${toPathSegment(account)}/scope/${toPathSegment(key)}/slot$slot.json"

    /**
     * True only when both the identity provider and the published state carry this account and
     * epoch; callers recheck it after every suspension.
     */
    private fun isCurrentSession(account: String, epoch: Long) = scopeProvider().let {
        it.account == account && it.epoch == epoch && matchesIdentity(state.value, account, epoch)
    }

    /**
     * Builds a new map, so StateFlow collectors see a changed value; all callers hold `mutex`, so
     * concurrent updates are not lost.
     */
    private fun putEntry(key: String, scopeState: DrawingScopeState) {
        state.value = state.value.copy(scopes = state.value.scopes + (key to scopeState))
    }

    /**
     * Acts only when the provider already reports this identity and the state holds a different
     * one. It then starts a fresh state with no scopes and drops locks, registrations and
     * retry-job entries of other identities. Repeating the call for the same identity changes
     * nothing, so loaded scopes stay. `entries` is not pruned, so unsaved snapshots outlive an
     * account switch.
     */
    suspend fun activateDocument(account: String, epoch: Long) {
        mutex.withLock {
            scopeProvider().let { identity ->
                if (identity.account == account && identity.epoch == epoch && (state.value.account != account || state.value.accountEpoch != epoch)) {
                    state.value = DrawingSessionState(account = account, accountEpoch = epoch)
                    locks.keys.removeAll { it.first != account || it.second != epoch }
                    pending.entries.removeAll { it.value.first != DrawingIdentity(account, epoch) }
                    activeJobs.keys.removeAll { it.first != account || it.second != epoch }
                }
            }
        }
    }

    // Reads both slots and returns the valid document with the highest generation.
    private suspend fun loadLatestDocument(account: String, key: String): DrawingDocument {
        val storage = clientProvider()
        if (!storage.isAvailable()) throw IllegalStateException("当前设备不能保存画线")
        // Reads slot 0 and slot 1; a missing file yields null.
        val texts = (0..1).map { storage.readText(buildSlotPath(account, key, it)) }
        // Unparseable slots are dropped; the rest must have a non-negative generation, unique
        // drawing ids, non-negative revisions and valid drawings.
        val slots = texts.mapNotNull { it?.let { t -> runCatching { JsonConfig.json.decodeFromString<DrawingDocument>(t) }.getOrNull() } }.filter {
            it.generation >= 0 && it.records.map { r -> r.drawing.id }.distinct().size == it.records.size && it.records.all { r -> r.revision >= 0 && isValidDrawing(r.drawing) }
        }
        // Any existing file with no valid slot means corrupt data and throws; two absent files
        // mean a new scope and give an empty document. Example: slot 0 at generation 4 and slot 1
        // at 5 returns 5; if slot 1 is corrupt, generation 4 is returned.
        val raw = texts.any { it != null }
        if (raw && slots.isEmpty()) throw IllegalStateException("本地画线数据无法读取")
        return slots.maxByOrNull { it.generation } ?: DrawingDocument()
    }


    /**
     * Writes the next generation of [document] into the slot chosen by its generation parity.
     * The write only succeeds if the slot still holds what was read before it; an older or
     * unreadable slot content, or a concurrent change, is reported as a conflict.
     */
    private suspend fun writeDocument(documentId: String, scopeKey: String, document: DrawingDocument): DrawingDocument {
        val storage = clientProvider()
        check(storage.isAvailable()) { "\u5f53\u524d\u8bbe\u5907\u4e0d\u80fd\u4fdd\u5b58\u753b\u7ebf" }
        // Parity of the new generation picks the slot, so writes alternate and the previous
        // generation survives in the other slot. Example: generation 4 becomes 5 and goes to slot
        // 1, replacing generation 3 there.
        val next = document.copy(generation = document.generation + 1L)
        val content = JsonConfig.json.encodeToString<DrawingDocument>(next)
        val path = buildSlotPath(documentId, scopeKey, (next.generation % 2).toInt())
        val existing = storage.readText(path)
        // An unreadable target slot or one already at or past the new generation means another
        // writer got ahead; DrawingException is the signal syncDocument merges on.
        if (existing != null) {
            val stored = runCatching { JsonConfig.json.decodeFromString<DrawingDocument>(existing) }.getOrNull()
                ?: throw DrawingException()
            if (stored.generation >= next.generation) {
                throw DrawingException()
            }
        }
        // The text read above is the expected value, so a change between the read and this write
        // is reported as CHANGED instead of being overwritten.
        return when (storage.compareAndSet(path, existing, content)) {
            CasResult.APPLIED -> next
            CasResult.CHANGED -> throw DrawingException()
            CasResult.UNAVAILABLE -> error("\u753b\u7ebf\u672c\u5730\u5b58\u50a8\u4e0d\u53ef\u7528")
        }
    }



    /**
     * `key` is the account and `lockKey` its epoch; activating first makes the published state
     * carry this identity for the checks below.
     */
    suspend fun load(key: String, scope: DrawingScope, lockKey: Long) {
        activateDocument(key, lockKey)
        val scopeKey = scope.wireKey()
        mutex.withLock {
            if (!isCurrentSession(key, lockKey)) return

            // A scope already present, even as the placeholder from a running load, is never
            // loaded twice.
            if (state.value.scopes.containsKey(scopeKey)) {
                return
            }

            // The placeholder is published before the disk read; on cancellation it is removed
            // again so a later load can retry.
            putEntry(scopeKey, DrawingScopeState())
            try {
                // Unsaved changes win over the disk copy, and localError then stays set until a
                // save succeeds.
                val unsaved = entries[key to scopeKey]
                val doc = unsaved?.desired ?: withContext(AppDispatchers.ioDispatcher) {
                    loadLatestDocument(key, scopeKey)
                }
                // The guest count is the number of drawings changedDrawings reports between this
                // document and the anonymous one; the anonymous account has no guest.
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
                        throw ce
                    } catch (e: Exception) {
                        0
                    }
                }
                // The identity may have changed during the reads; stale results are dropped.
                if (!isCurrentSession(key, lockKey)) return
                putEntry(scopeKey, DrawingScopeState(doc, loading = false, localError = unsaved != null, guestCount = guest))
            } catch (ce: CancellationException) {
                if (isCurrentSession(key, lockKey)) {
                    state.value = state.value.copy(scopes = state.value.scopes - scopeKey)
                }
                throw ce
            } catch (e: Exception) {
                // A failed read sets readError, which blocks saveRecord and makes reloadDocument
                // re-read instead of writing.
                if (!isCurrentSession(key, lockKey)) return
                putEntry(scopeKey, DrawingScopeState(loading = false, localError = true, readError = true))
            }
        }
    }


    /**
     * Inserts or replaces one drawing's record and persists the scope. It does nothing while the
     * scope is loading, after a read error, or for an invalid drawing. Anonymous records get no
     * operation id, matching syncDrawing never pushing anonymous scopes.
     */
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
        mutex.withLock {
            if (!isCurrentSession(account, epoch)) return
            val current = state.value.scopes[scopeKey] ?: return
            if (current.loading || current.readError || !isValidDrawing(drawing)) return
            val local = current.document.records.firstOrNull { it.drawing.id == drawing.id }
            val uuid = if (account == "anonymous") null else Uuid.generateV7().toString()
            val record = buildLocalRecord(
                record = local,
                drawing = drawing,
                deleted = overwrite,
                operationId = uuid,
                baseDrawing = conflictDrawing,
            )
            // Any older record of the same id is replaced, and the new record goes to the end of
            // the list.
            val records = current.document.records.filterNot { it.drawing.id == drawing.id } + record
            // An anonymous overwrite without a conflict leaves the drawing out of the stored records.
            val storedRecords = if (account == "anonymous" && overwrite && record.conflict == null) {
                records.filterNot { it.drawing.id == drawing.id }
            } else {
                records
            }
            syncDocument(
                account,
                scopeKey,
                current.copy(document = current.document.copy(records = storedRecords)),
            )
        }
    }

    /**
     * UNDISPATCHED runs saveRecord on the caller's thread until it first suspends; the remote sync
     * starts only after the local save has finished.
     */
    fun launchSave(
        account: String,
        drawingScope: DrawingScope,
        drawing: ChartDrawing,
        overwrite: Boolean,
        remoteSnapshot: ChartDrawing?,
        epoch: Long,
    ) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            saveRecord(account, drawingScope, drawing, overwrite, epoch, remoteSnapshot)
            syncDrawing(account, drawingScope, epoch)
        }
    }

    /**
     * Resolves a conflict locally first, then syncs so the chosen outcome is pushed.
     */
    fun launchText(
        account: String,
        drawingScope: DrawingScope,
        drawingId: String,
        enabled: Boolean,
        epoch: Long,
    ) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            resolveConflict(account, drawingScope, drawingId, enabled, epoch)
            syncDrawing(account, drawingScope, epoch)
        }
    }

    /**
     * Delegates to reloadDocument, which ends with its own syncDrawing.
     */
    fun launchRemove(
        account: String,
        drawingScope: DrawingScope,
        epoch: Long,
    ) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            reloadDocument(account, drawingScope, epoch)
        }
    }


    /**
     * After a read error it re-reads the disk and clears the error flags on success. Otherwise it
     * rewrites the current entry through syncDocument, which retries any save left in `entries`.
     * Either way it then syncs.
     */
    suspend fun reloadDocument(account: String, drawingScope: DrawingScope, drawingKey: Long) {
        val docKey = drawingScope.wireKey()
        mutex.withLock {
            if (!isCurrentSession(account, drawingKey)) {
                return@withLock
            }
            val entry = state.value.scopes[docKey] ?: return@withLock
            if (entry.readError) {
                try {
                    val document = withContext(AppDispatchers.ioDispatcher) {
                        loadLatestDocument(account, docKey)
                    }
                    // The session may have changed while the document was loading.
                    if (isCurrentSession(account, drawingKey)) {
                        putEntry(docKey, entry.copy(document = document, loading = false, localError = false, readError = false))
                    }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    // A failed reload keeps the current entry.
                }
            } else {
                // Rewriting the same entry lets syncDocument merge a stored unsaved snapshot with
                // the disk and clear localError.
                syncDocument(account, docKey, entry)
            }
        }
        syncDrawing(account, drawingScope, drawingKey)
    }

    /**
     * The anonymous account has no guest document to import from.
     */
    fun requestLoad(account: String, drawingScope: DrawingScope, drawingKey: Long) {
        if (account == "anonymous") {
            return
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            refreshDocument(account, drawingScope, drawingKey)
        }
    }


    /**
     * Imports the drawings of the anonymous document for [scope] into the account's document
     * under new ids, then syncs the scope.
     */
    @OptIn(ExperimentalUuidApi::class)
    suspend fun refreshDocument(expectedAccount: String, scope: DrawingScope, epoch: Long) {
        // The anonymous scope cannot import from itself.
        if (expectedAccount == "anonymous") return
        val key = scope.wireKey()
        mutex.withLock {
            if (!isCurrentSession(expectedAccount, epoch)) return@withLock
            val current = state.value.scopes[key] ?: return@withLock
            // With localError set, unsaved local changes exist, and the import waits until they
            // are written.
            if (current.localError) return@withLock
            try {
                val document = withContext(AppDispatchers.ioDispatcher) { loadLatestDocument("anonymous", key) }
                // Only drawings changedDrawings reports are imported; each gets a fresh id and its
                // own pending operation, so syncDrawing pushes it as a new drawing.
                val guest = changedDrawings(current.document, document)
                val migrated = guest.map { drawing ->
                    LocalDrawingRecord(
                        drawing = drawing.copy(id = Uuid.generateV7().toString()),
                        pendingOperation = Uuid.generateV7().toString(),
                    )
                }
                if (isCurrentSession(expectedAccount, epoch)) {
                    val currentDocument = current.document
                    val combined = currentDocument.records + migrated
                    // The imported guest drawings are recorded as JSON under their original ids.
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
                throw cause
            } catch (error: Exception) {
                // A failure marks localError, which makes later refreshDocument and syncDrawing
                // calls return early for this scope.
                if (isCurrentSession(expectedAccount, epoch)) {
                    putEntry(key, current.copy(localError = true))
                }
            }
        }
        syncDrawing(expectedAccount, scope, epoch)
    }

  /**
   * Hides the guest prompt without touching storage; the change only lives in the published state.
   */
  fun dismissGuestPrompt(client: String, scopeRef: DrawingScope, version: Long) {
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
      mutex.withLock {
        val scopeKey = scopeRef.wireKey()
        val scopeState = state.value.scopes[scopeKey]
        if (isCurrentSession(client, version) && scopeState != null) {
          putEntry(scopeKey, scopeState.copy(guestPromptDismissed = true))
        }
      }
    }
  }

  private suspend fun syncDocument(
    client: String,
    scopeKey: String,
    scopeStateSnapshot: DrawingScopeState,
  ) {
    // The epoch is captured up front so results are published only if the same identity is still
    // active afterwards.
    val epoch = state.value.accountEpoch
    val pendingSnapshot = entries[client to scopeKey]
    // The base must be read before putEntry below replaces the published document. After an
    // earlier failed save, that save's base is reused so the merge still sees the same common
    // ancestor.
    var base = pendingSnapshot?.base ?: (state.value.scopes[scopeKey] ?: scopeStateSnapshot).document
    var desired = scopeStateSnapshot.document
    putEntry(scopeKey, scopeStateSnapshot)
    var saved: DrawingDocument? = null
    try {
      // Retry the save, merging in the stored document after each conflict.
      repeat(5) {
        try {
          if (saved == null) {
            saved =
              withContext(AppDispatchers.ioDispatcher) {
                writeDocument(client, scopeKey, desired)
              }
          }
        } catch (error: DrawingException) {
          val latest =
            withContext(AppDispatchers.ioDispatcher) {
                // A failed read here is not a DrawingException, so it leaves the loop and lands in
                // the outer catch.
                loadLatestDocument(client, scopeKey)
            }
          desired = mergeDocuments(base, desired, latest, client == "anonymous")
          base = latest
        }
      }
      val committed = saved ?: error("本机画线在多个窗口持续变化")
      // A committed write makes any older unsaved snapshot for this scope obsolete.
      entries.remove(client to scopeKey)
      if (matchesIdentity(state.value, client, epoch)) {
        putEntry(
          scopeKey,
          scopeStateSnapshot.copy(document = committed, localError = false),
        )
      }
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      // The merge state is kept, so the next syncDocument or load picks up the unsaved changes.
      entries[client to scopeKey] = UnsavedDrawingSnapshot(
        base = base,
        desired = desired,
      )
      if (matchesIdentity(state.value, client, epoch)) {
        putEntry(
          scopeKey,
          scopeStateSnapshot.copy(document = desired, localError = true),
        )
      }
    }
  }


    /**
     * Attaches a view to a scope: it loads the scope, records the registration and syncs, and
     * returns a callback that detaches it again.
     */
    fun register(
        boardSlug: String,
        drawingScope: DrawingScope,
        documentEpoch: Long,
    ): () -> Unit {
        // A fresh object gives each registration a unique identity key in `pending`.
        val key = Any()
        // Set once the returned callback has been invoked.
        val loading = MutableStateFlow(false)
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            load(boardSlug, drawingScope, documentEpoch)
            mutex.withLock {
                // If the callback ran before loading finished, nothing is registered, so no stale
                // entry is left behind.
                if (isCurrentSession(boardSlug, documentEpoch) && !loading.value) {
                    pending[key] = DrawingIdentity(boardSlug, documentEpoch) to drawingScope
                }
            }
            if (!loading.value) syncDrawing(boardSlug, drawingScope, documentEpoch)
        }
        // The callback removes the registration under the lock and passes its identity and scope
        // to syncSource.
        return {
            loading.value = true
            scope.launch {
                val entry = mutex.withLock { pending.remove(key) }
                if (entry != null) {
                    syncSource(entry.first, entry.second)
                }
            }
        }
    }

    /**
     * Reacts to a revision hint for a scope key: it ignores non-positive clocks and blank or
     * over-255-character keys, and only syncs scopes a registered view of the current identity
     * holds.
     */
    fun resyncDrawing(boardSlug: String, documentEpoch: Long, drawingKey: String, clock: Long) {
        if (clock > 0L && drawingKey.isNotBlank() && drawingKey.length <= 255) {
            scope.launch {
                val drawingScope = mutex.withLock {
                    if (isCurrentSession(boardSlug, documentEpoch))
                        pending.values.firstOrNull {
                            it.first == DrawingIdentity(boardSlug, documentEpoch) && it.second.wireKey() == drawingKey
                        }?.second
                    else null
                } ?: return@launch
                // The clock becomes the target revision, so syncDrawing returns at once if the
                // local revision is already at least that high and no network error is set.
                syncDrawing(boardSlug, drawingScope, documentEpoch, clock)
            }
        }
    }

    /**
     * The identity is taken at call time, and each distinct registered scope of it is passed to
     * syncSource in its own child coroutine, launched after `mutex` is released.
     */
    fun flush() {
        val identity = scopeProvider()
        scope.launch {
            mutex.withLock {
                pending.values
                    .filter { it.first == identity }
                    .map { it.second }
                    .distinct()
            }.forEach { drawingScope -> launch { syncSource(identity, drawingScope) } }
        }
    }


    /**
     * Starts a retry loop with exponential backoff for a scope in network-error state, as long as
     * the identity is current and a view is still attached to the scope. When the loop ends, the
     * job removes itself and re-evaluates whether another retry is needed.
     */
    private fun scheduleRetry(account: String, drawingScope: DrawingScope, epoch: Long) {
        // Every call site holds `mutex`, which the reads of `activeJobs`, `state` and `pending`
        // here rely on.
        val scopeKey = drawingScope.wireKey()
        val identity = DrawingIdentity(account, epoch)
        val jobKey = Triple(account, epoch, scopeKey)
        if (!isCurrentSession(account, epoch)) return
        val existing = activeJobs[jobKey]
        if (existing != null && existing.isActive) return
        val scopeState = state.value.scopes[scopeKey] ?: return
        if (!(scopeState.networkError && !scopeState.loading && !scopeState.readError)) return
        if (pending.values.none { it.first == identity && it.second == drawingScope }) return

        lateinit var job: Job
        // LAZY start lets the job be stored in activeJobs and assigned to `job` before its body
        // runs, so the finally block's identity check always sees the right entry.
        job = scope.launch(start = CoroutineStart.LAZY) {
            // Waits are 1, 2, 4, 8 and 16 seconds, then 30 seconds from then on.
            var backoff = 1000L
            try {
                while (true) {
                    delay(backoff)
                    // After each wait the retry is dropped once the identity changed, the error
                    // cleared, or no view is attached.
                    val stillNeeded = mutex.withLock {
                        if (isCurrentSession(account, epoch)) {
                            val current = state.value.scopes[scopeKey]
                            if (current != null && current.networkError && !current.loading && !current.readError) {
                                pending.values.any { it.first == identity && it.second == drawingScope }
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                    }
                    if (!stillNeeded) break
                    // syncDrawing is called outside `mutex` because it takes that lock itself.
                    syncDrawing(account, drawingScope, epoch)
                    // Only a network error left by this attempt keeps the loop going; a data or
                    // read error stops it.
                    val retryAgain = mutex.withLock {
                        if (isCurrentSession(account, epoch)) {
                            val current = state.value.scopes[scopeKey]
                            current != null && current.networkError && !current.loading && !current.readError
                        } else {
                            false
                        }
                    }
                    if (!retryAgain) break
                    // Double the wait after each failed attempt, capped at 30 seconds.
                    backoff = (backoff * 2).coerceAtMost(30000L)
                }
            } finally {
                // Only the job still registered under the key removes itself and re-evaluates; a
                // job already replaced by a newer one leaves that entry alone.
                mutex.withLock {
                    if (activeJobs[jobKey] === job) {
                        activeJobs.remove(jobKey)
                        scheduleRetry(account, drawingScope, epoch)
                    }
                }
            }
        }
        activeJobs[jobKey] = job
        job.start()
    }


    /**
     * Reconciles one scope with the remote store: it refreshes from disk, decides from the
     * revision hint whether work is needed, pulls and merges the remote list when revisions
     * differ, then pushes pending records one by one. It repeats until the local revision matches
     * the last one seen. Failures set networkError, which schedules a retry, or dataError, which
     * does not.
     */
    suspend fun syncDrawing(
        key: String,
        drawingScope: DrawingScope,
        epoch: Long,
        scopeRevision: Long? = null,
    ) {
        // Anonymous drawings stay local only.
        if (key == "anonymous") return
        val wire = drawingScope.wireKey()
        // The per-scope lock is fetched under `mutex` but held without it, so other scopes and
        // local saves can proceed during the remote calls.
        val lock = mutex.withLock { locks.getOrPut(Triple(key, epoch, wire)) { Mutex() } }
        lock.withLock {
            if (!isCurrentSession(key, epoch)) return
            // Refresh the cached document from local storage before talking to the server.
            mutex.withLock {
                val existing = state.value.scopes[wire]
                // A scope with unsaved local changes (localError) is not synced until they are
                // written.
                if (existing == null || existing.loading || existing.localError) return
                try {
                    val document = withContext(AppDispatchers.ioDispatcher) {
                        loadLatestDocument(key, wire)
                    }
                    if (isCurrentSession(key, epoch) && document.generation > existing.document.generation) {
                        putEntry(wire, existing.copy(document = document))
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A disk read failure marks readError so reloadDocument will re-read before
                    // any further write.
                    if (isCurrentSession(key, epoch)) {
                        putEntry(wire, existing.copy(localError = true, readError = true))
                    }
                    return
                }
            }
            concurrencyLimit.withPermit {
                if (!isCurrentSession(key, epoch)) return
                val existing = mutex.withLock { state.value.scopes[wire] } ?: return
                val localRevision = existing.document.scopeRevision
                // Example: a hint of 7 with local revision 7 and no network error returns at once;
                // a hint of 8 proceeds. Without a hint it always proceeds.
                val needsSync = scopeRevision == null ||
                    localRevision == null ||
                    scopeRevision > localRevision ||
                    existing.networkError
                if (!needsSync) return
                // With a hint the target is the higher of hint and local revision; without one the
                // store is asked, and a null answer counts as a network error.
                val remoteRevision = if (scopeRevision != null) {
                    max(scopeRevision, localRevision ?: 0L)
                } else {
                    val version = store.fetchVersion(key, wire)
                    version?.revision
                }
                if (!isCurrentSession(key, epoch)) return
                if (remoteRevision == null || remoteRevision < 0L) {
                    mutex.withLock {
                        if (isCurrentSession(key, epoch)) {
                            val current = state.value.scopes[wire]
                            if (current != null) {
                                putEntry(wire, current.copy(networkError = true))
                                scheduleRetry(key, drawingScope, epoch)
                            }
                        }
                    }
                    return
                }
                var syncedRevision: Long = remoteRevision
                while (true) {
                    if (!isCurrentSession(key, epoch)) return
                    val current = mutex.withLock { state.value.scopes[wire] } ?: return
                    // Local revision behind the target means remote changes to pull; equal means
                    // only local changes need pushing.
                    if (current.document.scopeRevision != syncedRevision) {
                        // Pull the full remote list and merge it into the local document.
                        val listResponse = store.fetchDrawings(key, wire)
                        if (!isCurrentSession(key, epoch)) return
                        if (listResponse == null) {
                            mutex.withLock {
                                if (isCurrentSession(key, epoch)) {
                                    val latest = state.value.scopes[wire]
                                    if (latest != null) {
                                        putEntry(wire, latest.copy(networkError = true))
                                        scheduleRetry(key, drawingScope, epoch)
                                    }
                                }
                            }
                            return
                        }
                        val merged = mutex.withLock {
                            val latest = state.value.scopes[wire] ?: return@withLock false
                            if (!isCurrentSession(key, epoch) || latest.localError) return@withLock false
                            val document = try {
                                // A list older than the target or the local revision is rejected;
                                // this or any IllegalArgumentException from applyRemoteRecords
                                // sets dataError and stops without retrying.
                                require(
                                    listResponse.revision >= max(syncedRevision, latest.document.scopeRevision ?: 0L)
                                ) {
                                    "后台画线范围版本倒退"
                                }
                                applyRemoteRecords(latest.document, listResponse.items)
                                    .copy(scopeRevision = listResponse.revision)
                            } catch (e: IllegalArgumentException) {
                                putEntry(wire, latest.copy(networkError = false, dataError = true))
                                return@withLock false
                            }
                            // The merged document is written to disk before the revision advances,
                            // so a crash cannot leave the revision ahead of the stored records.
                            syncDocument(
                                key,
                                wire,
                                latest.copy(
                                    document = document,
                                    networkError = false,
                                    dataError = false,
                                    syncChecked = true,
                                ),
                            )
                            true
                        }
                        if (!merged) return
                        syncedRevision = listResponse.revision
                    } else {
                        // Nothing to pull, so earlier errors are cleared and the scope is marked
                        // checked.
                        mutex.withLock {
                            if (isCurrentSession(key, epoch)) {
                                val latest = state.value.scopes[wire]
                                if (latest != null) {
                                    putEntry(
                                        wire,
                                        latest.copy(networkError = false, dataError = false, syncChecked = true),
                                    )
                                }
                            }
                        }
                    }
                    // Push pending local changes to the server one record at a time.
                    while (isCurrentSession(key, epoch)) {
                        val record = mutex.withLock {
                            if (!isCurrentSession(key, epoch)) {
                                null
                            } else {
                                state.value.scopes[wire]
                                    ?.takeIf { !it.localError }
                                    ?.document
                                    ?.records
                                    ?.firstOrNull { it.pendingOperation != null && it.conflict == null }
                            }
                        } ?: break
                        val operation = record.pendingOperation ?: continue
                        // Deletions send no payload; other records send the drawing as JSON.
                        val mutation = DrawingMutation(
                            wire,
                            record.drawing.id,
                            record.revision,
                            operation,
                            record.deleted,
                            if (record.deleted) {
                                null
                            } else {
                                JsonConfig.json.encodeToString(ChartDrawing.serializer(), record.drawing)
                            },
                        )
                        val response = store.submitMutation(key, mutation)
                        if (!isCurrentSession(key, epoch)) return
                        // No response means a network error with a retry; a response that does not
                        // acknowledge this mutation means a data error without one.
                        if (response == null || !isMutationAcknowledged(mutation, response)) {
                            mutex.withLock {
                                if (isCurrentSession(key, epoch)) {
                                    val latest = state.value.scopes[wire]
                                    if (latest != null) {
                                        putEntry(
                                            wire,
                                            latest.copy(networkError = response == null, dataError = response != null),
                                        )
                                        if (response == null) {
                                            scheduleRetry(key, drawingScope, epoch)
                                        }
                                    }
                                }
                            }
                            return
                        }
                        mutex.withLock {
                            if (!isCurrentSession(key, epoch)) return@withLock
                            val latest = state.value.scopes[wire] ?: return@withLock
                            val stored = latest.document.records
                                .firstOrNull { it.drawing.id == record.drawing.id } ?: return@withLock
                            // The response is applied to the record as it is now, which may have
                            // changed while the request ran. Deleted records with no pending
                            // operation left are dropped.
                            val updated = applyMutationResponse(stored, operation, response)
                            val records = latest.document.records
                                .map { if (it.drawing.id == updated.drawing.id) updated else it }
                                .filterNot { it.deleted && it.pendingOperation == null }
                            val localScopeRevision = latest.document.scopeRevision
                            val responseRevision = response.scopeRevision
                            // Advance the local revision only when the server applied exactly the next one.
                            val nextRevision = if (
                                response.status == "APPLIED" &&
                                localScopeRevision != null &&
                                responseRevision == localScopeRevision + 1L
                            ) {
                                responseRevision
                            } else {
                                localScopeRevision
                            }
                            syncDocument(
                                key,
                                wire,
                                latest.copy(
                                    document = latest.document.copy(records = records, scopeRevision = nextRevision),
                                    networkError = false,
                                ),
                            )
                            syncedRevision = max(syncedRevision, responseRevision ?: syncedRevision)
                        }
                    }
                    val latest = mutex.withLock { state.value.scopes[wire] } ?: return
                    // The loop repeats only when the local revision lags the highest revision
                    // seen, for example after another client's change was reported in a push
                    // response.
                    if (latest.localError || latest.document.scopeRevision == syncedRevision) return
                }
            }
        }
    }

// This excerpt is one part of the DrawingSync class. It holds the class state and the routine
// that resolves a remote conflict on a locally stored drawing.
// Used here, declared in other parts:
//   private fun isCurrentSession(documentKey: String, timestamp: Long): Boolean
//   private fun putEntry(scopeKey: String, state: DrawingScopeState)
//   private suspend fun syncDocument(documentKey: String, scopeKey: String, state: DrawingScopeState)

    // Resolves a drawing both stores changed by keeping the server copy, overwriting it, or preserving it separately.
    @OptIn(ExperimentalUuidApi::class)
    suspend fun resolveConflict(documentKey: String, drawingScope: DrawingScope, drawingKey: String, overwrite: Boolean, timestamp: Long) {
        // Resolves one conflicted record in place and persists the scope; the remote push happens
        // in the syncDrawing that launchText runs afterwards.
        val scopeKey = drawingScope.wireKey()
        mutex.withLock {
            if (!isCurrentSession(documentKey, timestamp)) return
            val scopeState = state.value.scopes[scopeKey] ?: return
            val record = scopeState.document.records.firstOrNull { it.drawing.id == drawingKey } ?: return
            val conflict = record.conflict ?: return
            // Anonymous scopes are never pushed, so their records get no operation id.
            val preservePendingId = if (documentKey == "anonymous") null else Uuid.generateV7().toString()
            val mergedRecord = when {
                // Both sides deleted it, so the record disappears.
                overwrite && record.deleted && conflict.deleted -> null
                // The remote side deleted the drawing while the local copy is kept, so it returns
                // as a new drawing with a fresh id and its own pending operation.
                overwrite && conflict.deleted -> LocalDrawingRecord(
                    drawing = record.drawing.copy(id = Uuid.generateV7().toString()),
                    pendingOperation = preservePendingId,
                )
                // Taking the conflict's revision makes the next push target the remote store's
                // current revision.
                overwrite -> record.copy(
                    revision = conflict.revision,
                    pendingOperation = preservePendingId,
                    conflict = null,
                    conflictPendingOperation = null,
                )
                // Accepting the remote deletion drops the record, unless a
                // conflictPendingOperation exists; the record then stays as a deletion that still
                // pushes that operation.
                conflict.deleted -> {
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
                    // The remote payload must decode, carry the same id and be valid; otherwise
                    // dataError is set and the record stays unresolved.
                    val remoteDrawing = runCatching { JsonConfig.json.decodeFromString<ChartDrawing>(conflict.payload) }.getOrNull()
                    if (remoteDrawing?.id != drawingKey || !isValidDrawing(remoteDrawing)) {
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
            // The resolved record replaces the old one at the end of the list; a null result
            // simply removes it.
            val nextScopeState = scopeState.copy(
                document = scopeState.document.copy(records = scopeState.document.records.filterNot { it.drawing.id == drawingKey } + listOfNotNull(mergedRecord)),
            )
            syncDocument(documentKey, scopeKey, nextScopeState)
        }
    }
}
