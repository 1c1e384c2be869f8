/*
 * Pairs a monitor log entry with an optional notification time string.
 */
package app.chan.client.monitor

data class MonitorNotification(
    val log: MonitorLog,
    val notificationTime: String?,
)
