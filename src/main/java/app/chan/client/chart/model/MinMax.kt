/*
 * Serializable pair of a lower and upper bound of one type.
 */
package app.chan.client.chart.model

import kotlinx.serialization.Serializable

@Serializable
data class MinMax<T>(
    val min: T,
    val max: T,
)
