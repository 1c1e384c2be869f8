/*
 * Carries the serializable parameters of a kline request, with an optional last-item position and
 * record limit.
 */
package dzx.chan.client.api.data

import dzx.chan.client.enum.SecurityType
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import kotlinx.serialization.Serializable

/**
 * Only freq and the last-item fields are var; lastItemTime and maxRecords default to null.
 */
@Serializable
data class KlineRequest(
    val code: String,
    val type: SecurityType,
    var freq: KlineFreq,
    val adjustmentType: AdjustmentType,
    var lastItemDate: String = "",
    var lastItemTime: String? = null,
    val maxRecords: Int? = null,
)
