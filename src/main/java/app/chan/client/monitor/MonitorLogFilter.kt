/*
 * Holds optional criteria for monitor logs and tests one log against all of them together.
 */
package app.chan.client.monitor

import kotlinx.serialization.Serializable

@Serializable
data class MonitorLogFilter(
    val securityCode: String = "",
    val period: String? = null,
    val signalType: String? = null,
    val source: String? = null,
    val status: String? = null
) {
    fun matches(log: MonitorLog): Boolean {
        // The code is a trimmed, case-insensitive substring test, so a blank code matches any log;
        // null fields match anything, so a default filter keeps every log.
        return log.securityCode.contains(securityCode.trim(), ignoreCase = true) &&
            (period == null || period == log.period) &&
            (signalType == null || signalType == log.signalType) &&
            (source == null || source == log.source) &&
            (status == null || status == log.status)
    }
}
