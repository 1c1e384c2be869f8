/*
 * Builds a text key for a buy or sell point. For first points (1B/1S), the key comes from bar
 * times rather than indices.
 */
package app.chan.client.monitor

import app.chan.client.chart.model.Chan
import app.chan.client.chart.model.ChartElementKind
import app.chan.client.chart.model.MarketData

object SignalKeys {
    fun buildSignalKey(
        signalCode: String,
        index: Int,
        pivotIndex: Int,
        kind: ChartElementKind,
        signalId: String?,
        chan: Chan,
        markets: List<MarketData>,
    ): String? {
        if (index !in markets.indices) return null
        // Only 1B and 1S get a derived key. Every other code returns the caller's signalId
        // unchanged, which may be null.
        if (signalCode != "1B" && signalCode != "1S") return signalId
        val pivot = if (kind == ChartElementKind.PEN) chan.penPivots.getOrNull(pivotIndex) else chan.segmentPivots.getOrNull(pivotIndex)
        val startTime = markets.getOrNull(pivot?.startIndex ?: return null)?.time ?: return null
        val startIndex = if (kind == ChartElementKind.PEN) {
            chan.pens.lastOrNull { it.endIndex == index }?.startIndex
        } else {
            chan.segments.lastOrNull { it.endIndex == index }?.startIndex
        } ?: return null
        val endTime = markets.getOrNull(startIndex)?.time ?: return null
        // Joins the code, kind, pivot start time, start time of the last element ending at index,
        // and the time at index, e.g. 1B|PEN|tA|tB|tC.
        return "$signalCode|${kind.name}|$startTime|$endTime|${markets[index].time}"
    }
}
