/*
 * Holds serializable monitor state in string sets and string-keyed maps; each defaults empty, so
 * absent fields decode empty.
 */
package app.chan.client.monitor

import kotlinx.serialization.Serializable

@Serializable
data class MonitorLocalJournal(
    val seen: Set<String> = emptySet(),
    val records: Map<String, MonitorLog> = emptyMap(),
    val pending: Set<String> = emptySet(),
    val analyses: Map<String, String> = emptyMap(),
)
