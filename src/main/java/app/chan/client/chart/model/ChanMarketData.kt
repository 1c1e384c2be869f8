/*
 * Holds a high and low value with a validity flag and optional source indices, serializable with
 * kotlinx.serialization.
 */
package app.chan.client.chart.model

import kotlinx.serialization.Serializable

/**
 * When omitted from serialized input, isValid defaults to true and each index defaults to null.
 */
@Serializable
data class ChanMarketData(
    val high: Double,
    val low: Double,
    val isValid: Boolean = true,
    val startSourceIndex: Int? = null,
    val endSourceIndex: Int? = null,
    val highSourceIndex: Int? = null,
    val lowSourceIndex: Int? = null,
)
