package app.chan.client.monitor

import dzx.chan.client.chart.explanation.TradePointLifecycleFacts
import dzx.chan.client.chart.explanation.TradePointSnapshot
import dzx.chan.client.model.Security
import kotlin.time.Instant

/**
 * Removes duplicate logs that share the same Key and keeps one entry per key. A LinkedHashMap
 * keeps the keys in the order they were first seen.
 */
internal class MonitorLogCache(logs: Sequence<MonitorLog>) {
    private val index: MutableMap<Key, LogEntry> = LinkedHashMap()

    init {
        for (log in logs) {
            val key = Key(
                signalKey = log.signalKey,
                revision = log.revision,
                securityCode = log.securityCode,
                period = log.period,
                signalType = log.signalType,
                source = log.source,
                structuralTime = log.structuralTime,
            )
            val current = index[key]
            val entry = LogEntry(log)
            if (current == null) {
                index[key] = entry
                continue
            }
            // Keep the most recently updated log; compare raw timestamps when either one fails to parse.
            val currentInstant = current.updatedInstant
            val entryInstant = entry.updatedInstant
            val comparison = if (currentInstant != null && entryInstant != null) {
                entryInstant.compareTo(currentInstant)
            } else {
                log.updatedAt.compareTo(current.log.updatedAt)
            }
            // The comparison must be strictly greater, so on equal timestamps the log that came
            // first in the sequence is kept.
            if (comparison > 0) {
                index[key] = entry
            }
        }
    }

    fun find(
        point: TradePointSnapshot,
        monitor: MonitorCell,
        revision: Long,
    ): TradePointLifecycleFacts? {
        val security: Security = monitor.security ?: return null
        // For 1B and 1S points the id is rebuilt from type, source, parent pivot, the start time
        // of the last basis movement, and structural time. If there is no pivot or no basis
        // movement, find returns null.
        val signalId = if (point.type == "1B" || point.type == "1S") {
            point.parentPivotStartTime?.let { pivot ->
                "${point.type}|${point.source.name}|$pivot|" +
                    (point.basis?.movements?.lastOrNull()?.startTime ?: return null) +
                    "|${point.structuralTime}"
            }
        } else {
            point.signalId
        } ?: return null
        // The signalKey has the form "securityType:code|period|source|signalId". It must match the
        // signalKey stored on the logs exactly, or the lookup returns null.
        val key = Key(
            signalKey = "${security.type}:${security.code}|${monitor.period.code}|${point.source.name}|$signalId",
            revision = revision,
            securityCode = security.code,
            period = monitor.period.code,
            signalType = point.type,
            source = point.source.name,
            structuralTime = point.structuralTime,
        )
        return index[key]?.chart
    }

    private data class Key(
        val signalKey: String,
        val revision: Long,
        val securityCode: String,
        val period: String,
        val signalType: String,
        val source: String,
        val structuralTime: String,
    )

    private class LogEntry(val log: MonitorLog) {
        /**
         * This is null when updatedAt is not a valid ISO instant, and the caller then falls back
         * to comparing the raw strings.
         */
        val updatedInstant: Instant? by lazy {
            runCatching { Instant.parse(log.updatedAt) }.getOrNull()
        }
        val chart: TradePointLifecycleFacts by lazy {
            TradePointLifecycleFacts(
                sourceLabel = "此盯盘日志",
                status = log.status,
                firstSeenAt = log.firstSeenAt,
                confirmedAt = log.confirmedAt,
                updatedAt = log.updatedAt,
            )
        }
    }
}
