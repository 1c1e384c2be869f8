/*
 * Sorts monitor logs by firstSeenAt, largest value first.
 */
package app.chan.client.monitor

class DescendingFirstSeenComparator {
    class ComparatorImpl : Comparator<MonitorLog> {
        override fun compare(a: MonitorLog, b: MonitorLog): Int {
            // Putting b before a reverses the ascending order.
            return compareValues(b.firstSeenAt, a.firstSeenAt)
        }
    }
}
