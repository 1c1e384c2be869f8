/*
 * Helpers for monitor signal logs: turning a frequency code into a display label, deciding whether
 * a log passes the chart's per-signal visibility settings, and reconciling a pushed log with the
 * copy already held in the box. The functions share no state and can be called in any order.
 */
package app.chan.client.monitor

import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import kotlin.time.Instant

object SignalLogUtil {
    /**
     * A code that matches no KlineFreq entry is shown as the raw code itself.
     */
    fun freqDisplayName(freqCode: String): String = KlineFreq.entries.firstOrNull { it.code == freqCode }
        ?.let { freqLabel(it) }
        ?: freqCode

    fun isSignalVisible(config: PrimaryChartConfig, log: MonitorLog): Boolean {
        val typeEnabled =
            when (log.signalType) {
                "1B" -> config.buy1PointVisible
                "2B" -> config.buy2PointVisible
                "3B" -> config.buy3PointVisible
                "1S" -> config.sell1PointVisible
                "2S" -> config.sell2PointVisible
                "3S" -> config.sell3PointVisible
                else -> false
            }
        // An unrecognized signal type falls to the sell-3 scope here, but typeEnabled is already
        // false for it, so the result stays false.
        val scope =
            when (log.signalType) {
                "1B" -> config.buy1PointElementScope
                "2B" -> config.buy2PointElementScope
                "3B" -> config.buy3PointElementScope
                "1S" -> config.sell1PointElementScope
                "2S" -> config.sell2PointElementScope
                else -> config.sell3PointElementScope
            }
        // A scope named ALL passes every source; otherwise the scope's name must equal the log's
        // source exactly, e.g. a scope named X shows only logs whose source is X.
        val sourceVisible = scope.name == "ALL" || scope.name == log.source
        return typeEnabled && sourceVisible
    }

    fun mergeLog(pushed: MonitorLog, inBox: MonitorLog?): MonitorLog =
        if (inBox != null && inBox.id == pushed.id) {
            // Falls back to plain string comparison when the timestamps cannot be parsed
            val storedIsNewer =
                try {
                    Instant.parse(inBox.updatedAt) > Instant.parse(pushed.updatedAt)
                } catch (_: Throwable) {
                    inBox.updatedAt > pushed.updatedAt
                }
            // A confirmed stored entry is never replaced by a pushed candidate
            val base =
                if (storedIsNewer || (inBox.status == "CONFIRMED" && pushed.status == "CANDIDATE")) {
                    inBox
                } else {
                    pushed
                }
            // The read flag is kept whichever copy wins: if either copy was read, the merged
            // result is read.
            base.copy(read = inBox.read || pushed.read)
        } else {
            pushed
        }
}
