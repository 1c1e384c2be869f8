/*
 * Compares monitor logs so the largest firstSeenAt sorts first.
 */
package app.chan.client.monitor

class DescendingFirstSeenSortComparator {
    class ComparatorImpl : Comparator<MonitorLog> {
        override fun compare(a: MonitorLog, b: MonitorLog): Int {
            // Comparing b to a inverts the ascending result.
            return compareValues(b.firstSeenAt, a.firstSeenAt)
        }
    }
}
