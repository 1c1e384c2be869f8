/*
 * Keeps each message category of the current account in step with server revisions, using injected
 * fetchers for metadata, local snapshots and resources. Each account gets its own SyncState. sync
 * and onVersion raise a per-category target revision, and refresh fetches under that category's
 * mutex until the local snapshot reaches the target. All fetches go through request, which
 * registers them so setExpectedAccount can cancel them. Every step rechecks that state still holds
 * the same SyncState and stops once it does not.
 */
package app.chan.client.sync

import dzx.chan.client.notification.notificationSyncNowMillis
import dzx.chan.client.api.data.NotificationSyncMetadata
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NotificationSyncCoordinator(
    private val metadataFetcher: suspend () -> NotificationSyncMetadata?,
    private val revisionInfoProvider: (MessageCategory) -> SyncSnapshot,
    private val resourceFetcher: suspend (MessageCategory, Long?) -> Boolean,
    private val nowMillis: () -> Long = ::notificationSyncNowMillis
) {
    private class ResourceState {
        val mutex = Mutex()
        /**
         * Highest server revision known; starts at -1 and only grows, through maxOf under
         * synchronized(entry).
         */
        @Volatile var revision = -1L
        /**
         * Holds the start time of a failed fetch, and pendingInfo the snapshot seen then; both are
         * cleared on success and drive the retry delay in refresh.
         */
        var pendingRevision: Long? = null
        var pendingInfo: SyncSnapshot? = null
    }
    /**
     * Replaced whole on an account change, never reset, so holders of a stale reference detect it
     * by comparing with state.value.
     */
    private class SyncState(val account: String) {
        val entries = MessageCategory.entries.associateWith { ResourceState() }

        // Retains requests that must be cancelled when onVersion, sync and setExpectedAccount can run together.
        val activeJobs = MutableStateFlow(setOf<Job>())
        var lastSyncMillis: Long? = null
    }

    private val state = MutableStateFlow<SyncState?>(null)

    fun setExpectedAccount(account: String?) {
        while (true) {
            val current = state.value
            if (current?.account == account) return
            // Retries if another thread swapped the state between the read and the write; a null
            // account leaves no state, so sync and onVersion return early.
            if (state.compareAndSet(current, account?.let(::SyncState))) {
                // Requests of the previous account are no longer needed.
                current?.activeJobs?.value?.forEach(Job::cancel)
                return
            }
        }
    }

    /**
     * Returns false when there is no account, the call is throttled or metadata fails; otherwise
     * returns true, even if the account changed midway.
     */
    suspend fun sync(): Boolean {
        val syncState = state.value ?: return false
        val now = nowMillis()
        // With a last sync at 1,000,000 and now at 2,000,000, the gap of 1,000,000 is below
        // 1,800,000, so the call returns false.
        syncState.lastSyncMillis?.let { if (now - it < SYNC_INTERVAL_MS) return false }
        syncState.lastSyncMillis = now
        val metadata = try {
            request(syncState) { metadataFetcher() }
        } catch (e: CancellationException) {
            // Rethrows unless an account switch cancelled the fetch while the caller is still
            // active; that case counts as a failed sync.
            if (state.value == syncState || !currentCoroutineContext().isActive) throw e
            return false
        } catch (_: Exception) {
            return false
        }
        if (state.value != syncState) return true
        for (category in MessageCategory.entries) {
            val entry = syncState.entries.getValue(category)
            val revision = when (category) {
                MessageCategory.FEEDBACK -> metadata?.feedbackRevision
                MessageCategory.MESSAGES -> metadata?.messageRevision
            }
            // Metadata only raises the target, so a higher revision already set by onVersion is
            // kept.
            revision?.let { synchronized(entry) { entry.revision = maxOf(entry.revision, it) } }
            val snapshot = revisionInfoProvider(category)
            val due = when (category) {
                // MESSAGES is due when time metadata is missing or the next check time has passed;
                // a null check time means not due.
                MessageCategory.MESSAGES -> if (!snapshot.timeMetadataAvailable) true
                else snapshot.nextCheckDueMillis?.let { it <= nowMillis() } ?: false
                else -> false
            }
            // Null metadata, an unknown local revision, a due check, pending work or any recorded
            // failure makes the refresh forced.
            val satisfied = metadata != null && snapshot.revision >= 0 && !due &&
                !snapshot.pendingWork && entry.pendingRevision == null &&
                    snapshot.failedAtMillis == null
            refresh(syncState, category, !satisfied, snapshot)
            if (state.value != syncState) return true
        }
        return true
    }

    suspend fun onVersion(category: MessageCategory, revision: Long, expectedAccount: String?) {
        val syncState = state.value ?: return
        if (expectedAccount != null && syncState.account != expectedAccount) return
        // Compared with the local snapshot, so a revision already stored locally starts no fetch.
        if (revision <= revisionInfoProvider(category).revision) return
        val entry = syncState.entries.getValue(category)
        synchronized(entry) { entry.revision = maxOf(entry.revision, revision) }
        refresh(syncState, category, false, null)
    }

    private suspend fun refresh(
        syncState: SyncState,
        category: MessageCategory,
        force: Boolean,
        invalidatedRevisionInfo: SyncSnapshot?
    ) {
        val entry = syncState.entries.getValue(category)
        entry.mutex.withLock {
            if (state.value != syncState) return
            // Forget a recorded failure once the snapshot has changed without a new failure.
            val revisionInfo = revisionInfoProvider(category)
            if (entry.pendingRevision != null && revisionInfo.failedAtMillis == null &&
                revisionInfo != entry.pendingInfo) {
                entry.pendingRevision = null
                entry.pendingInfo = null
            }
            // A failure at 5,000,000 seen at 6,000,000 is 1,000,000 old, under the interval, so no
            // retry happens.
            val startedAt = listOfNotNull(entry.pendingRevision, revisionInfo.failedAtMillis).maxOrNull()
            if (startedAt != null && nowMillis() - startedAt < SYNC_INTERVAL_MS) return
            // Forces a full fetch only if the snapshot is unchanged since sync judged it.
            var forceFull = force && revisionInfoProvider(category) == invalidatedRevisionInfo
            while (state.value == syncState) {
                val target = entry.revision
                // Reads the target each round, so a revision raised by onVersion during a fetch is
                // picked up.
                if (!forceFull && target <= revisionInfoProvider(category).revision) return
                val startMillis = nowMillis()
                val synchronized = try {
                    request(syncState) {
                        resourceFetcher(category, if (forceFull) null else target)
                    }
                } catch (e: CancellationException) {
                    if (state.value == syncState || !currentCoroutineContext().isActive) throw e
                    false
                } catch (_: Exception) {
                    false
                }
                if (state.value != syncState) return
                // Success needs both a true result and a local revision that reached the target.
                if (synchronized && revisionInfoProvider(category).revision >= target) {
                    entry.pendingRevision = null
                    entry.pendingInfo = null
                    forceFull = false
                    // A newer revision recorded while the request ran triggers another round.
                    if (entry.revision <= revisionInfoProvider(category).revision) return
                    continue
                }
                // Record the failed attempt so that further refreshes wait for the sync interval.
                entry.pendingRevision = startMillis
                entry.pendingInfo = revisionInfoProvider(category)
                return
            }
        }
    }

    /**
     * Runs block as a child job so it can be cancelled alone; finally removes it from activeJobs
     * however it ends.
     */
    private suspend fun <T> request(syncState: SyncState, block: suspend () -> T): T = coroutineScope {
        val job = async { block() }
        syncState.activeJobs.update { it + job }
        // Cancels the job if the account changed before it was registered.
        if (state.value != syncState) job.cancel()
        try {
            job.await()
        } finally {
            syncState.activeJobs.update { it - job }
        }
    }

    companion object {
        /**
         * Thirty minutes, used both to throttle sync and to delay retries after a failed fetch.
         */
        const val SYNC_INTERVAL_MS = 30L * 60L * 1000L
    }
}
