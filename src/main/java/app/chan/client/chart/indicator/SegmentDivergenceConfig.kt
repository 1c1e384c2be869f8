/*
 * Immutable serializable settings record; every field has a default, so decoded input lacking a
 * field takes that default.
 */
package app.chan.client.chart.indicator

import kotlinx.serialization.Serializable

@Serializable
data class SegmentDivergenceConfig(
    val visible: Boolean = true,
    val showCandidates: Boolean = true,
    val areaRatio: Double = 1.0,
    val requireDif: Boolean = false,
)
