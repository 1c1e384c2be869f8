package app.chan.client.monitor

class IdTiebreakComparator {
    // Falls back to descending id when the primary comparator reports a tie.
    class ComparatorImpl(
        private val primary: Comparator<MonitorLog>
    ) : Comparator<MonitorLog> {
        override fun compare(a: MonitorLog, b: MonitorLog): Int {
            val result = primary.compare(a, b)
            // Ties fall to descending id, so the higher id comes first.
            return if (result != 0) result else compareValues(b.id, a.id)
        }
    }
}
