/*
 * Turns the buy and sell points of a chart into monitor notifications and keeps a journal of
 * signal records, pending changes and the settings snapshot each record was analysed under.
 * collectSignals fingerprints the detection settings for each series and builds candidates from
 * every point list. It then merges them into the journal: it notifies newly seen signals, promotes
 * status changes, and invalidates candidates that vanished since the previous run of that series.
 * applyReceipts reconciles pending records with upload receipts, while removeMatching and markRead
 * edit records. Every method replaces the journal with a new value instead of mutating it.
 */
package app.chan.client.monitor

import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.model.ChartElementKind
import app.chan.client.chart.model.StandardChartState
import app.chan.client.util.toKernelPrimaryConfig
import app.chan.client.util.toKernelSecondaryConfig
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalTime::class, ExperimentalUuidApi::class)
class SignalTracker(
    journal: MonitorLocalJournal = MonitorLocalJournal(),
) {
    /**
     * Readable from outside so callers can observe the latest state after each call. It is only
     * reassigned inside this class.
     */
    var journal = journal
        private set
    /**
     * The last settings snapshot per series key. It is held in memory only, so the first run for a
     * series always counts as a structural change.
     */
    private val lastSnapshots = mutableMapOf<String, String>()
    /**
     * Global candidate keys from the previous collectSignals run of each series. They are compared
     * against the current run to find signals that disappeared.
     */
    private val keysBySeries = mutableMapOf<String, Set<String>>()

    /**
     * Returns notifications only for signals recorded for the first time in this run. Status
     * changes and invalidations only update records and pending, and the time argument is stored
     * as each log's revision.
     */
    fun collectSignals(
        chart: StandardChartState,
        time: Long,
        now: String = Clock.System.now().toString(),
    ): List<MonitorNotification> {
        val security = chart.security ?: return emptyList()
        // Leaves every piece of state untouched, including the stored snapshot, while the chart is
        // not ready.
        if (chart.isLoading || chart.markets.isEmpty() || chart.klineFreq == KlineFreq.NONE) return emptyList()
        val config = chart.primaryChartConfig
        // Security type, code and frequency code are combined, so each frequency of a security is
        // tracked separately.
        val seriesKey = "${security.type}:${security.code}|${chart.klineFreq.code}"
        // The visibility flags are normalised in the snapshot below, so toggling display of pens,
        // segments, pivots or fibonacci does not change it.
        val kernelConfig = config.toKernelPrimaryConfig()
        // Fingerprint of every setting that affects signal detection; a change means keys from earlier runs are not comparable.
        val currentSnapshot = listOf(
            kernelConfig.copy(
                pen = kernelConfig.pen.copy(visible = true),
                segment = kernelConfig.segment.copy(visible = true),
                penPivot = kernelConfig.penPivot.copy(visible = true),
                segmentPivot = kernelConfig.segmentPivot.copy(visible = true),
                fibonacciVisible = false,
            ),
            chart.secondaryChartConfig.toKernelSecondaryConfig(),
            config.adjustmentType,
            config.calculationEngine,
            config.buy1DivergenceConfirmationScope,
            config.sell1DivergenceConfirmationScope,
            config.buy1PointElementScope,
            config.buy2PointElementScope,
            config.buy3PointElementScope,
            config.sell1PointElementScope,
            config.sell2PointElementScope,
            config.sell3PointElementScope,
        ).toString()
        // This is also true on the first run for a series, because the stored snapshot is null.
        val structureChanged = !chart.monitorRealtimeUpdate ||
            lastSnapshots[seriesKey] != currentSnapshot
        // Stored before merging, so the next run compares against this run even if nothing is
        // recorded.
        lastSnapshots[seriesKey] = currentSnapshot
        // Working copies, written back as a new journal at the end.
        val seen = journal.seen.toMutableSet()
        val records = journal.records.toMutableMap()
        val pending = journal.pending.toMutableSet()
        val analyses = journal.analyses.toMutableMap()
        // Keyed by global key, so a later point producing the same key overwrites an earlier one.
        val initCandidates = mutableMapOf<String, MonitorNotification>()

        fun addSignal(
            signalCode: String,
            index: Int,
            pivotIndex: Int,
            kind: ChartElementKind,
            signalId: String?,
            confirmed: Boolean,
            confirmedAtIndex: Int?,
            actionableAtIndex: Int?,
            actionableAtTime: String?,
        ) {
            // Second and third points only count once they have become actionable within the loaded bars.
            if (signalCode in setOf("2B", "2S", "3B", "3S")) {
                val effectiveActionableAtIndex = actionableAtIndex ?: return
                // The actionable bar must lie strictly after the point and within the loaded bars.
                // For example, with index 10, actionable bar 11 passes, while 10, or any bar past
                // lastIndex, is skipped.
                if (index + 1 > effectiveActionableAtIndex || effectiveActionableAtIndex > chart.markets.lastIndex) return
            }
            val key = SignalKeys.buildSignalKey(
                signalCode,
                index,
                pivotIndex,
                kind,
                signalId,
                chart.chan,
                chart.markets,
            ) ?: return
            // Prefixes series and kind so identical keys from different securities, frequencies or
            // sources never collide.
            val global = "$seriesKey|${kind.name}|$key"
            val market = chart.markets.getOrNull(index) ?: return
            // With lastIndex 99, confirmation at bar 98 completes the signal. Confirmation at bar
            // 99 completes it only when the chart reports the latest bar as completed.
            val completed = confirmed &&
                (
                    confirmedAtIndex != null &&
                        (
                            confirmedAtIndex < chart.markets.lastIndex ||
                                (confirmedAtIndex == chart.markets.lastIndex && chart.monitorLatestCompleted)
                            )
                    )
            // A fresh id per run. Existing records keep their id, because the merge below copies
            // only status fields.
            val logId = Uuid.random().toString()
            val log = MonitorLog(
                id = logId,
                signalKey = global,
                securityName = security.name,
                securityCode = security.code,
                period = chart.klineFreq.code,
                signalType = signalCode,
                source = kind.name,
                status = if (completed) "CONFIRMED" else "CANDIDATE",
                firstSeenAt = now,
                updatedAt = now,
                structuralTime = market.time,
                price = chart.markets.last().close,
                revision = time,
                structuralPrice = if (signalCode.endsWith('B')) market.low else market.high,
                confirmedAt = if (completed) now else null,
                confirmedPrice = if (completed) chart.markets.last().close else null,
            )
            // Signals filtered out here do not become candidates, so they are neither notified nor
            // counted as present for the invalidation pass.
            if (SignalLogUtil.isSignalVisible(config, log)) {
                // On minute frequencies, the event time is actionableAtTime. Otherwise it is the
                // time of the actionable bar, or of the confirmation bar if completed, and it may
                // be null. Other frequencies use the confirmation time or the first-seen time,
                // both of which are now.
                val eventTime = when (chart.klineFreq) {
                    KlineFreq.MINUTE1, KlineFreq.MINUTE5, KlineFreq.MINUTE30 ->
                        actionableAtTime
                            ?: (actionableAtIndex ?: confirmedAtIndex?.takeIf { completed })?.let { chart.markets.getOrNull(it)?.time }
                    else -> log.confirmedAt ?: log.firstSeenAt
                }
                initCandidates[global] = MonitorNotification(log, eventTime)
            }
        }

        chart.chan.buyPoints1.forEach {
            addSignal("1B", it.index, it.pivotIndex, it.source, it.signalId, it.finished, it.confirmedAtIndex, it.actionableAtIndex, it.actionableAtTime)
        }
        chart.chan.buyPoints2.forEach {
            addSignal("2B", it.index, it.pivotIndex, it.source, it.signalId, it.finished, it.confirmedAtIndex, it.actionableAtIndex, it.actionableAtTime)
        }
        chart.chan.buyPoints3.forEach {
            addSignal("3B", it.index, it.pivotIndex, it.source, it.signalId, it.finished, it.confirmedAtIndex, it.actionableAtIndex, it.actionableAtTime)
        }
        chart.chan.sellPoints1.forEach {
            addSignal("1S", it.index, it.pivotIndex, it.source, it.signalId, it.finished, it.confirmedAtIndex, it.actionableAtIndex, it.actionableAtTime)
        }
        chart.chan.sellPoints2.forEach {
            addSignal("2S", it.index, it.pivotIndex, it.source, it.signalId, it.finished, it.confirmedAtIndex, it.actionableAtIndex, it.actionableAtTime)
        }
        chart.chan.sellPoints3.forEach {
            addSignal("3S", it.index, it.pivotIndex, it.source, it.signalId, it.finished, it.confirmedAtIndex, it.actionableAtIndex, it.actionableAtTime)
        }
        val notifications = mutableListOf<MonitorNotification>()
        initCandidates.forEach { (globalKey, candidate) ->
            val incoming = candidate.log
            val existing = records[globalKey]
            // Marked seen before the structureChanged check, so a signal first met during a
            // structural change is silently baselined and never notified later.
            val newlySeen = seen.add(globalKey)
            if (existing == null) {
                if (!structureChanged && newlySeen) {
                    records[globalKey] = incoming
                    analyses[globalKey] = currentSnapshot
                    pending += globalKey
                    notifications += candidate
                }
                return@forEach
            }
            // Only records analysed under the current snapshot and not yet CONFIRMED change
            // status. An INVALIDATED record can return to CANDIDATE, and an earlier confirmedAt or
            // confirmedPrice is kept.
            if (analyses[globalKey] == currentSnapshot && existing.status != "CONFIRMED" && existing.status != incoming.status) {
                records[globalKey] = existing.copy(
                    status = incoming.status,
                    updatedAt = now,
                    confirmedAt = existing.confirmedAt ?: incoming.confirmedAt,
                    confirmedPrice = existing.confirmedPrice ?: incoming.confirmedPrice,
                )
                // Queued in pending until applyReceipts clears it.
                pending += globalKey
            }
        }
        // Candidates that disappeared since the previous run of this series are marked invalidated.
        if (!structureChanged) {
            (keysBySeries[seriesKey] ?: emptySet()).minus(initCandidates.keys).forEach { key ->
                val existing = records[key] ?: return@forEach
                // Requires the signal bar to still be at or after the first loaded bar, so a
                // signal that merely scrolled out of the window is not invalidated.
                if (
                    analyses[key] == currentSnapshot &&
                    existing.status == "CANDIDATE" &&
                    existing.structuralTime >= chart.markets.first().time
                ) {
                    records[key] = existing.copy(status = "INVALIDATED", updatedAt = now)
                    pending += key
                }
            }
        }
        // Saved even after a structural change, so the next run compares against this set.
        keysBySeries[seriesKey] = initCandidates.keys
        journal = MonitorLocalJournal(
            seen = seen,
            records = records,
            pending = pending,
            analyses = analyses,
        )
        return notifications
    }

    /**
     * Matches each receipt to the sent log by localId and skips receipts with no matching log or
     * record. A null receipt log drops both the record and its pending entry. Otherwise the remote
     * copy replaces the record under the local signalKey.
     */
    fun applyReceipts(logs: List<MonitorLog>, receipts: List<MonitorLogReceipt>) {
        val records = journal.records.toMutableMap()
        val pending = journal.pending.toMutableSet()
        receipts.forEach { receipt ->
            val log = logs.firstOrNull { it.id == receipt.localId } ?: return@forEach
            val current = records[log.signalKey] ?: return@forEach
            val incoming = receipt.log
            if (incoming == null) {
                records.remove(log.signalKey)
                pending.remove(log.signalKey)
            } else {
                val remote = incoming.copy(signalKey = log.signalKey)
                // The record is unchanged since it was sent, so the remote copy replaces it and it
                // leaves pending.
                if (current == log) {
                    records[log.signalKey] = remote
                    pending.remove(log.signalKey)
                } else {
                    // The record changed while the upload was in flight: keep local state, adopt the remote id.
                    records[log.signalKey] = current.copy(
                        id = incoming.id,
                        read = incoming.read || current.read,
                    )
                }
            }
        }
        // In the changed-record branch pending is left as is, so the newer local state stays
        // queued.
        journal = journal.copy(records = records, pending = pending)
    }

    /**
     * Drops records, pending and analyses entries but keeps seen, so a removed signal is not
     * recorded or notified again.
     */
    fun removeMatching(predicate: (MonitorLog) -> Boolean) {
        val removedKeys = journal.records.filterValues(predicate).keys
        journal = journal.copy(
            records = journal.records - removedKeys,
            pending = journal.pending - removedKeys,
            analyses = journal.analyses - removedKeys,
        )
    }

    /**
     * Changes only the read flag of records and does not add them to pending.
     */
    fun markRead(predicate: (MonitorLog) -> Boolean) {
        journal = journal.copy(
            records = journal.records.mapValues { (_, log) ->
                if (predicate(log)) log.copy(read = true) else log
            },
        )
    }
}
