package app.chan.client.chart.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * MutableStateFlow.update may rerun its lambda under contention, so each step builds a fresh
 * Pending.
 */
internal class BoundedEntryQueue<T>(private val capacity: Int = DEFAULT_CAPACITY) {

    data class Entry<T>(
        val topic: String,
        val period: Long,
        val completed: Boolean,
        val value: T,
        /**
         * Ordering token for this topic. Epochs are compared as strings; revisions are
         * compared only when both entries carry the same epoch.
         */
        val epoch: String?,
        val revision: Long?
    )

    data class Item<T>(
        val entry: Entry<T>,
        val needsReconcile: Boolean
    )

    private data class Pending<T>(
        val entries: List<Entry<T>> = emptyList(),
        val overflowed: Boolean = false
    )

    private val state = MutableStateFlow(Pending<T>())

    /**
     * An incomplete entry is ignored when a completed entry for the same key is queued, or when
     * the latest pending incomplete entry for that key is at least as new; otherwise it replaces
     * the pending incomplete entries of that key.
     */
    fun offer(entry: Entry<T>) {
        state.update { current ->
            val terminalDrop = !entry.completed &&
                current.entries.any { it.matchesKey(entry) && it.completed }
            val staleRecovery = !entry.completed &&
                current.entries.lastOrNull { it.matchesKey(entry) && !it.completed }
                    ?.isAtLeastAsNewAs(entry) == true
            if (terminalDrop || staleRecovery) return@update current

            // Completed entries for the key are kept, so several can stay queued for one key.
            val retained = current.entries.filterNot { it.matchesKey(entry) && !it.completed }
            val next = retained + entry
            // Oldest entries are dropped first; with capacity 256, a 257th entry evicts the head
            // and sets overflowed until the next poll.
            current.copy(
                entries = next.takeLast(capacity),
                overflowed = current.overflowed || next.size > capacity
            )
        }
    }

    /**
     * Removes and returns the oldest entry together with the overflow state that was current
     * the instant that same entry left the queue. A producer therefore cannot overflow an
     * already-buffered message and have that later flag applied to an earlier drain.
     */
    fun poll(): Item<T>? {
        var removed: Pending<T>? = null
        // removed is captured on every attempt, so after a retried update it holds the state the
        // successful attempt removed from.
        state.update { current ->
            removed = current
            if (current.entries.isEmpty()) current
            else Pending(entries = current.entries.drop(1), overflowed = false)
        }
        val current = removed ?: return null
        val first = current.entries.firstOrNull() ?: return null
        return Item(first, current.overflowed)
    }

    fun clear() {
        state.value = Pending()
    }

    private fun Entry<T>.matchesKey(other: Entry<T>) =
        topic == other.topic && period == other.period

    private fun Entry<T>.isAtLeastAsNewAs(other: Entry<T>): Boolean {
        // A missing epoch or revision on either side never counts as newer, so the incoming entry
        // replaces the pending one.
        val currentEpoch = epoch ?: return false
        val incomingEpoch = other.epoch ?: return false
        if (incomingEpoch < currentEpoch) return true
        if (incomingEpoch != currentEpoch) return false
        val current = revision ?: return false
        val incoming = other.revision ?: return false
        return incoming <= current
    }

    companion object {
        const val DEFAULT_CAPACITY = 256
    }
}
