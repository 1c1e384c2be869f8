/*
 * Orders monitor logs with the largest firstSeenAt first.
 */
package app.chan.client.monitor

class DescendingFirstSeenOrderComparator {
    class ComparatorImpl : Comparator<MonitorLog> {
        override fun compare(a: MonitorLog, b: MonitorLog): Int {
            // The swapped arguments make the order descending.
            return compareValues(b.firstSeenAt, a.firstSeenAt)
        }
    }
}
