/*
 * Serializable pairing of a required local id with an optional log that is null when absent.
 */
package app.chan.client.monitor

import kotlinx.serialization.Serializable

@Serializable
data class MonitorLogReceipt(
    val localId: String,
    val log: MonitorLog? = null,
)
