/*
 * Pairs a knock count with an optional notification, null by default.
 */
package app.chan.client.monitor

data class MonitorSoundCue(
    val knocks: Int,
    val notification: MonitorNotification? = null,
)
