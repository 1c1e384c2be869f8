package chan.kernel

object MarketDataUtils {
    /**
     * Merges [incoming] bars into [base], keyed by [transform] applied to their time. The incoming bars whose
     * key equals that of the latest incoming bar are aggregated into one bar stored under that key.
     */
    fun mergeMarketData(
        base: List<MarketData>,
        incoming: List<MarketData>,
        transform: (String) -> String
    ): List<MarketData> {
        // Base bars sharing a transformed key collapse into one, and the last one wins.
        val merged = base.associate { transform(it.time) to it.copy(time = transform(it.time)) }
            .toMutableMap()

        val incomingGroups = incoming.associateBy { it.time }.values.sortedBy { it.time }
        // Empty incoming still returns base, re-keyed and sorted by time string.
        val latestIncoming = incomingGroups.lastOrNull() ?: return merged.values.sortedBy { it.time }

        val targetKey = transform(latestIncoming.time)
        val maxTime = incomingGroups.filter { transform(it.time) == targetKey }
        // Keys compare as strings, so times must sort lexically.
        val previousEntry = merged.filterKeys { it < targetKey }.maxByOrNull { it.key }
        val exInvest = previousEntry?.value?.close?.let { prevClose -> maxTime.last().close - prevClose } ?: 0.0

        val pv = DoubleArray(9)
        pv[0] = latestIncoming.values.firstOrNull() ?: 1.0
        pv[1] = maxTime.first().open
        pv[2] = maxTime.last().close
        pv[3] = maxTime.maxOf { it.high }
        pv[4] = maxTime.minOf { it.low }
        // Missing fields count as zero.
        pv[5] = 100.0 * maxTime.sumOf { it.values.getOrElse(5) { 0.0 } }
        pv[6] = 1000.0 * maxTime.sumOf { it.values.getOrElse(6) { 0.0 } }
        pv[7] = exInvest
        // Percent change: a previous close of 10 and a change of 0.5 give 5.0.
        pv[8] = previousEntry?.value?.close?.let { prev ->
            if (prev != 0.0) 100.0 * exInvest / prev else 0.0
        } ?: 0.0

        merged[targetKey] = MarketData(targetKey, pv.toList())
        return merged.values.sortedBy { it.time }
    }
}
