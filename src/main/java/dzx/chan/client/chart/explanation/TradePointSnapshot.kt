/*
 * Describes a trade point by its structural and actionable positions, confirmation state and
 * divergence evidence, with an identity key derived from these fields.
 */
package dzx.chan.client.chart.explanation

import dzx.chan.client.chart.enum.DivergenceType
import app.chan.client.chart.model.ChartElementKind
import chan.kernel.TradePointBasis

data class TradePointSnapshot(
    val type: String,
    val source: ChartElementKind,
    val structuralTime: String,
    val structuralPrice: Double,
    val actionableTime: String?,
    val actionablePrice: Double?,
    val structureConfirmedTime: String?,
    val finished: Boolean,
    val divergenceTypes: List<DivergenceType>,
    val signalId: String?,
    val basis: TradePointBasis?,
    val parentPivotStartTime: String? = null,
    val structureFinished: Boolean = finished
) {
    /**
     * This key identifies the point in the tracker. Its pivot part prefers parentPivotStartTime,
     * then the basis pivot's start time, then an empty string.
     */
    val key: String = DivergenceResolver.buildKey(
        type,
        source,
        structuralTime,
        parentPivotStartTime ?: basis?.pivot?.startTime.orEmpty()
    )

    fun displayName(): String = "${source.label}：$type"
}
