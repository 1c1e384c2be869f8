/*
 * One monitoring record as an immutable serializable value, with required identity, timing and
 * price fields and an optional read flag and confirmation details.
 */
package app.chan.client.monitor

import kotlinx.serialization.Serializable

/**
 * When decoding, input may omit read and the nullable fields, which then take their defaults.
 */
@Serializable
data class MonitorLog(
    val id: String,
    val signalKey: String,
    val securityName: String,
    val securityCode: String,
    val period: String,
    val signalType: String,
    val source: String,
    val status: String,
    val firstSeenAt: String,
    val updatedAt: String,
    val structuralTime: String,
    val price: Double,
    val revision: Long,
    val read: Boolean = false,
    val structuralPrice: Double? = null,
    val confirmedAt: String? = null,
    val confirmedPrice: Double? = null,
)
