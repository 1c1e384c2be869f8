/*
 * Holds the parameters of a K-line snapshot request: security code and type, frequency and
 * adjustment, plus three optional fields that default to null when omitted.
 */
package dzx.chan.client.api.data

import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.enum.SecurityType
import kotlinx.serialization.Serializable

@Serializable
data class KlineSnapshotRequest(
    val code: String,
    val type: SecurityType,
    val freq: KlineFreq,
    val adjustmentType: AdjustmentType,
    val knownGeneration: String? = null,
    val lastFinalKey: String? = null,
    val maxRecords: Int? = null,
)
