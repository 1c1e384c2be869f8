/*
 * Keeps a per-session ledger of trade-point observations keyed by snapshot key, in insertion
 * order. observe() sets the snapshot being inspected and stores or refreshes its entry. evaluate()
 * recomputes snapshots from the chart state and compares each with its ledger entry to add events
 * and first-seen and confirmed times. It then records why the inspected point is missing, if it
 * is, and trims the ledger. The first evaluate() only builds a baseline, because runtime events
 * and timestamps are recorded only after initialization and only while realtime monitoring is on.
 */
package dzx.chan.client.chart.explanation

import app.chan.client.chart.model.MarketData
import app.chan.client.chart.model.StandardChartState

/**
 * 买卖点观察账本：不保存整条 K 线，只保存结构、触发和失效快照。
 *
 * 同一枚点可以先被观察到，随后因为确认点、相关走势或中枢状态变化而更新。
 */
class TradePointObservationTracker {
    /**
     * Iteration order is first-insertion order; reassigning an existing key does not move it,
     * which decides what the trimming loop evicts.
     */
    private val observations = linkedMapOf<String, TradePointObservation>()
    private val seenKeys = mutableSetOf<String>()
    private var seenOverflowed = false
    private var initialized = false
    private var currentSnapshot: TradePointSnapshot? = null

    fun observe(snapshot: TradePointSnapshot): TradePointObservation {
        currentSnapshot = snapshot
        rememberKey(snapshot.key)
        val previous = observations[snapshot.key]
        return if (previous?.snapshot == snapshot) {
            previous
        } else {
            val updated = previous?.copy(snapshot = snapshot)
                ?: TradePointObservation(snapshot = snapshot)
            observations[snapshot.key] = updated
            updated
        }
    }

    fun evaluate(state: StandardChartState, nowAt: String): TradePointObservation? {
        // The early return leaves the ledger untouched, and it also guarantees that
        // markets.first() below has an element.
        if (state.isLoading || state.markets.isEmpty()) return currentSnapshot?.let { observations[it.key] }
        // 首轮计算不记录运行时事件。
        val trackRuntimeEvents = initialized && state.monitorRealtimeUpdate
        val snapshots = linkedMapOf<String, TradePointSnapshot>()
        // A later emission with the same key overwrites an earlier one.
        DivergenceResolver.emitAll(state, count = 32, map = observations) { snapshot ->
            snapshots[snapshot.key] = snapshot
        }
        // If the inspected point was not emitted, it is looked up again by type, source and
        // structural time, and the result is accepted only when its key is identical.
        currentSnapshot?.takeIf { it.key !in snapshots }?.let { snapshot ->
            val refreshed = DivergenceResolver.lookupMatch(
                state = state,
                type = snapshot.type,
                kind = snapshot.source,
                anchorTime = snapshot.structuralTime,
                map = observations
            )
            if (refreshed?.key == snapshot.key) snapshots[refreshed.key] = refreshed
        }

        for ((key, snapshot) in snapshots) {
            val previous = observations[key]
            // After the seen set overflows, no key counts as new, so nothing gets a first-found
            // event or firstSeenAt.
            val newInSession = key !in seenKeys && !seenOverflowed
            rememberKey(key)
            // Only the first matching branch applies; a point that becomes finished and also
            // changes basis records only the confirmation event.
            val event = when {
                previous == null && trackRuntimeEvents && newInSession ->
                    "本次会话首次发现，结构仍可能随行情变化"
                previous != null && previous.snapshot.finished && !snapshot.finished && trackRuntimeEvents ->
                    "当前结构完成状态回退为候选，保留已记录的首次确认事实"
                previous != null && !previous.snapshot.finished && snapshot.finished && trackRuntimeEvents ->
                    "已观察到结构正式确认"
                previous != null && previous.snapshot.basis != snapshot.basis && trackRuntimeEvents ->
                    "中枢、相关走势或确认链证据发生变化，已更新为本次计算快照"
                previous != null && previous.status != "当前计算结果" && trackRuntimeEvents ->
                    "该点重新出现在当前计算结果中"
                else -> null
            }
            // The check is by reference, so an entry is skipped only when the same snapshot
            // instance comes back with the default status and no event.
            if (previous?.snapshot === snapshot && previous.status == "当前计算结果" && event == null) continue
            // This is set once. A point first met in the baseline run gets null, and because it
            // has a previous entry afterwards, it stays null.
            val firstSeenAt = previous?.firstSeenAt ?: nowAt.takeIf { previous == null && trackRuntimeEvents && newInSession }
            // This is stamped once, either on an unfinished-to-finished transition or when a point
            // is new and already finished.
            val confirmedObservedAt = previous?.confirmedObservedAt
                ?: nowAt.takeIf { trackRuntimeEvents && snapshot.finished && (previous?.snapshot?.finished == false || previous == null && newInSession) }
            // A fresh entry resets status to the default, so a point marked missing earlier
            // returns to the normal status here.
            observations[key] = TradePointObservation(
                snapshot = snapshot,
                firstSeenAt = firstSeenAt,
                confirmedObservedAt = confirmedObservedAt,
                events = if (event == null) previous?.events ?: emptyList() else (previous?.events.orEmpty() + TradePointObservationEvent(nowAt, event)).takeLast(12)
            )
        }
        // 当前快照超出图上历史窗口不是结构失效。
        val current = currentSnapshot?.takeUnless { it.key in snapshots }
        current?.let { snapshot ->
            val marketWindowStart = state.markets.first().time
            val reason = when {
                // Times are compared as strings, so this relies on their text sorting
                // chronologically.
                snapshot.structuralTime < marketWindowStart ->
                    "已超出当前历史窗口，不能据此判断失效"
                trackRuntimeEvents -> "当前实时计算已不再包含此点"
                else -> "当前历史快照未包含此点，未作实时失效判断"
            }
            val previous = observations[snapshot.key] ?: TradePointObservation(snapshot)
            // Writing only when the status changes keeps repeated evaluations from adding
            // duplicate events.
            if (previous.status != reason) {
                observations[snapshot.key] = previous.copy(
                    status = reason,
                    events = (previous.events + TradePointObservationEvent(
                        nowAt,
                        "$reason；${DivergenceResolver.explainMismatch(snapshot, state)}"
                    )).takeLast(12)
                )
            }
        }
        initialized = true
        // Oldest-inserted entries are evicted until at most 193 remain; the inspected key is never
        // evicted, and the loop stops if it is the only key left.
        while (observations.size > 193) {
            val keep = currentSnapshot?.key
            val dropCandidate = observations.keys.firstOrNull { it != keep } ?: break
            observations.remove(dropCandidate)
        }
        return currentSnapshot?.let { observations[it.key] }
    }

    /** 只保存去重键，不保存 K 线，避免极长会话占用无界内存。 */
    private fun rememberKey(key: String) {
        when {
            // Keys are added until 2,048 are stored; after that, known keys are still recognized,
            // but any unseen key sets the overflow flag permanently.
            seenKeys.size < 2_048 -> seenKeys += key
            key !in seenKeys -> seenOverflowed = true
        }
    }
}
