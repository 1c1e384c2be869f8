/*
 * Keeps a bounded, ordered list of per-series entries, each holding an optional reusable
 * ChartCalculator session and the last published Chan snapshot with the inputs behind it.
 * sessionFor moves a key to the newest end, trims to capacity and strips sessions from older
 * entries. publish only attaches snapshots to entries that sessionFor already created, and
 * findPublished and validateReuse read them back. Writes use compare-and-set retry loops on the
 * StateFlow so concurrent updates are not lost.
 */
package app.chan.client.chart.model

import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.chart.enum.ChanCalculationEngine
import dzx.chan.client.enum.PlatformType
import app.chan.client.util.ChanMarketSeries
import app.chan.client.util.ChartCalculator
import kotlinx.coroutines.flow.MutableStateFlow

/** Series-scoped retention for reusable chart sessions and published Chan snapshots. */
class ChartSeriesCache(
    private val capacity: Int = 4,
    private val retainedSessions: Int = capacity
) {
    companion object {
        /**
         * Web uses the defaults, four entries that all keep sessions; other platforms keep three
         * entries and only the newest holds a session.
         */
        fun forPlatform(type: PlatformType): ChartSeriesCache =
            if (type == PlatformType.Web) {
                ChartSeriesCache()
            } else {
                ChartSeriesCache(capacity = 3, retainedSessions = 1)
            }
    }

    private data class Entry(
        val key: String,
        val session: ChartCalculator?,
        val published: Published?
    )

    private data class Published(val inputs: ChartSnapshotInputs, val chan: Chan)

    private val entries = MutableStateFlow<List<Entry>>(emptyList())

    fun sessionFor(key: String): ChartCalculator {
        while (true) {
            val current = entries.value
            val existing = current.find { it.key == key }
            val session = existing?.session ?: ChartCalculator()
            // Removing the key and re-appending it puts it last, so takeLast evicts the least
            // recently requested key: with capacity 3 and keys A, B, C, requesting D leaves B, C,
            // D.
            val kept = (current.filterNot { it.key == key } +
                Entry(key, session, existing?.published))
                .takeLast(capacity)
            // Only the most recent entries keep their calculator session.
            val next = kept
                .mapIndexed { index, entry ->
                    if (index < kept.size - retainedSessions && entry.session != null) {
                        // With three kept entries and retainedSessions 1, indices 0 and 1 lose
                        // their session but keep their published snapshot, so a later call for
                        // them builds a new calculator.
                        entry.copy(session = null)
                    } else entry
                }
            // On a lost race the loop re-reads and recomputes, discarding any calculator made in
            // that attempt.
            if (entries.compareAndSet(current, next)) return session
        }
    }

    fun applyEngine(engine: ChanCalculationEngine) {
        // Sessions created after this call are not given the engine.
        entries.value.forEach { it.session?.setEngine(engine) }
    }

    fun publish(inputs: ChartSnapshotInputs, chan: Chan, markets: List<MarketData>) {
        val publishedChan = chan.copy(
            calculationMarkets = if (inputs.engine == ChanCalculationEngine.FULL) {
                ChanMarketSeries.from(markets)
            } else {
                markets
            }
        )
        while (true) {
            val current = entries.value
            val next = current.map { entry ->
                if (entry.key == inputs.series) entry.copy(published = Published(inputs, publishedChan))
                else entry
            }
            if (entries.compareAndSet(current, next)) return
        }
    }

    /**
     * A stored snapshot is returned only if hasSameDataAs matches the stored inputs against the
     * requested ones.
     */
    fun findPublished(inputs: ChartSnapshotInputs): Chan? =
        entries.value.find { it.key == inputs.series }?.published
            ?.takeIf { it.inputs.hasSameDataAs(inputs) }?.chan

    fun validateReuse(
        inputs: ChartSnapshotInputs,
        request: KlineRequest,
        response: KlineResponse,
        incrementalVersion: Int?,
        coldLoad: Boolean
    ): SnapshotMarketReuse? {
        // A cold load never reuses a snapshot, even if one is stored.
        if (coldLoad) return null
        val published = entries.value.find { it.key == inputs.series }?.published ?: return null
        return SnapshotMarketReuse.validate(
            input = published.inputs,
            series = published.chan,
            calculationInput = inputs,
            request = request,
            response = response,
            baseFlags = incrementalVersion
        )
    }

    fun removeByPrefix(prefix: String) {
        while (true) {
            val current = entries.value
            // Any key starting with the prefix is dropped, together with its session and snapshot.
            val next = current.filterNot { it.key.startsWith(prefix) }
            if (entries.compareAndSet(current, next)) return
        }
    }

    fun clear() {
        entries.value = emptyList()
    }
}
