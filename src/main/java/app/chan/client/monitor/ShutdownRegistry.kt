package app.chan.client.monitor

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide registry of named shutdown hooks.
 *
 * Registrations are updated with a compare-and-set loop so concurrent
 * registrations are race-safe: the freshest [register] call wins for a
 * given `id`.
 */
object ShutdownRegistry {
    private data class Entry(
        val id: String,
        val stop: suspend () -> Unit,
    )

    private val entries = MutableStateFlow<List<Entry>>(emptyList())

    /** Register or replace the shutdown hook for [id]. */
    public fun register(
        id: String,
        stop: suspend () -> Unit,
    ) {
        while (true) {
            val current = entries.value
            val without = current.filterNot { it.id == id }
            val updated = without + Entry(id, stop)
            // Retry if another thread changed the list since it was read. A replaced hook moves to
            // the end, so its registration order becomes that of its latest call.
            if (entries.compareAndSet(current, updated)) return
        }
    }

    /** Remove the shutdown hook for [id]. Returns false when it was missing. */
    public fun unregister(id: String): Boolean {
        while (true) {
            val current = entries.value
            val updated = current.filterNot { it.id == id }
            // At most one entry per id exists, so a size change means exactly one hook was
            // removed.
            if (entries.compareAndSet(current, updated)) return updated.size != current.size
        }
    }

    /** Snapshot + clear the registry, returning every registered shutdown hook. */
    private fun takeAll(): List<Entry> {
        while (true) {
            val snapshot = entries.value
            if (entries.compareAndSet(snapshot, emptyList())) return snapshot
        }
    }

    /**
     * Take and clear every registered hook now and return an action that runs
     * them all concurrently. Errors in one hook do not block the others; the
     * first error in registration order is re-thrown after every hook has
     * finished so the caller can observe partial failure.
     */
    public fun stopAll(): suspend () -> Unit {
        // The registry is cleared when stopAll is called, not when the action runs. Hooks
        // registered afterwards are not in this snapshot, and invoking the action twice reruns the
        // same hooks.
        val snapshot = takeAll()
        return {
            // Run every hook best-effort: a failure in one hook must not
            // prevent the others from running.
            val results =
                coroutineScope {
                    snapshot.map { entry ->
                        async {
                            @Suppress("TooGenericExceptionCaught")
                            try {
                                entry.stop()
                                null
                            } catch (e: CancellationException) {
                                // Rethrow so cancellation of the caller is not recorded as a hook
                                // failure.
                                throw e
                            } catch (e: Exception) {
                                // Capture the failure so the other hooks still complete.
                                e
                            }
                        }
                    }.awaitAll()
                }
            // Results keep snapshot order, so this is the first failure by registration, not by
            // time.
            val failed = results.firstOrNull { it != null }
            if (failed != null) throw failed
        }
    }
}
