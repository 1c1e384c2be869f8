/*
 * Keeps one account's message state: a paged list, an opened detail, and a single pop-up notice
 * chosen from the pending items returned by a server sync. Callers read `state`. setKey switches
 * the account and bumps a generation, and each network method records the generation and session
 * before its call and drops the result if isSessionValid fails afterwards. syncClaims first
 * resends stored claims, then syncs, updates the revision and unread count, can reload the detail
 * and page, and ends in fetchItems, which claims the next notice. loadPage and openMessage compare
 * request counters so that only the newest request writes state, and buildSnapshot sums the sync
 * status up into a SyncSnapshot.
 */
package dzx.chan.client.message

import app.chan.client.sync.SyncSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Apart from the state flow, all fields are plain vars. Only syncClaims and refreshClaims hold the
 * mutex. sessionProvider may return a session for any account, but findSession accepts it only
 * when its account equals the current key.
 */
class MessageSyncStore(
    private val api: MessageApi,
    val userId: String,
    private val cache: MessageStore,
    private val sessionProvider: () -> MessageSession?,
    private val isSyncEnabled: () -> Boolean = { true },
    private val isNotifyEnabled: () -> Boolean = { false },
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    // 30 * 60_000 ms is 1,800,000 ms, which is thirty minutes.
    private companion object {
        // Minimum wait before a forced sync retries a failed claim submission or poll.
        const val BACKOFF_MS = 30 * 60_000L
    }

    private var currentKey: String? = null
    // setKey is the only method that bumps this, so a result fetched under an older value belongs
    // to a previous account.
    private var generation = 0L
    // loadPage writes only if its captured value is still current, so start and setKey bump it to
    // void any page load in flight.
    private var requestCounter = 0L
    // openMessage writes only if its captured value is still current, and clearPending bumps it to
    // discard a detail fetch in flight.
    private var syncCounter = 0L
    // While true, the first non-empty page that loads opens its first visible item.
    private var initialLoad = false
    private var isFresh = true
    // Enables both appending the next page and rebuilding pages 1 through N when jumping to page
    // N.
    private var forceRefresh = false
    // Ids of retracted messages, found by loadPage and openMessage, which are hidden from the
    // list, the notices and claiming.
    private var readIds = emptySet<String>()
    // Ids already claimed, persisted through the cache so fetchItems never offers them again.
    private var claimIds = emptySet<String>()
    // Claims the server has not yet acknowledged, persisted so that syncClaims can resend them.
    private var claims = emptyList<MessageClaim>()
    private val mutex = Mutex()
    // The pending items from the last sync, kept apart from the paged list in state.items.
    private var items = emptyList<MessageItem>()
    private var nextCheckAt: Long? = null
    private var hasServerNow = false
    // Counts successful syncs and is reported as refreshSequence.
    private var updateCount = 0L
    private var lastPollAt: Long? = null
    private var lastClaimAt: Long? = null
    private var lastFailedAt: Long? = null

    private val mutableState = MutableStateFlow(MessageState())
    val state: StateFlow<MessageState> = mutableState.asStateFlow()

    // A repeated key is a no-op. Otherwise every counter and cache resets, the generation bump
    // voids work in flight, and claimIds and claims are reloaded from the cache for the new key,
    // or left empty when the key is null.
    fun setKey(key: String?) {
        if (currentKey == key) {
            return
        }
        currentKey = key
        generation += 1
        requestCounter += 1
        syncCounter += 1
        initialLoad = false
        isFresh = true
        forceRefresh = false
        readIds = emptySet()
        items = emptyList()
        nextCheckAt = null
        hasServerNow = false
        updateCount = 0
        lastPollAt = null
        lastClaimAt = null
        lastFailedAt = null
        mutableState.value = MessageState()
        claimIds = key?.let { cache.getReadIds(it) }.orEmpty()
        claims = key?.let { cache.getClaims(it) }.orEmpty()
    }

    // Bumping syncCounter makes any openMessage still running see a mismatch and discard its
    // result.
    fun clearPending() {
        initialLoad = false
        syncCounter += 1
        mutableState.update {
            it.copy(detail = null, selectedId = null, detailLoading = false, detailError = null, readError = null)
        }
    }

    fun clearSyncState() {
        mutableState.update { it.copy(notice = emptyList()) }
    }

    // Resets the list state without fetching anything. A given key preselects that message and
    // sets detailLoading. Auto-open is armed only for a fresh start with no key.
    fun start(key: String? = null, fresh: Boolean = true, forceRefresh: Boolean = false) {
        requestCounter += 1
        clearPending()
        clearSyncState()
        isFresh = fresh
        this.forceRefresh = forceRefresh
        initialLoad = fresh && key == null
        mutableState.update {
            it.copy(
                items = emptyList(),
                page = 1,
                loading = false,
                error = null,
                selectedId = key,
                detailLoading = key != null,
                appending = false
            )
        }
    }

    // If the shown revision already reaches sinceRevision, this returns true at once. For example,
    // with revision 7 and sinceRevision 5, no network call is made.
    suspend fun syncClaims(sinceRevision: Long? = null, force: Boolean = false, refreshPage: Boolean = true): Boolean {
        return mutex.withLock {
            if (sinceRevision != null && mutableState.value.revision >= sinceRevision) {
                return@withLock true
            }
            val session = findSession() ?: return@withLock false
            val gen = generation
            val now = clock()
            try {
                // An unforced call always resends stored claims. A forced call resends them only
                // when no failure is recorded or thirty minutes have passed: after a failure at
                // minute 0, a forced call at minute 10 skips them.
                if (claims.isNotEmpty() && (!force || lastClaimAt == null || clock() - lastClaimAt!! >= BACKOFF_MS)) {
                    val attempt = clock()
                    val submitted = claims
                    try {
                        api.submitClaims(session.token, userId, submitted)
                        if (!isSessionValid(session, gen)) {
                            return@withLock false
                        }
                        // A claim is dropped only when both its id and token match a submitted
                        // one, so a claim replaced with a new token during the call stays queued.
                        claims = claims.filter { claim -> submitted.none { it.id == claim.id && it.token == claim.token } }
                        if (claims.isEmpty()) {
                            lastClaimAt = null
                        }
                        cache.setClaims(session.account, claims)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        if (isSessionValid(session, gen)) {
                            // Keeps the latest failure time.
                            lastClaimAt = maxOf(lastClaimAt ?: attempt, attempt)
                        }
                    }
                }
                val sync = api.syncMessages(session.token, userId, mutableState.value.notice.map { it.id })
                if (!isSessionValid(session, gen)) {
                    return@withLock false
                }
                // A sync older than the shown revision is discarded and reported as a failure.
                if (sync.revision < mutableState.value.revision) {
                    return@withLock false
                }
                items = sync.pending
                hasServerNow = sync.serverNow != null
                // Example for the conversion below: serverNow 1,000, nextCheckAt 4,000 and local
                // clock 50,000 give 53,000, and a next check earlier than serverNow clamps to the
                // local now.
                updateCount += 1
                // Convert the server's next check time into local clock time.
                nextCheckAt = sync.serverNow?.let { serverNow ->
                    sync.nextCheckAt?.let { clock() + (it - serverNow).coerceAtLeast(0L) }
                }
                // Notices the server no longer lists as active are removed.
                mutableState.update { current ->
                    current.copy(
                        revision = sync.revision,
                        unread = sync.unreadCount,
                        marketingPopup = sync.marketingPopup,
                        notice = current.notice.filter { sync.activeIds.contains(it.id) }
                    )
                }
                // refresh = true keeps the open message shown while its detail is fetched again.
                mutableState.value.detail?.let { detail ->
                    openMessage(detail.item.id, refresh = true)
                }
                if (refreshPage && isNotifyEnabled()) {
                    loadPage(mutableState.value.page, mutableState.value.kind, appending = false)
                }
                // Claiming the next notice decides whether this sync counts as failed for the
                // snapshot.
                val ok = fetchItems(session, gen, force)
                if (isSessionValid(session, gen)) {
                    lastFailedAt = if (ok) null else now
                }
                return@withLock ok
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (isSessionValid(session, gen)) {
                    lastFailedAt = now
                }
                return@withLock false
            }
        }
    }

    // Work is pending whenever unsent claims exist; otherwise only when a synced item is neither
    // claimed nor retracted.
    fun buildSnapshot(): SyncSnapshot {
        val pending = if (claims.isEmpty()) {
            items.any { it.id !in claimIds && it.id !in readIds }
        } else {
            true
        }
        return SyncSnapshot(
            revision = mutableState.value.revision,
            nextCheckDueMillis = nextCheckAt,
            timeMetadataAvailable = hasServerNow,
            pendingWork = pending,
            refreshSequence = updateCount,
            failedAtMillis = lastFailedAt
        )
    }

    // Runs a forced claim of the next notice under the mutex, without syncing first.
    suspend fun refreshClaims(): Boolean {
        return mutex.withLock {
            val session = findSession() ?: return@withLock false
            fetchItems(session, generation, force = true)
        }
    }

    // Returns true when there is nothing to claim: a notice is already showing, sync is disabled,
    // or no candidate remains. It returns false on backoff or on a failed call.
    private suspend fun fetchItems(session: MessageSession, gen: Long, force: Boolean): Boolean {
        if (!isSessionValid(session, gen)) {
            return false
        }
        if (mutableState.value.notice.isNotEmpty() || !isSyncEnabled()) {
            return true
        }
        // One notice is claimed at a time: the pop-up shows it and reports it shown, and its close claims the next.
        val ids = items
            .filter { it.id !in claimIds && it.id !in readIds && it.state != "RETRACTED" }
            .map { it.id }
            .take(1)
        if (ids.isEmpty()) {
            return true
        }
        // A forced call within thirty minutes of a failed claim gives up without calling the
        // server.
        if (force && lastPollAt != null && clock() - lastPollAt!! < BACKOFF_MS) {
            return false
        }
        // The claim uses a freshly fetched session token, while the stale check still compares
        // against the passed session.
        val current = findSession() ?: return false
        val attempt = clock()
        return try {
            val result = api.claimMessages(current.token, userId, ids)
            if (!isSessionValid(session, gen)) {
                return false
            }
            lastPollAt = null
            // Retracted ids are kept out of the notice.
            mutableState.update { it.copy(notice = result.filter { item -> item.id !in readIds }) }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (isSessionValid(session, gen)) {
                lastPollAt = attempt
            }
            false
        }
    }

    // An append request is ignored while a load is running.
    suspend fun loadPage(page: Int = state.value.page, kind: String? = state.value.kind, appending: Boolean = false) {
        if (appending && mutableState.value.loading) {
            return
        }
        val session = findSession() ?: return
        val gen = generation
        requestCounter += 1
        val reqId = requestCounter
        // Loading the page right after the current one of the same kind appends to the shown items.
        val isContinuation = forceRefresh && appending && kind == mutableState.value.kind && page == mutableState.value.page + 1
        // For example, with page 2 of kind "a" shown and forceRefresh set, appending page 3 of "a"
        // is a continuation. Any other change of page or kind clears the detail and rearms
        // auto-open from isFresh.
        if (!isContinuation && (mutableState.value.page != page || mutableState.value.kind != kind)) {
            clearPending()
            initialLoad = isFresh
        }
        mutableState.update {
            it.copy(
                items = if (!isContinuation && (it.page != page || it.kind != kind)) emptyList() else it.items,
                page = if (isContinuation) it.page else page,
                loading = true,
                kind = kind,
                error = null,
                appending = isContinuation
            )
        }
        try {
            // Jumping to page N under forceRefresh rebuilds pages 1 through N. For example, total
            // 45 with size 20 gives 3 pages, so a request for page 5 fetches pages 1 to 3, and the
            // result takes its page number and total from the last page fetched.
            val pageResult = if (forceRefresh && !isContinuation && page > 1) {
                val first = api.fetchPage(session.token, 1, kind)
                val pages = pageCount(first.total, first.size).coerceAtMost(page)
                val all = first.items.toMutableList()
                var last = first
                for (index in 2..pages) {
                    last = api.fetchPage(session.token, index, kind)
                    all.addAll(last.items)
                }
                last.copy(items = all.distinctBy { it.id })
            } else {
                api.fetchPage(session.token, page, kind)
            }
            // A result arriving after a newer request or an account change is dropped.
            if (!isSessionValid(session, gen) || reqId != requestCounter) {
                return
            }
            readIds = readIds + pageResult.items.filter { it.state == "RETRACTED" }.map { it.id }
            val visibleItems = pageResult.items.filter { it.id !in readIds }
            // Retracted items are subtracted from the total. For example, with total 21 and size
            // 20, if the one item on page 2 is retracted, the total becomes 20, the last page
            // becomes 1, and the page 2 > 1 check below reloads page 1.
            val removed = pageResult.items.size - visibleItems.size
            val total = (pageResult.total - removed).coerceAtLeast(0)
            val lastPage = pageCount(total, pageResult.size)
            if (pageResult.page > lastPage) {
                loadPage(lastPage, kind, appending = false)
                return
            }
            mutableState.update { current ->
                val mergedItems = if (isContinuation) {
                    (current.items + visibleItems).distinctBy { it.id }.filter { it.id !in readIds }
                } else {
                    visibleItems
                }
                current.copy(
                    items = mergedItems,
                    page = pageResult.page,
                    total = total,
                    loading = false,
                    detail = current.detail?.takeIf { it.item.id in readIds }?.let { markRetracted(it) } ?: current.detail,
                    notice = current.notice.filter { it.id !in readIds },
                    appending = false
                )
            }
            // This auto-opens the first visible item once, and only when nothing is selected.
            if (initialLoad && mutableState.value.selectedId == null && visibleItems.isNotEmpty()) {
                initialLoad = false
                openMessage(visibleItems.first().id, refresh = false)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (isSessionValid(session, gen) && reqId == requestCounter) {
                // The fallback text is used when the exception has no message.
                mutableState.update { it.copy(loading = false, error = error.message ?: "消息列表加载失败", appending = false) }
            }
        }
    }

    // With refresh false, the old detail is cleared and the message is selected first. With
    // refresh true, the shown detail stays until the new one arrives.
    suspend fun openMessage(messageId: String, refresh: Boolean = false) {
        val session = findSession() ?: return
        val gen = generation
        syncCounter += 1
        val id = syncCounter
        if (!refresh) {
            initialLoad = false
            mutableState.update {
                it.copy(detail = null, selectedId = messageId, detailLoading = true, detailError = null, readError = null)
            }
        }
        try {
            val detail = api.fetchDetail(session.token, messageId)
            if (!isSessionValid(session, gen) || id != syncCounter) {
                return
            }
            // A message already known as retracted stays retracted even if the server now returns
            // it otherwise.
            val shouldMarkRead = detail.item.state == "RETRACTED" || messageId in readIds
            if (shouldMarkRead) {
                readIds = readIds + messageId
            }
            // The total drops only if the message was in the shown list, and it never goes below
            // zero.
            mutableState.update { current ->
                val hadItem = current.items.any { it.id == messageId }
                current.copy(
                    items = if (shouldMarkRead) current.items.filter { it.id != messageId } else current.items,
                    total = if (shouldMarkRead && hadItem) (current.total - 1).coerceAtLeast(0) else current.total,
                    detail = if (shouldMarkRead) markRetracted(detail) else detail,
                    detailLoading = false,
                    notice = if (shouldMarkRead) current.notice.filter { it.id != messageId } else current.notice
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (isSessionValid(session, gen) && id == syncCounter) {
                mutableState.update { it.copy(detailLoading = false, detailError = error.message ?: "通知加载失败") }
            }
        }
    }

    // Acts only on the detail currently shown, and only if that message is unread, not retracted
    // and has a body.
    suspend fun markItemRead(detail: MessageDetail) {
        val session = findSession() ?: return
        if (mutableState.value.detail != detail || detail.item.read || detail.item.state == "RETRACTED" || detail.body == null) {
            return
        }
        val gen = generation
        try {
            api.markRead(session.token, detail.item.id)
            if (!isSessionValid(session, gen)) {
                return
            }
            // Removing the message from the synced items stops buildSnapshot from counting it,
            // while the shown list keeps it with read set to true.
            items = items.filter { it.id != detail.item.id }
            mutableState.update { current ->
                current.copy(
                    items = current.items.map { item ->
                        if (item.id == detail.item.id) item.copy(read = true) else item
                    },
                    detail = current.detail?.let { currentDetail ->
                        if (currentDetail.item.id == detail.item.id) {
                            currentDetail.copy(item = currentDetail.item.copy(read = true))
                        } else {
                            currentDetail
                        }
                    },
                    readError = null,
                    notice = current.notice.filter { it.id != detail.item.id }
                )
            }
            // Called outside the mutex, and it takes the mutex itself. Its own failures are caught
            // inside it.
            syncClaims()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The error is shown only if the same message is still selected.
            if (isSessionValid(session, gen) && mutableState.value.selectedId == detail.item.id) {
                mutableState.update { it.copy(readError = error.message ?: "已读同步失败") }
            }
        }
    }

    // Only a list equal to the current notice list is submitted.
    suspend fun submitClaims(claimList: List<MessageClaim>) {
        val session = findSession() ?: return
        if (claimList.isEmpty() || mutableState.value.notice != claimList) {
            return
        }
        // If every claim is already queued and one failed less than thirty minutes ago, the call
        // is skipped.
        if (claimList.all { claim -> claims.any { it.id == claim.id } } && lastClaimAt != null && clock() - lastClaimAt!! < BACKOFF_MS) {
            return
        }
        val gen = generation
        // Claims are recorded and persisted before the call, so a failure leaves them queued for
        // syncClaims.
        claimIds = claimIds + claimList.map { it.id }
        cache.setReadIds(session.account, claimIds)
        // A claim with a repeated id replaces the older one. The queue keeps the newest 100, so
        // adding one claim to a full queue drops the oldest.
        claims = (claims.filter { claim -> claimList.none { it.id == claim.id } } + claimList).distinctBy { it.id }.takeLast(100)
        cache.setClaims(session.account, claims)
        val attempt = clock()
        try {
            val accepted = api.submitClaims(session.token, userId, claimList)
            if (isSessionValid(session, gen)) {
                claims = claims.filter { claim -> claimList.none { it.id == claim.id && it.token == claim.token } }
                cache.setClaims(session.account, claims)
                if (claims.isEmpty()) {
                    lastClaimAt = null
                }
                // Submitted notices missing from the accepted set are removed, and accepted ones
                // stay shown.
                mutableState.update { current ->
                    current.copy(notice = current.notice.filterNot { item -> claimList.any { it.id == item.id } && item.id !in accepted })
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (isSessionValid(session, gen)) {
                lastClaimAt = maxOf(lastClaimAt ?: attempt, attempt)
            }
        }
    }

    // Uses error(), which throws IllegalStateException, when there is no session or the account
    // changed during the download.
    suspend fun downloadMedia(messageId: String, fileId: String): ByteArray {
        val session = findSession() ?: error("需要登录")
        val gen = generation
        val bytes = api.downloadFile(session.token, messageId, fileId)
        if (!isSessionValid(session, gen)) {
            error("账号已变化")
        }
        return bytes
    }

    // Replaces the title with fixed text and drops the body.
    private fun markRetracted(detail: MessageDetail): MessageDetail {
        return detail.copy(item = detail.item.copy(title = "消息已撤回", state = "RETRACTED"), body = null)
    }

    // For example, total 45 with size 20 gives (44 / 20) + 1 = 3. A total of 0 still gives one
    // page, and a size below 1 counts as 1.
    private fun pageCount(total: Long, size: Int): Int {
        if (total == 0L) {
            return 1
        }
        return ((total - 1) / size.coerceAtLeast(1) + 1).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    // A session for any account other than the current key counts as no session.
    private fun findSession(): MessageSession? {
        return sessionProvider()?.takeIf { it.account == currentKey }
    }

    // Valid only if no setKey happened since gen was read and the current session still belongs to
    // the same account.
    private fun isSessionValid(session: MessageSession, gen: Long): Boolean {
        return generation == gen && findSession()?.account == session.account
    }
}
