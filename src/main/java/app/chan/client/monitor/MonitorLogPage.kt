/*
 * Serializable page of monitor logs; every field has a default, so JSON missing any key still
 * decodes.
 */
package app.chan.client.monitor

import kotlinx.serialization.Serializable

@Serializable
data class MonitorLogPage(
    val items: List<MonitorLog> = emptyList(),
    val nextTime: String? = null,
    val nextId: String? = null,
    val unreadCount: Long = 0L,
)
